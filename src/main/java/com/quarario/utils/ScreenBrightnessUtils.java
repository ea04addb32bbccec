/*
 * Reads the system brightness and sets brightness for one Activity's window, both on a 0-255
 * scale.
 */
package com.quarario.utils;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.WindowManager;

/**
 * 屏幕亮度 (0-255)
 */
public class ScreenBrightnessUtils {

    /**
     * 系统亮度, 读不到时为 255
     */
    public static int getScreenBrightness(Context context) {
        // This reads the system-wide setting; it does not see a value that setBrightness gave a
        // window.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
    }

    /**
     * 只改这个界面窗口的亮度
     */
    public static void setBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // The window expects 0.0-1.0, so the value is divided by 255; 128 gives about 0.50. The
        // system setting is left untouched.
        lp.screenBrightness = brightness / 255f;
        activity.getWindow().setAttributes(lp);
    }
}
