/*
 * Data holder for one order's state: order, product and customer ids, order and customer statuses,
 * unit price and unit time, use time, total amount, balance, start and last-charge times, and the
 * nested OrderComputer. Every field has a plain getter and setter. TimeOrderDataBean has the same
 * fields but keeps the money values as doubles and nests a TimeOrderDataComputerBean instead.
 */
package com.quarario.bean;

public class OrderData {

    /**
     * unitPrice, totalAmount and balance are ints here, so they hold only whole numbers.
     */
    private int unitPrice;
    private int productId;
    private int orderId;
    /**
     * Both time fields are Strings and are stored without parsing.
     */
    private String theLastChargeTime;
    private int orderStatus;
    private int customerStatus;
    private int totalAmount;
    /**
     * Stays null until set, so readers of its fields need to handle the null case.
     */
    private OrderComputer orderComputer;
    private int balance;
    private int customerId;
    private int useTime;
    private String startTime;
    private int unitTime;

    public void setUnitPrice(int unitPrice) {
        this.unitPrice = unitPrice;
    }

    public int getUnitPrice() {
        return unitPrice;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getProductId() {
        return productId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setTheLastChargeTime(String theLastChargeTime) {
        this.theLastChargeTime = theLastChargeTime;
    }

    public String getTheLastChargeTime() {
        return theLastChargeTime;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setCustomerStatus(int customerStatus) {
        this.customerStatus = customerStatus;
    }

    public int getCustomerStatus() {
        return customerStatus;
    }

    public void setTotalAmount(int totalAmount) {
        this.totalAmount = totalAmount;
    }

    public int getTotalAmount() {
        return totalAmount;
    }

    public void setOrderComputer(OrderComputer orderComputer) {
        this.orderComputer = orderComputer;
    }

    public OrderComputer getOrderComputer() {
        return orderComputer;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getBalance() {
        return balance;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setUseTime(int useTime) {
        this.useTime = useTime;
    }

    public int getUseTime() {
        return useTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setUnitTime(int unitTime) {
        this.unitTime = unitTime;
    }

    public int getUnitTime() {
        return unitTime;
    }

}
