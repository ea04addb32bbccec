/*
 * Toasts that need no Context, plus this app's version name.
 */
package com.quarario.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.quarario.Myapplication.MyApplication;

public class Utils {

    public static void ToastUtils(String msg, boolean isLong) {
        // Uses the application context held in MyApplication.mContext, so it works from any class
        // but needs that field already set.
        Toast.makeText(MyApplication.mContext, msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * 本机的版本名, 取不到时为 ""
     */
    public static String getLocalVersionName(Context context) {
        try {
            // The app asks about its own package, so NameNotFoundException should not occur; if it
            // does, the caller gets "".
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
