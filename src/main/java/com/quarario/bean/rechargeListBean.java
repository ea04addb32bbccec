/*
 * Reply pairing a status code with one RechargeListDataBean page.
 */
package com.quarario.bean;

public class rechargeListBean {

    private int code;
    private RechargeListDataBean data;

    public int getCode() {
        return code;
    }

    public RechargeListDataBean getData() {
        return data;
    }
}
