/*
 * A dialog with no title and a transparent window, so only the view the caller passes in is
 * visible.
 */
package com.quarario.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

/**
 * 加载对话框: 显示传入的加载视图, cancelable 决定返回键能否关闭
 */
public class LoadingProgressDialog extends android.app.Dialog {

    public LoadingProgressDialog(Context context, boolean cancelable, View view) {
        super(context);
        // Must run before setContentView, because Android refuses to request a window feature once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        // Replaces the default dialog frame, so the caller's view gets no box drawn around it.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(cancelable);
    }
}
