/*
 * Plain data holder for one task definition: a numeric id, a name, a reward and several int and
 * String bookkeeping fields, each with a getter and setter and no validation. BaseAdapter reads
 * only id, name and reward to build a task row. The remaining fields are stored here and read by
 * nothing in this file.
 */
package com.quarario.bean;

public class BaseTaskList {

    /**
     * The time fields are kept as Strings exactly as they were set, with no parsing or format
     * check.
     */
    private String lastupdatetime;
    private String createtime;
    private String name;
    private String createuser;
    private String lastupdateuser;
    /**
     * BaseAdapter handles only ids 1 and 2. An id that was never set stays 0 and matches neither
     * case.
     */
    private int id;
    /**
     * Displayed as a whole number after the reward label.
     */
    private int reward;
    private int validityperiod;
    /**
     * Kept as a plain int and not checked against any range here.
     */
    private int isvalid;
    private String updatetime;
    private int receivetype;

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

    public void setIsvalid(int isvalid) {
        this.isvalid = isvalid;
    }

    public int getIsvalid() {
        return isvalid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setReceivetype(int receivetype) {
        this.receivetype = receivetype;
    }

    public int getReceivetype() {
        return receivetype;
    }
}
