/*
 * Base class for full-screen screens without a title bar. onCreate sets the window flags, inflates
 * getLayoutId, then calls initUI and initData in that order, and finally subscribes to FirstEvent
 * on the bus. BACKHOME maps to release, CLOSEWINDOWS to closeWindows and OPENWINDOWS to
 * openWindows. onDestroy drops the subscription.
 */
package com.quarario.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.quarario.RxBus.FirstEvent;
import com.quarario.RxBus.RxBus2;

import rx.Subscription;
import rx.functions.Action1;

/**
 * 界面基类: 全屏无标题, 先 initUI 再 initData, 并跟随总线的 BACKHOME、CLOSEWINDOWS、OPENWINDOWS
 */
public abstract class BaseActivity extends Activity {
    private Subscription mSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_TRANSLUCENT_STATUS exists only from API 19 (KitKat), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // requestWindowFeature must come before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(getLayoutId());
        // initUI runs first so that initData can use the views it found; GameListActivity's
        // initData relies on its mRecyclerView.
        initUI();
        initData();
        // The subscription starts after initData, so bus events posted before this point never
        // reach this screen. The callbacks run on the posting thread.
        mSubscription = RxBus2.getInstance().toObserverable(FirstEvent.class).subscribe(new Action1<FirstEvent>() {
            @Override
            public void call(FirstEvent firstEvent) {
                if ("BACKHOME".equals(firstEvent.getOutState())) {
                    release();
                }
                if ("CLOSEWINDOWS".equals(firstEvent.getOutState())) {
                    closeWindows();
                }
                if ("OPENWINDOWS".equals(firstEvent.getOutState())) {
                    openWindows();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops events from reaching a destroyed activity and drops the bus's
        // reference to it.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
    }

    public abstract int getLayoutId();

    public abstract void initUI();

    public abstract void initData();

    public abstract void release();

    public abstract void closeWindows();

    public abstract void openWindows();

    public abstract Activity getActivity();
}
