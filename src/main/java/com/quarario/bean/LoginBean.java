/*
 * Login reply: a status code, message text, and the LoginDataBean with token and customer.
 */
package com.quarario.bean;

public class LoginBean {

    private int code;
    private String msg;
    private LoginDataBean data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public LoginDataBean getData() {
        return data;
    }
}
