/*
 * Full-screen popups through one shared instance. makePopupWindow builds the popup and remembers
 * the anchor, then showLocationWithAnimation shows it, so the two must be called in that order. If
 * show runs first, mPopupWindow is still null. Each new make replaces the held popup, so
 * dissmissPopWindow only reaches the most recent one.
 */
package com.quarario.utils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.quarario.R;

/**
 * 全屏弹窗: makePopupWindow 准备好内容, showLocationWithAnimation 在锚点视图上带动画显示
 */
public class PopWindowUtil {
    /**
     * Created on the first getInstance call; every caller shares its popup and anchor fields.
     */
    private static PopWindowUtil instance;
    private PopupWindow mPopupWindow;
    private View mAnchor;

    public static PopWindowUtil getInstance() {
        if (instance == null) {
            instance = new PopWindowUtil();
        }
        return instance;
    }

    /**
     * @param backgroundColor 弹窗背景色, 0 为透明
     */
    public PopWindowUtil makePopupWindow(Context context, View anchor, View contentView, int backgroundColor) {
        // Stored so that a later show call may pass a null anchor.
        mAnchor = anchor;
        // Match-parent on both sides makes the popup cover the whole window.
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(backgroundColor));
        // Focusable lets the popup take key events such as Back, instead of passing them to the
        // screen under it.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setTouchable(true);
        return this;
    }

    public PopupWindow showLocationWithAnimation(Context context, View anchor, int x, int y) {
        // The style is set before showing, so the animation applies to this showing.
        mPopupWindow.setAnimationStyle(R.style.showPopupAnimation);
        // The anchor is used only to find the window to show in. x and y offset the popup from the
        // centre of that window.
        mPopupWindow.showAtLocation(anchor != null ? anchor : mAnchor, Gravity.CENTER, x, y);
        return mPopupWindow;
    }

    public void dissmissPopWindow() {
        // Safe to call when nothing was ever made or the popup is already hidden; in both cases it
        // does nothing.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }
}
