/*
 * One past order: product name, start and end times kept as strings, total time as an int, and
 * total amount as a double.
 */
package com.quarario.bean;

public class OrderListDataListBean {

    private String productName;
    private String startTime;
    private String endTime;
    private int totalTime;
    private double totalAmount;

    public String getProductName() {
        return productName;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public double getTotalAmount() {
        return totalAmount;
    }
}
