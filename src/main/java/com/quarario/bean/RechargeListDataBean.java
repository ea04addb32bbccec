/*
 * One page of recharge entries, with a flag saying whether another page follows.
 */
package com.quarario.bean;

import java.util.List;

public class RechargeListDataBean {

    private List<ListData> list;
    private boolean hasNextPage;

    public List<ListData> getList() {
        return list;
    }

    public boolean getHasNextPage() {
        return hasNextPage;
    }
}
