/*
 * Reply pairing a status code with a list of DataBean products.
 */
package com.quarario.bean;

import java.util.List;

public class ProductListBean {

    private int code;
    private List<DataBean> data;

    public int getCode() {
        return code;
    }

    public List<DataBean> getData() {
        return data;
    }
}
