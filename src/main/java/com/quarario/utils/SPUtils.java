/*
 * Reads and writes string values in one private SharedPreferences file named config. putString and
 * remove call commit, which writes to disk before it returns. getString hands back the stored
 * value, or the caller's default when the key is absent.
 */
package com.quarario.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 工具 (文件 config)
 */
public class SPUtils {
    private static final String FILE_NAME = "config";

    public static void putString(Context context, String key, String value) {
        // MODE_PRIVATE keeps the file readable by this app only.
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(key, value).commit();
    }

    /**
     * The result is the stored String, or defaultValue when the key is absent; callers cast it.
     */
    public static Object getString(Context context, String key, String defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getString(key, defaultValue);
    }

    public static void remove(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        sp.edit().remove(key).commit();
    }
}
