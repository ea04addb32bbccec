/*
 * Customer record returned at login: numeric id, balance as a double, nickname, avatar, mobile,
 * email and the two open-id strings qqOpenid and wxOpenid. Every field is private with a getter
 * only, so nothing here changes them.
 */
package com.quarario.bean;

public class LoginDataCustomerBean {

    private int id;
    private double balance;
    private String nickname;
    private String avatar;
    private String mobile;
    private String qqOpenid;
    private String wxOpenid;
    private String email;

    public int getId() {
        return id;
    }

    public double getBalance() {
        return balance;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getMobile() {
        return mobile;
    }

    public String getQqOpenid() {
        return qqOpenid;
    }

    public String getWxOpenid() {
        return wxOpenid;
    }

    public String getEmail() {
        return email;
    }
}
