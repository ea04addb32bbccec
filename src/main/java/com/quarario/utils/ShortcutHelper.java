/*
 * Holds the Activity it was created with; no method reads it here.
 */
package com.quarario.utils;

import android.app.Activity;

/**
 * 桌面快捷方式助手: 首页只创建它, 保存所在界面
 */
public class ShortcutHelper {
    private final Activity context;

    public ShortcutHelper(Activity context) {
        this.context = context;
    }
}
