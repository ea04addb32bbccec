package com.quarario.utils;

/**
 * 对话框: 配对后关闭仍打开的对话框; 本应用配对时不显示对话框, 所以没有要关闭的
 */
public class Dialog {

    public static void closeDialogs() {
    }
}
