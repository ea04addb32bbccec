package com.quarario.Myapplication;

import android.app.Application;
import android.content.Context;

import org.xutils.x;

/**
 * The application: the shared login state and what the served libraries need at start.
 */
public class MyApplication extends Application {
    public static Context mContext;
    // true: Api uses the test server
    public static boolean sIsTest = true;
    public static boolean sIsLogin = false;
    public static String sToken = "";
    public static String sTestHeadImage = "http://test.gameservice.example/images/head.png";
    public static boolean isSuccessAddPc = false;
    public static int sOrderID;
    public static int TASK1;
    public static int TASK2;
    public static int TASKID1;
    public static int TASKID2;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        x.Ext.init(this);
    }

    /**
     * 清除缓存的用户
     */
    public static void clearApp() {
        sIsLogin = false;
        sToken = "";
        sOrderID = 0;
        isSuccessAddPc = false;
        TASK1 = 0;
        TASK2 = 0;
        TASKID1 = 0;
        TASKID2 = 0;
    }
}
