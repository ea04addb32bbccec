/*
 * Reply pairing a status code with a single GetTaskDataBean.
 */
package com.quarario.bean;

public class GetTaskBean {

    private int code;
    private GetTaskDataBean data;

    public int getCode() {
        return code;
    }

    public GetTaskDataBean getData() {
        return data;
    }
}
