/*
 * An immutable event carried on RxBus2. The one-argument constructor leaves msg and headImage null
 * and price 0.0, and subscribers tell events apart only by comparing outState strings.
 */
package com.quarario.RxBus;

/**
 * 总线事件: outState 是事件名 (BACKHOME, UPDATE, INLOGIN ...), 登录事件另带昵称、余额和头像
 */
public class FirstEvent {
    private String mMsg;
    private double price;
    private String headImage;
    private String outState;

    /**
     * Used for signal-only events such as those BaseActivity compares against.
     */
    public FirstEvent(String outState) {
        this.outState = outState;
    }

    public FirstEvent(String msg, double price, String headImage, String outState) {
        this.mMsg = msg;
        this.price = price;
        this.headImage = headImage;
        this.outState = outState;
    }

    public String getOutState() {
        return outState;
    }

    public String getMsg() {
        return mMsg;
    }

    public double getPrice() {
        return price;
    }

    public String getHeadImage() {
        return headImage;
    }
}
