package com.quarario.bean;

import java.util.List;

/**
 * Reply holding a status code and a list of BaseTaskList entries, exposed only through getters.
 */
public class BaseTaskListBean {

    private int code;
    private List<BaseTaskList> data;

    public int getCode() {
        return code;
    }

    public List<BaseTaskList> getData() {
        return data;
    }
}
