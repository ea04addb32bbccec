/*
 * A LinearLayout subclass for the home screen's bottom bar; its two-argument constructor lets
 * layout XML inflate it.
 */
package com.quarario.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 首页底栏 (布局里放着 home_sure)
 */
public class FootActivity extends LinearLayout {

    public FootActivity(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
