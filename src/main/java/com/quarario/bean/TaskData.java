/*
 * Wraps the list of Taskrecordlist entries in taskRecordList, exposed as getTaskrecordlist and
 * setTaskrecordlist. The list is null until set.
 */
package com.quarario.bean;

import java.util.List;

public class TaskData {

    private List<Taskrecordlist> taskRecordList;

    public void setTaskrecordlist(List<Taskrecordlist> taskRecordList) {
        this.taskRecordList = taskRecordList;
    }

    public List<Taskrecordlist> getTaskrecordlist() {
        return taskRecordList;
    }
}
