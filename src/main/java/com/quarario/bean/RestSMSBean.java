/*
 * Reply pairing a status code with one RestSMSDataBean.
 */
package com.quarario.bean;

public class RestSMSBean {

    private int code;
    private RestSMSDataBean data;

    public int getCode() {
        return code;
    }

    public RestSMSDataBean getData() {
        return data;
    }
}
