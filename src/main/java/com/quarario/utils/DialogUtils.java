/*
 * Hands out a single DialogUtils, created on the first getInstance call and reused after that.
 */
package com.quarario.utils;

/**
 * 对话框工具 (单例)
 */
public class DialogUtils {
    private static DialogUtils instance;

    public static DialogUtils getInstance() {
        if (instance == null) {
            instance = new DialogUtils();
        }
        return instance;
    }
}
