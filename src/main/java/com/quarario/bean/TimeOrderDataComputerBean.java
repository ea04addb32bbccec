/*
 * Holds one computer record tied to a timed order as a plain mutable bean. Each field is read and
 * written only through its matching getter and setter, with no validation, conversion or shared
 * state, so callers may fill or read fields in any order.
 */
package com.quarario.bean;

/**
 * 计时订单中电脑对象
 */
public class TimeOrderDataComputerBean {
    /**
     * The timestamp fields are kept as raw strings; nothing here parses or checks their format.
     */
    private String lastUpdateTime;
    private String createTime;
    private String createUser;
    private String lastUpdateUser;
    /**
     * Like orderId and customerId, this int defaults to 0 until it is set, so a 0 may mean the
     * value was never assigned.
     */
    private int id;
    private int orderId;
    private String lip;
    private int customerId;
    private String icaName;
    private String munuTaskName;
    private String nodeId;
    private String oip;
    /**
     * The port lists are stored as single strings; any splitting or number parsing is left to
     * callers.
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

    /**
     * The setters store whatever they are given, so a null or empty string passes through
     * unchanged.
     */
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
