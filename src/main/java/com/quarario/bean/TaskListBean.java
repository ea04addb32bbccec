/*
 * Reply pairing a status code with one TaskData.
 */
package com.quarario.bean;

public class TaskListBean {

    private int code;
    private TaskData data;

    public int getCode() {
        return code;
    }

    public TaskData getData() {
        return data;
    }
}
