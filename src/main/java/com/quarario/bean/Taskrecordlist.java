/*
 * Data holder for one task record: a record id, taskid, customerid, task name, reward, validity
 * period, receive status and bookkeeping times and users, each with a plain getter and setter. It
 * repeats the reward, validityperiod and time fields of BaseTaskList, names the task through
 * taskname rather than name, and adds the customer and status fields.
 */
package com.quarario.bean;

public class Taskrecordlist {

    private String lastupdatetime;
    private String createtime;
    private String createuser;
    private String lastupdateuser;
    /**
     * id and taskid are distinct int fields, and both default to 0 when unset.
     */
    private int id;
    private int reward;
    private int validityperiod;
    private int customerid;
    /**
     * A String that is null until set.
     */
    private String taskname;
    private String updatetime;
    /**
     * Exposed as getReceivestatus and setReceivestatus, which differ in case from the field name.
     * It defaults to 0.
     */
    private int receiveStatus;
    private int taskid;

    public void setLastupdatetime(String lastupdatetime) {
        this.lastupdatetime = lastupdatetime;
    }

    public String getLastupdatetime() {
        return lastupdatetime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreateuser(String createuser) {
        this.createuser = createuser;
    }

    public String getCreateuser() {
        return createuser;
    }

    public void setLastupdateuser(String lastupdateuser) {
        this.lastupdateuser = lastupdateuser;
    }

    public String getLastupdateuser() {
        return lastupdateuser;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setReward(int reward) {
        this.reward = reward;
    }

    public int getReward() {
        return reward;
    }

    public void setValidityperiod(int validityperiod) {
        this.validityperiod = validityperiod;
    }

    public int getValidityperiod() {
        return validityperiod;
    }

    public void setCustomerid(int customerid) {
        this.customerid = customerid;
    }

    public int getCustomerid() {
        return customerid;
    }

    public void setTaskname(String taskname) {
        this.taskname = taskname;
    }

    public String getTaskname() {
        return taskname;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setReceivestatus(int receiveStatus) {
        this.receiveStatus = receiveStatus;
    }

    public int getReceivestatus() {
        return receiveStatus;
    }

    public void setTaskid(int taskid) {
        this.taskid = taskid;
    }

    public int getTaskid() {
        return taskid;
    }
}
