/*
 * Reply pairing a status code with one UpdateDataBean.
 */
package com.quarario.bean;

public class updateBean {

    private int code;
    private UpdateDataBean data;

    public int getCode() {
        return code;
    }

    public UpdateDataBean getData() {
        return data;
    }
}
