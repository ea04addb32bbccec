/*
 * Reply pairing a status code with one getInviteCodeBeanData.
 */
package com.quarario.bean;

public class getInviteCodeBean {

    private int code;
    private getInviteCodeBeanData data;

    public int getCode() {
        return code;
    }

    public getInviteCodeBeanData getData() {
        return data;
    }
}
