/*
 * Passes system connectivity-change broadcasts to the listener kept in the static
 * HomeAcitivity.evevt field; other actions, or an unset listener, are ignored.
 */
package com.quarario.BroadCast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.quarario.HomeAcitivity;

/**
 * 网络变化广播: 通知首页重新检查网络
 */
public class NetBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            // The static listener may be null, and then the broadcast is simply dropped.
            if (HomeAcitivity.evevt != null) {
                HomeAcitivity.evevt.onNetChange();
            }
        }
    }

    /**
     * Implemented by whatever is stored in HomeAcitivity.evevt; onNetChange runs on the thread
     * that delivers onReceive.
     */
    public interface NetEvevt {
        void onNetChange();
    }
}
