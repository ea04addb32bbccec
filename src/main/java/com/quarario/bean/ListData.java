/*
 * Data holder for one recharge record: amount, bonus amount, payment type, status, promotion and
 * trade references, and bookkeeping times and users, each with a plain getter and setter.
 * RechargeAdapter reads rechargeType, amount, freeAmount and createTime to build a history row.
 * The other fields are only carried here.
 */
package com.quarario.bean;

public class ListData {
    private String lastUpdateTime;
    private String createTime;
    private String createUser;
    private String lastUpdateUser;
    private int id;
    /**
     * A boxed Double rather than a double, so an absent amount stays null instead of 0.0. Unboxing
     * it, for example in arithmetic, throws NullPointerException while it is null.
     */
    private Double amount;
    private int customerId;
    private String updateTime;
    /**
     * RechargeAdapter maps 1 and 2 to payment-channel labels and every other value, including the
     * default 0, to the back-office label.
     */
    private int rechargeType;
    private int status;
    /**
     * The promotion id is a String, unlike the int id and customerId, so it is not compared or
     * formatted as a number.
     */
    private String rechargePromotionId;
    private String rechargePromotionName;
    /**
     * Kept as a String, unlike amount, so RechargeAdapter displays it exactly as given, with no
     * number formatting.
     */
    private String freeAmount;
    private String tradeNo;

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

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public Double getAmount() {
        return amount;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setRechargeType(int rechargeType) {
        this.rechargeType = rechargeType;
    }

    public int getRechargeType() {
        return rechargeType;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setRechargePromotionId(String rechargePromotionId) {
        this.rechargePromotionId = rechargePromotionId;
    }

    public String getRechargePromotionId() {
        return rechargePromotionId;
    }

    public void setRechargePromotionName(String rechargePromotionName) {
        this.rechargePromotionName = rechargePromotionName;
    }

    public String getRechargePromotionName() {
        return rechargePromotionName;
    }

    public void setFreeAmount(String freeAmount) {
        this.freeAmount = freeAmount;
    }

    public String getFreeAmount() {
        return freeAmount;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public String getTradeNo() {
        return tradeNo;
    }

}
