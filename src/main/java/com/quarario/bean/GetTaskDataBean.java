/*
 * Holds one int, receiveResult, with a plain getter and setter. It is 0 until set.
 */
package com.quarario.bean;

public class GetTaskDataBean {
    private int receiveResult;

    public void setReceiveResult(int receiveResult) {
        this.receiveResult = receiveResult;
    }

    public int getReceiveResult() {
        return receiveResult;
    }
}
