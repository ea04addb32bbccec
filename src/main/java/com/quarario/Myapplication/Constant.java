/*
 * Keeps the logged-in user's values and the current order's values in public static fields that
 * any screen reads and writes directly, with no locking. clearData puts them back to their
 * starting state on logout.
 */
package com.quarario.Myapplication;

/**
 * The user's and the order's state shared by the screens.
 */
public class Constant {
    public static String sUserID = "";
    public static String sBalance = "";
    public static String sUserName = "";
    public static String sHeadImageUrl = "";
    public static String sAddressHost = "";
    /**
     * The int fields start at 0, the same value clearData gives them back.
     */
    public static int sUserOrderState;
    public static int productID;
    public static int sOrderCode;
    public static int sUserState;
    public static int flagHaveTask;
    /**
     * These strings start as null, unlike the first five, which start as "".
     */
    public static String tcpPorts;
    public static String udpPorts;
    public static String sUnitPrice;
    public static String sUnitPriceDes;
    public static String sPopupWindowOrderId;
    public static String sPopupWindowOrderTime;
    public static String sPopupWindowOrderUserTime;
    public static String sPopupWindowOrderPrice;
    public static String restLoginPhone;
    public static String restAuthCode;
    public static String authCode;
    public static String LoginPhone;
    public static String bluetoothStatus;
    public static boolean hasHandleInput;

    /**
     * 退出登录时清除用户数据
     */
    public static void clearData() {
        // The first five strings go back to "" and the order and login strings to null;
        // sUnitPrice, sUnitPriceDes, bluetoothStatus and hasHandleInput are left unchanged.
        sUserID = "";
        sBalance = "";
        sUserName = "";
        sHeadImageUrl = "";
        sAddressHost = "";
        sUserOrderState = 0;
        productID = 0;
        sOrderCode = 0;
        sUserState = 0;
        flagHaveTask = 0;
        tcpPorts = null;
        udpPorts = null;
        sPopupWindowOrderId = null;
        sPopupWindowOrderTime = null;
        sPopupWindowOrderUserTime = null;
        sPopupWindowOrderPrice = null;
        restLoginPhone = null;
        restAuthCode = null;
        authCode = null;
        LoginPhone = null;
    }
}
