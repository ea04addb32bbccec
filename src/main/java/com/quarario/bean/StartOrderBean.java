/*
 * Reply pairing a status code with one OrderData.
 */
package com.quarario.bean;

public class StartOrderBean {

    private int code;
    private OrderData data;

    public int getCode() {
        return code;
    }

    public OrderData getData() {
        return data;
    }
}
