package com.quarario.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * 打开中的对话框; closeDialogs 在主线程关闭它们 (可从任何线程调用)
 */
public class Dialog {
    private static final ArrayList<android.app.Dialog> dialogs = new ArrayList<>();

    public static void closeDialogs() {
        synchronized (dialogs) {
            for (final android.app.Dialog d : dialogs) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (d.isShowing()) {
                            d.dismiss();
                        }
                    }
                });
            }
            dialogs.clear();
        }
    }
}
