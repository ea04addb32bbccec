/*
 * Reply pairing a status code with one TimeOrderDataBean.
 */
package com.quarario.bean;

public class TimeOrderBean {

    private int code;
    private TimeOrderDataBean data;

    public int getCode() {
        return code;
    }

    public TimeOrderDataBean getData() {
        return data;
    }
}
