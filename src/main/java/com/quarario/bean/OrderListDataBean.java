/*
 * One page of order history: its entries and a flag saying whether another page follows.
 */
package com.quarario.bean;

import java.util.List;

public class OrderListDataBean {

    private List<OrderListDataListBean> list;
    private boolean hasNextPage;

    public List<OrderListDataListBean> getList() {
        return list;
    }

    public boolean getHasNextPage() {
        return hasNextPage;
    }
}
