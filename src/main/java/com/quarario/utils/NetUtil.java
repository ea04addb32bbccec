/*
 * Maps the active network to -1 when there is none, 0 for mobile and 1 for WiFi.
 */
package com.quarario.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {

    /**
     * @return -1 无网络, 0 移动网络, 1 WiFi
     */
    public static int getNetWorkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that is present but not connected counts as no network.
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return 1;
            }
            // Any other connected type, such as ethernet, also falls through to -1 and looks the
            // same as no network.
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return 0;
            }
        }
        return -1;
    }
}
