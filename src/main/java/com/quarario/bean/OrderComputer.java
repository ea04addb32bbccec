/*
 * Data holder for the machine record that an OrderData carries in its orderComputer field. It
 * stores the order and customer ids, lip, oip, nodeId, icaName and munuTaskName, the tcpPorts and
 * udpPorts strings, and bookkeeping times and users. Every field has a plain getter and setter
 * with no checks or derived values.
 */
package com.quarario.bean;

public class OrderComputer {

    private String lastUpdateTime;
    private String createTime;
    private String createUser;
    private String lastUpdateUser;
    /**
     * id and orderId are separate int fields, and both are 0 until set.
     */
    private int id;
    private int orderId;
    private String lip;
    private int customerId;
    private String icaName;
    private String munuTaskName;
    /**
     * nodeId is a String, whereas the other ids here are ints.
     */
    private String nodeId;
    private String oip;
    /**
     * Each set of ports is kept as one String; this class does not split it or turn it into
     * numbers.
     */
    private String tcpPorts;
    private String udpPorts;

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    public String getCreateUser() {
        return createUser;
    }

    public void setLastUpdateUser(String lastUpdateUser) {
        this.lastUpdateUser = lastUpdateUser;
    }

    public String getLastUpdateUser() {
        return lastUpdateUser;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setLip(String lip) {
        this.lip = lip;
    }

    public String getLip() {
        return lip;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setIcaName(String icaName) {
        this.icaName = icaName;
    }

    public String getIcaName() {
        return icaName;
    }

    public void setMunuTaskName(String munuTaskName) {
        this.munuTaskName = munuTaskName;
    }

    public String getMunuTaskName() {
        return munuTaskName;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setOip(String oip) {
        this.oip = oip;
    }

    public String getOip() {
        return oip;
    }

    public void setTcpPorts(String tcpPorts) {
        this.tcpPorts = tcpPorts;
    }

    public String getTcpPorts() {
        return tcpPorts;
    }

    public void setUdpPorts(String udpPorts) {
        this.udpPorts = udpPorts;
    }

    public String getUdpPorts() {
        return udpPorts;
    }
}
