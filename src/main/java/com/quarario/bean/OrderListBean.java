/*
 * Reply pairing a status code with one OrderListDataBean page.
 */
package com.quarario.bean;

public class OrderListBean {

    private int code;
    private OrderListDataBean data;

    public int getCode() {
        return code;
    }

    public OrderListDataBean getData() {
        return data;
    }
}
