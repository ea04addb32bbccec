/*
 * Drives the home screen of a client that orders a remote computer session and connects to it. It
 * restores or updates the login header, loads products into the header slots and an order popup,
 * and carries each order from a server request to a launched app list. Starting an order copies
 * the reply's order fields, host address and ports into the static Constant and MyApplication
 * fields, then adds the host through the bound ComputerManagerService, polls it, pairs if needed
 * and opens AppView. A MyThread loop calls TimingTask about once a second while isLooper holds,
 * keeping the order indicator and balance in step with the server. FirstEvent messages on RxBus2
 * switch the header between logged-in and logged-out views and end or resume the order display,
 * and addComputer must have bound the service before doAddPc or startComputerUpdates can reach the
 * binder.
 */
package com.quarario;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.quarario.BroadCast.NetBroadcastReceiver;
import com.quarario.Login.LoginActivity;
import com.quarario.Myapplication.Constant;
import com.quarario.Myapplication.MyApplication;
import com.quarario.OKHTTP.okHttpUtils;
import com.quarario.RxBus.FirstEvent;
import com.quarario.RxBus.RxBus2;
import com.quarario.activity.GameListActivity;
import com.quarario.activity.PayActivity;
import com.quarario.activity.PersonalInforActivity;
import com.quarario.activity.TaskADailyctivity;
import com.quarario.api.Api;
import com.quarario.bean.DataBean;
import com.quarario.bean.LoginBean;
import com.quarario.bean.ProductListBean;
import com.quarario.bean.StartOrderBean;
import com.quarario.bean.TimeOrderBean;
import com.quarario.bean.getInviteCodeBean;
import com.quarario.binding.PlatformBinding;
import com.quarario.binding.crypto.AndroidCryptoProvider;
import com.quarario.computers.ComputerManagerListener;
import com.quarario.computers.ComputerManagerService;
import com.quarario.nvstream.http.ComputerDetails;
import com.quarario.nvstream.http.NvHTTP;
import com.quarario.nvstream.http.PairingManager;
import com.quarario.settting.SettingAcitivity;
import com.quarario.ui.FootActivity;
import com.quarario.utils.Dialog;
import com.quarario.utils.DialogUtils;
import com.quarario.utils.LoadingProgressDialog;
import com.quarario.utils.NetUtil;
import com.quarario.utils.PopWindowUtil;
import com.quarario.utils.QRcodeImageUtils;
import com.quarario.utils.SPUtils;
import com.quarario.utils.ScreenBrightnessUtils;
import com.quarario.utils.ServerHelper;
import com.quarario.utils.ShortcutHelper;
import com.quarario.utils.TimerUtils;
import com.quarario.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.makeramen.roundedimageview.RoundedImageView;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.trello.rxlifecycle.components.RxActivity;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.functions.Consumer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Also serves as the network-change callback: NetBroadcastReceiver.NetEvevt requires onNetChange,
 * and onCreate publishes this instance through the static evevt field. Extending RxActivity is
 * what lets bindUntilEvent tie a subscription to this activity's lifecycle.
 */
public class HomeAcitivity extends RxActivity implements View.OnClickListener, NetBroadcastReceiver.NetEvevt {

    /**
     * Assigned in onCreate to the newly created activity, so it points at the most recently
     * created instance; onDestroy does not clear it.
     */
    public static NetBroadcastReceiver.NetEvevt evevt;
    private LinearLayout mLinearLayoutPC;
    private LinearLayout mLinearLayoutGameList;
    private LinearLayout mLinearLayoutXBOX;
    private LinearLayout mLinearLayoutPay;
    private LinearLayout mLinearLayoutTask;
    private LinearLayout mLinearLayoutPS;
    private LinearLayout mRootView;
    private TextView mHome1Name;
    private TextView mHomeTV1Pric;
    private TextView mHome2Name;
    private TextView mHomeTV2Pric;
    private TextView mHome3Name;
    private TextView mHomeTV3Pric;
    private LinearLayout mLinearLayoutInvite;
    private TextView mShare;
    private TextView mTvContext;
    private TextView mTvContext1;
    private TextView mTvContext2;
    private TextView mTvContext3;
    private RoundedImageView mHeadImage;
    private TextView mTvLogin;
    private TextView mTvPcName;
    private TextView mTvNiceName;
    private TextView mTvPrice;
    private LoginBean loginBean;
    private RelativeLayout mHomeLogin;
    private RelativeLayout mHomeLoginOn;
    private LinearLayout mllSetting;
    private RelativeLayout popu_root;
    private RelativeLayout order_popu_root;
    /**
     * Text for the order indicator label. showWindows and the "gameimg" bus event copy it into
     * mTvUserState, and starting or reconnecting an order replaces it with a loading message
     * before the indicator is shown.
     */
    public static String windowDes = "扣费中";
    /**
     * Order indicator inside the logged-in header. It is made visible while an order is active,
     * hidden by closeWindows, getOrderState, the logout event and TimingTask when the server
     * reports no order, and tapping it reopens the order popup.
     */
    private RelativeLayout mWindows;
    private LinearLayout pc_ll_30;
    private LinearLayout pc_ll_60;
    private LinearLayout pc_ll_120;
    private TextView pc30;
    private TextView pc60;
    private TextView pc120;
    private RelativeLayout pc_lsit_root;
    private LinearLayout Effective;
    /**
     * Header image, price and nickname from the last INLOGIN event, handed to SettingAcitivity as
     * extras. Only getNewData sets them, so they stay null when the login was restored from
     * preferences in onCreate.
     */
    private String mHead;
    private String mPrice;
    private String mPick;
    private TextView mTvUserState;
    private TextView mTvConnection;
    private TextView mUnConnection;
    /**
     * Popup with the active order's details. Several paths dismiss it and set it to null so the
     * next setOrderPopupWindow builds a new one; showOnHook and the ENDORDER event only dismiss
     * it, leaving the instance in place.
     */
    private PopupWindow orderpopup;
    private TextView mTvBack;
    private ShortcutHelper shortcutHelper;
    /**
     * Product list from the last successful load; written on the worker thread in getProductList
     * and read by the UI runnable that thread posts.
     */
    private List<DataBean> beanData;

    private Thread addThread;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; null until the asynchronous
     * bind from addComputer completes.
     */
    private ComputerManagerService.ComputerManagerBinder managerBinder;
    /**
     * While true, computer updates from the polling listener are dropped. It is set as soon as a
     * polled computer leads to pairing or to the app list, so one reachable host starts only one
     * of those, and it is reset to false when a new add starts or after pairing fails.
     */
    private boolean freezeUpdates;
    private boolean runningPolling;

    private final LinkedBlockingQueue<String> computersToAdd = new LinkedBlockingQueue<>();
    private getInviteCodeBean getInviteCodeBean;
    private LoadingProgressDialog mLoadingDialog;
    private PopupWindow popup;
    private boolean isSuccessAddPc = false;

    /**
     * Refreshes the cached netMobile from NetUtil and then evaluates it; isNetConnect on its own
     * only reads the value cached by the last call here.
     */
    public boolean inspectNet() {
        netMobile = NetUtil.getNetWorkState(this);
        return isNetConnect();
    }

    private int netMobile;

    /**
     * States 1 and 0 count as connected; -1 and any other value count as disconnected. Example: a
     * cached 0 gives true, a cached 2 gives false.
     */
    public boolean isNetConnect() {
        if (netMobile == 1) {
            return true;
        } else if (netMobile == 0) {
            return true;
        } else if (netMobile == -1) {
            return false;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (orderpopup != null && orderpopup.isShowing()) {
            orderpopup.dismiss();
            orderpopup = null;
        } else {
            onDestroy();
        }
    }

    /**
     * Limits the low-balance toast in TimingTask to one showing per activity instance; it is
     * cleared on the first toast and never set back to true.
     */
    private boolean Tips = true;

    /**
     * Fetches the profile on an io thread and handles the result on the main thread. A reply with
     * code 0 turns the balance into whole units, e.g. 12.8 becomes "12", and records the customer
     * id in Constant.sUserID; any other code or an IOException leaves the sentinel in place, which
     * clears the saved login and swaps to the logged-out header.
     */
    private void getUserInfo() {
        subscription = Observable.just("admin")
                .map(new Func1<String, String>() {
                    @Override
                    public String call(String s) {
                        // "admin" signals that the user info could not be loaded
                        String Balance = s;
                        try {
                            String result = okHttpUtils.get(Api.BASEURL_GETMYINFO);
                            loginBean = new Gson().fromJson(result, LoginBean.class);
                            if (loginBean.getCode() == 0) {
                                int balance = (int) loginBean.getData().getCustomer().getBalance();
                                Balance = balance + "";
                                Constant.sUserID = loginBean.getData().getCustomer().getId() + "";
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return Balance;
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<String>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        if ("admin".equals(s)) {
                            MyApplication.sIsLogin=false;
                            clearLoginState();
                            mHomeLoginOn.setVisibility(View.GONE);
                            mHomeLogin.setVisibility(View.VISIBLE);
                        }
                        mTvPrice.setText(s);
                        Constant.sBalance = s;
                    }
                });
    }

    /**
     * Builds the screen in a fixed order: window flags and the no-title request before
     * setContentView, then the loading dialog, the first network check and product load, the
     * service bind and the polling thread, the bus subscription and view lookup, and last the
     * saved-login restore. The product list reaches the views through a runnable posted to the UI
     * thread, which runs only after onCreate returns and initUI has set the fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // Android requires window features to be requested before setContentView and throws
        // otherwise.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.home_activity);

        setScreenBright();
        SPUtils.getString(this, "ISLOGIN", "false");
        showLoadingDialog();
        freezeUpdates = false;
        // Publishes this instance for callers that reach the network callback through the static
        // field.
        evevt = this;
        DialogUtils.getInstance();
        inspectNet();
        getProductList();
        addComputer();
        // The polling thread starts here whether or not anyone is logged in; TimingTask applies
        // its result only while MyApplication.sIsLogin is true.
        if (myThread == null) {
            myThread = new MyThread();
            myThread.start();
        }
        // mThread is created but not started here; getNewData starts it only when myThread is
        // null. A Thread can be started once, and a second start throws
        // IllegalThreadStateException.
        if (mThread == null) {
            mThread = new MyThread();
        }
        shortcutHelper = new ShortcutHelper(this);
        // Each event is matched by its outState string against BACKHOME, gameimg, UPDATE, ONHOOK,
        // INLOGIN, OUTLOGIN and ENDORDER; the strings differ, so an event runs at most one branch,
        // and others such as the CLOSEWINDOWS and OPENWINDOWS posted by TimingTask match none. The
        // subscription is kept in subscribe and released in onDestroy.
        subscribe = RxBus2.getInstance().toObserverable(FirstEvent.class)
                .subscribe(new Action1<FirstEvent>() {
                    @Override
                    public void call(FirstEvent firstEvent) {

                        if ("BACKHOME".equals(firstEvent.getOutState())) {
                            setOrderPopupWindow(HomeAcitivity.this);

                        }
                        if ("gameimg".equals(firstEvent.getOutState())) {
                            mTvUserState.setText(windowDes);
                        }
                        if ("UPDATE".equals(firstEvent.getOutState())) {
                            mTvPrice.setText(Constant.sBalance);
                        }
                        // ONHOOK turns the polling loop flag back on and swaps the order popup for
                        // the animated indicator.
                        if ("ONHOOK".equals(firstEvent.getOutState())) {
                            isLooper = true;
                            showOnHook();
                        }
                        if ("INLOGIN".equals(firstEvent.getOutState())) {
                            getNewData(firstEvent);
                        }
                        // Logging out resets the header to its logged-out form, shows a balance of
                        // 0 and hides the order indicator; no stored preference is touched in this
                        // branch.
                        if (firstEvent.getOutState().equals("OUTLOGIN")) {
                            mHomeLoginOn.setVisibility(View.GONE);
                            mHomeLogin.setVisibility(View.VISIBLE);
                            mTvNiceName.setText("");
                            mTvPrice.setText("0");
                            MyApplication.sIsLogin = false;
                            mWindows.setVisibility(View.GONE);
                            MyApplication.sIsLogin = false;
                        }
                        // Mirrors the local end-order success path: state 0, a toast, the popup
                        // dismissed and the indicator hidden, though the popup reference itself is
                        // kept.
                        if ("ENDORDER".equals(firstEvent.getOutState())) {
                            Constant.sUserOrderState = 0;
                            Toast.makeText(HomeAcitivity.this, getResources().getString(R.string.end_order), Toast.LENGTH_SHORT).show();
                            if (orderpopup != null) {
                                mUnConnection.setVisibility(View.GONE);
                                orderpopup.dismiss();
                            }
                            if (mWindows != null) {
                                mWindows.setVisibility(View.GONE);
                                mWindows.setFocusable(false);
                            }
                            closeWindows();
                        }
                    }
                });
        initUI();
        // Restores a saved login only when the ISLOGIN flag is exactly "TRUE", a case-sensitive
        // match, and the saved name, header image and token all differ from their defaults;
        // "admin" and MyApplication.sTestHeadImage mark a missing value. Example: flag "TRUE" with
        // no USERNAME stored reads back "admin", so the saved state is cleared and onCreate
        // returns with the logged-out header.
        String isselected = (String) SPUtils.getString(this, "ISLOGIN", "false");
        if ("TRUE".equals(isselected)) {
            SharedPreferences userinfo = this.getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
            String userName = userinfo.getString("USERNAME", "admin");
            if ("admin".equals(userName)) {
                MyApplication.sIsLogin = false;
                clearLoginState();
                return;
            }
            String headImg = userinfo.getString("USERHEAD", MyApplication.sTestHeadImage);
            if (MyApplication.sTestHeadImage.equals(headImg)) {
                MyApplication.sIsLogin = false;
                clearLoginState();
                return;
            }
            Constant.sHeadImageUrl = userinfo.getString("USERHEAD", MyApplication.sTestHeadImage);
            Constant.sUserName = userinfo.getString("USERNAME", "admin");
            String login_token = (String) SPUtils.getString(this, "TOKEN_LOGIN", "admin");
            if ("admin".equals(login_token)) {
                MyApplication.sIsLogin = false;
                clearLoginState();
                return;
            }
            // Reached only after all three checks pass: the logged-in header is shown, the saved
            // token becomes MyApplication.sToken and sIsLogin is set before the order state and
            // profile requests start.
            mHomeLoginOn.setVisibility(View.VISIBLE);
            mHomeLogin.setVisibility(View.GONE);
            MyApplication.sToken = (String) SPUtils.getString(this, "TOKEN_LOGIN", "admin");
            MyApplication.sIsLogin = true;
            getOrderState();
            getUserInfo();
            mTvNiceName.setText(Constant.sUserName);
            Glide.with(this)
                    .load(Constant.sHeadImageUrl).error(R.drawable.image).placeholder(R.drawable.image).bitmapTransform(new CropCircleTransformation(this)).into(mHeadImage);
        }
    }

    /**
     * Removes every key the restore path in onCreate checks, so the next start falls back to the
     * logged-out header; commit writes synchronously, unlike apply.
     */
    private void clearLoginState(){
        SPUtils.remove(this,"TOKEN_LOGIN");
        SPUtils.remove(this,"ISLOGIN");
        SharedPreferences userinfo = getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userinfo.edit();
        editor.remove("USERHEAD");
        editor.remove("USERNAME");
        editor.commit();
    }

    /**
     * Applies an INLOGIN event: shows the balance already held in Constant.sBalance, refreshes the
     * order state and keeps the event's fields for the settings screen. The avatar is loaded from
     * Constant.sHeadImageUrl, not from the event's own head image.
     */
    private void getNewData(FirstEvent firstEvent) {
        mTvPrice.setText(Constant.sBalance);
        getOrderState();
        isLooper = true;
        // onCreate always assigns myThread, so this start runs only if myThread has since been
        // cleared, which onDestroy does.
        if (myThread == null) {
            mThread.start();
        }
        mHead = firstEvent.getHeadImage();
        mPrice = firstEvent.getPrice() + "";
        mPick = firstEvent.getMsg();
        mHomeLoginOn.setVisibility(View.VISIBLE);
        mHomeLogin.setVisibility(View.GONE);
        mTvNiceName.setText(firstEvent.getMsg());
        Glide.with(this)
                .load(Constant.sHeadImageUrl)
                .error(R.drawable.image).placeholder(R.drawable.image).bitmapTransform(new CropCircleTransformation(this)).into(mHeadImage);
    }

    /**
     * Hides the order popup without clearing its reference, then plays the indicator animation,
     * which showWindows does only while an order is active.
     */
    private void showOnHook() {
        if (orderpopup != null && orderpopup.isShowing()) {
            orderpopup.dismiss();
        }
        showWindows();
    }

    /**
     * Brightness is raised inside the permission callback rather than here.
     */
    private void setScreenBright() {
        requestPermissionList(this);
    }

    //动态请求权限
    @SuppressLint("CheckResult")
    private void requestPermissionList(HomeAcitivity context) {
        // requestEach emits one Permission per requested name. All three outcomes, granted,
        // denied, and denied with "never ask again", apply the same rule: a brightness below 170
        // is raised to 170 and anything else is left alone. Example: a reading of 120 becomes 170,
        // a reading of 200 stays 200.
        RxPermissions rxPermissions = new RxPermissions(context);
        rxPermissions.requestEach(
                Manifest.permission.WRITE_SETTINGS,
                Manifest.permission.CHANGE_CONFIGURATION)
                .subscribe(new Consumer<Permission>() {
                    @Override
                    public void accept(Permission permission) throws Exception {
                        if (permission.name.equalsIgnoreCase(Manifest.permission.WRITE_SETTINGS) || permission.name.equalsIgnoreCase(Manifest.permission.CHANGE_CONFIGURATION)) {
                            if (permission.granted) {
                                //用户已经同意该权限
                                if (ScreenBrightnessUtils.getScreenBrightness(HomeAcitivity.this) < 170) {
                                    ScreenBrightnessUtils.setBrightness(HomeAcitivity.this, 170);
                                }

                            } else if (permission.shouldShowRequestPermissionRationale) {
                                //用户拒绝了该权限，没有选中『不再询问』
                                if (ScreenBrightnessUtils.getScreenBrightness(HomeAcitivity.this) < 170) {
                                    ScreenBrightnessUtils.setBrightness(HomeAcitivity.this, 170);
                                }

                            } else {
                                //用户拒绝了该权限，并且选中『不再询问』
                                if (ScreenBrightnessUtils.getScreenBrightness(HomeAcitivity.this) < 170) {
                                    ScreenBrightnessUtils.setBrightness(HomeAcitivity.this, 170);
                                }

                            }
                        }
                    }
                });

    }

    /**
     * Loads products on a plain worker thread and keeps them in beanData. A code of 0 or an
     * IOException closes the loading dialog; any non-null list is then applied on the UI thread,
     * rebuilding the order popup and filling the header slots. onNetChange calls this again
     * whenever the network comes back, so both are rebuilt on reconnect.
     */
    private void getProductList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String json = okHttpUtils.get(Api.BASEURL_Get_product_List);
                    Gson gson = new Gson();
                    ProductListBean productList = gson.fromJson(json, ProductListBean.class);
                    beanData = productList.getData();
                    if (productList.getCode() == 0) {
                        closeLoadingDialog();
                    }
                    if (beanData != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                creatPopWindow(beanData);
                                // Index 0 is never shown in the header; indices 1, 2 and 3 fill
                                // slots 1, 2 and 3, and index 1 also supplies the unit price and
                                // description the order popup shows. Example: a four-item list
                                // leaves item 0 unused, while a two-item list fills only slot 1
                                // and leaves slots 2 and 3 as they were.
                                for (int i = 0; i < beanData.size(); i++) {
                                    if (i == 1) {
                                        mHome1Name.setText(beanData.get(i).getName());
                                        // The price is truncated to whole units before becoming
                                        // text, e.g. 5.9 gives "5".
                                        Constant.sUnitPrice = (int) beanData.get(i).getUnitPrice() + "";
                                        mHomeTV1Pric.setText(beanData.get(i).getDescription());
                                        Constant.sUnitPriceDes = beanData.get(i).getDescription();
                                    }
                                    if (i == 2) {
                                        mHome2Name.setText(beanData.get(i).getName());
                                        mHomeTV2Pric.setText(beanData.get(i).getDescription());
                                    }
                                    if (i == 3) {
                                        mHome3Name.setText(beanData.get(i).getName());
                                        mHomeTV3Pric.setText(beanData.get(i).getDescription());
                                    }
                                }
                            }
                        });

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    closeLoadingDialog();
                }
            }
        }).start();
    }

    /**
     * Builds a new dialog when none exists or the current one is hidden, then shows it; a dialog
     * already showing is only shown again. Tapping outside cancels it.
     */
    private void showLoadingDialog() {
        if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
            View loadingView = LayoutInflater.from(this).inflate(R.layout.loading_progress_dialog, null);
            mLoadingDialog = new LoadingProgressDialog(this, true, loadingView);
            mLoadingDialog.setCanceledOnTouchOutside(true);
        }
        mLoadingDialog.show();
    }

    /**
     * Called from the UI thread and from the product and order worker threads. The field is
     * cleared only after a successful dismiss, so the next showLoadingDialog inflates a fresh
     * dialog; any exception from isShowing or dismiss is swallowed.
     */
    private void closeLoadingDialog() {
        if (mLoadingDialog != null) {
            try {
                if (mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Looks up every view field the handlers and bus events use, so it must run before any of them
     * fire. Logged-in header views are searched inside mHomeLoginOn and logged-out ones inside
     * mHomeLogin; both headers contain the id home_pcname_head, and the scoped lookups give
     * mTvUserState and mTvPcName separate views.
     */
    private void initUI() {
        mRootView = (LinearLayout) findViewById(R.id.root_view);
        mLinearLayoutPC = (LinearLayout) findViewById(R.id.home_pc);
        mLinearLayoutGameList = (LinearLayout) findViewById(R.id.home_gamelist);
        mLinearLayoutXBOX = (LinearLayout) findViewById(R.id.home_xbox);
        mLinearLayoutPay = (LinearLayout) findViewById(R.id.home_pay);
        mLinearLayoutTask = (LinearLayout) findViewById(R.id.home_task);
        mLinearLayoutPS = (LinearLayout) findViewById(R.id.home_ps4);
        footActivity = (FootActivity) findViewById(R.id.footActivity);
        footActivity.findViewById(R.id.home_sure).setOnClickListener(this);
        mHome1Name = (TextView) findViewById(R.id.home_tv_1_name);
        mHomeTV1Pric = (TextView) findViewById(R.id.home_tv_1_price);
        mHome2Name = (TextView) findViewById(R.id.home_tv_2_name);
        mHomeTV2Pric = (TextView) findViewById(R.id.home_tv_2_price);
        mHome3Name = (TextView) findViewById(R.id.home_tv_3_name);
        mHomeTV3Pric = (TextView) findViewById(R.id.home_tv_3_price);
        mLinearLayoutInvite = (LinearLayout) findViewById(R.id.home_invite);
        mHomeLogin = (RelativeLayout) findViewById(R.id.home_login_inc);
        mHomeLoginOn = (RelativeLayout) findViewById(R.id.home_login_on);
        mHeadImage = (RoundedImageView) mHomeLoginOn.findViewById(R.id.head_portrait);
        mTvPrice = (TextView) mHomeLoginOn.findViewById(R.id.tv_price);
        mTvNiceName = (TextView) mHomeLoginOn.findViewById(R.id.tv_name);
        mllSetting = (LinearLayout) mHomeLoginOn.findViewById(R.id.ll_setting);
        mWindows = (RelativeLayout) mHomeLoginOn.findViewById(R.id.windows);
        mTvUserState = (TextView) mHomeLoginOn.findViewById(R.id.home_pcname_head);
        mTvLogin = (TextView) mHomeLogin.findViewById(R.id.home_login_head);
        mTvPcName = (TextView) mHomeLogin.findViewById(R.id.home_pcname_head);
        mHomeLogin.setOnClickListener(this);
        mTvLogin.setOnClickListener(this);
        mTvPcName.setOnClickListener(this);
        mLinearLayoutPC.setOnClickListener(this);
        mLinearLayoutXBOX.setOnClickListener(this);
        mLinearLayoutTask.setOnClickListener(this);
        mLinearLayoutPS.setOnClickListener(this);
        mHeadImage.setOnClickListener(this);
        mTvNiceName.setOnClickListener(this);
        mllSetting.setOnClickListener(this);
        mLinearLayoutInvite.setOnClickListener(this);
        mLinearLayoutPay.setOnClickListener(this);
        mLinearLayoutGameList.setOnClickListener(this);
        mTvPrice.setOnClickListener(this);
        mWindows.setOnClickListener(this);
        footActivity.setOnClickListener(this);
    }

    /**
     * Most entries require MyApplication.sIsLogin and otherwise open LoginActivity. The login
     * text, settings, price, order indicator and back entries act without that check, and two
     * entries only toast the Please_look_forward string when logged in.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_gamelist:
                if (getLoginState() == true) {
                    startActivity(new Intent(this, GameListActivity.class));
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            case R.id.home_pc:
                if (getLoginState() == true) {
                    setOrderPopupWindow(this);
                } else {
                    closeLoadingDialog();
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            case R.id.home_invite:
                if (getLoginState() == true) {
                    showLoadingDialog();
                    getInviteCode();
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            case R.id.home_login_head:
                startActivity(new Intent(this, LoginActivity.class));
                break;
            case R.id.tv_name:
                if (getLoginState() == true) {
                    startActivity(new Intent(this, PersonalInforActivity.class));
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            case R.id.ll_setting:
                Intent intent = new Intent(this, SettingAcitivity.class);
                Bundle bundle = new Bundle();
                // These extras come from getNewData and are null when no INLOGIN event has arrived
                // since this activity was created.
                bundle.putString("PRICE", mPrice);
                bundle.putString("PICKNAME", mPick);
                bundle.putString("HEADIMAGE", mHead);
                intent.putExtras(bundle);
                startActivity(intent);

                break;
            case R.id.tv_price:
                startActivity(new Intent(HomeAcitivity.this, PayActivity.class));
                break;
            case R.id.home_pay:
                closeLoadingDialog();
                if (getLoginState() == true) {
                    startActivity(new Intent(this, PayActivity.class));
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            case R.id.home_task:
                if (getLoginState() == true) {
                    startActivity(new Intent(this, TaskADailyctivity.class));
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            case R.id.home_ps4:
                if (getLoginState() == true) {
                    Utils.ToastUtils(getResources().getString(R.string.Please_look_forward), false);
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            case R.id.home_xbox:
                if (getLoginState() == true) {
                    Utils.ToastUtils(getResources().getString(R.string.Please_look_forward), false);
                } else {
                    startActivity(new Intent(this, LoginActivity.class));
                }
                break;
            // setOrderPopupWindow decides what opens: the product list when no order is active,
            // the order details otherwise.
            case R.id.windows:
                setOrderPopupWindow(this);
                break;
            case R.id.home_back:
                startBig(mTvBack);
                break;
        }
    }

    private PopWindowUtil popWindowUtil;

    /**
     * Builds the product selection popup from the loaded list. Each entry orders its fixed product
     * id, 11, 12 or 13, and then dismisses; the listeners read popWindowUtil at click time, so
     * they dismiss whichever popup is current. The order request runs on its own thread, so the
     * popup closes before the server answers.
     */
    private void creatPopWindow(List<DataBean> productList) {
        RelativeLayout view = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.popuwindow_order, null);
        pc_lsit_root = (RelativeLayout) view.findViewById(R.id.order_popu_root);
        pc_ll_30 = (LinearLayout) view.findViewById(R.id.pc_30fps);
        pc_ll_60 = (LinearLayout) view.findViewById(R.id.pc_60fps);
        pc_ll_120 = (LinearLayout) view.findViewById(R.id.pc_120fps);
        pc30 = (TextView) view.findViewById(R.id.pc_30fps_peice);
        pc60 = (TextView) view.findViewById(R.id.pc_60fps_peice);
        pc120 = (TextView) view.findViewById(R.id.pc_120fps_peice);
        // Products with ids 11, 12 and 13 fill the 30, 60 and 120 fps entries with their own
        // descriptions, wherever they stand in the list.
        for (int i = 0; i < productList.size(); i++) {
            if (productList.get(i).getId() == 11) {
                pc30.setText(productList.get(i).getDescription());
            }
            if (productList.get(i).getId() == 12) {
                pc60.setText(productList.get(i).getDescription());
            }
            if (productList.get(i).getId() == 13) {
                pc120.setText(productList.get(i).getDescription());
            }
        }
        pc_ll_30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOrder(11);
                popWindowUtil.dissmissPopWindow();
            }
        });
        pc_ll_60.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOrder(12);
                popWindowUtil.dissmissPopWindow();


            }
        });
        pc_ll_120.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOrder(13);
                popWindowUtil.dissmissPopWindow();
            }
        });
        // Tapping the backdrop closes the popup without ordering.
        pc_lsit_root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popWindowUtil.dissmissPopWindow();
            }
        });
        // popWindowUtil stays null until the product list has loaded once, and showListPopupWindow
        // does nothing until then. Each reload replaces it.
        popWindowUtil = PopWindowUtil.getInstance().makePopupWindow(this, mRootView, view, 0);

    }

    private PopupWindow popupWindow;

    /**
     * Shows the product popup with its animation, anchored to mRootView at offset 0,0.
     */
    private void showListPopupWindow() {
        if (popWindowUtil == null) {
            return;
        }
        popupWindow = popWindowUtil.showLocationWithAnimation(this, mRootView, 0, 0);
    }

    /**
     * Fetches the invite code on a worker thread. Every outcome closes the loading dialog on the
     * UI thread: code 0 opens the invite popup with the code, while another code or an IOException
     * shows the failure toast.
     */
    private void getInviteCode() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String mGetInviteCode = okHttpUtils.get(Api.BASEURL_GETINVITE_CODE);
                    Gson gson = new Gson();
                    getInviteCodeBean = gson.fromJson(mGetInviteCode, com.quarario.bean.getInviteCodeBean.class);
                    if (getInviteCodeBean.getCode() == 0) {
                        getInviteCodeBean.getData().getInviteCode().getInviteCode();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeLoadingDialog();
                                setPopupWindow(HomeAcitivity.this, getInviteCodeBean.getData().getInviteCode().getInviteCode());
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeLoadingDialog();
                                Toast.makeText(HomeAcitivity.this, getResources().getString(R.string.GET_INVITE_FAIL), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeLoadingDialog();
                            Toast.makeText(HomeAcitivity.this, getResources().getString(R.string.GET_INVITE_FAIL), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 邀请码弹窗
     */
    private void setPopupWindow(Activity activity, String inviteCode) {
        // Inflates a new content view on every call and wires its QR image, copy button and
        // backdrop before showing the popup centred on mRootView. The QR image encodes an
        // invitation link ending in the code, and the copy button puts a longer message with a
        // link and the same code on the clipboard.
        View contentView = LayoutInflater.from(activity).inflate(R.layout.popuwindow_acitivity, null);
        mShare = (TextView) contentView.findViewById(R.id.share_context);
        mTvContext = (TextView) contentView.findViewById(R.id.tv_context);
        popu_root = (RelativeLayout) contentView.findViewById(R.id.popu_root);
        // The popup is created once. Later calls give it the new content view whose widgets are
        // wired below.
        if (popup == null) {
            popup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            popup.setContentView(contentView);
        }
        // The QR bitmap is requested at 115 by 115.
        Bitmap bitmap = QRcodeImageUtils.getInstance().createQRcodeImage(115, 115, "http://testgame.cloudplay.example/inviteRegister?inviteCode=" + inviteCode);
        ImageView imgQRcode = (ImageView) contentView.findViewById(R.id.share_image);
        imgQRcode.setImageBitmap(bitmap);
        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // 将便签内容设置到剪贴板中.
                clipboard.setText("星河云游戏平台，游戏免下载、安装，即联即玩PC游戏大作；点击链接注册.http://game.cloudplay.example/inviteRegister?inviteCode=" + inviteCode);
                Toast.makeText(HomeAcitivity.this, getResources().getString(R.string.COPY_SUCCESS), Toast.LENGTH_SHORT).show();
            }
        });
        // A focusable popup takes key and touch input while shown; tapping the backdrop view
        // dismisses it.
        popup.setFocusable(true);
        popup.setTouchable(true);
        popup.setAnimationStyle(R.style.showPopupAnimation);
        popu_root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        popup.showAtLocation(mRootView, Gravity.CENTER,
                0, 0);
    }

    /**
     * 设置订单提示框是否显示
     */
    private void setOrderPopupWindow(Activity activity) {
        // State 1 marks an active order: startOrder sets it on success, while getOrderState and
        // TimingTask copy it from the server. Without an active order this opens the product list
        // instead and returns.
        if (Constant.sUserOrderState != 1) {
            showListPopupWindow();
            return;
        }

        View contentView = LayoutInflater.from(activity).inflate(R.layout.popuwindow_order_state, null);
        // A popup is created only when the field is null; the views looked up below always come
        // from the newly inflated contentView.
        if (orderpopup == null) {
            orderpopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        mTvConnection = (TextView) contentView.findViewById(R.id.share_context1);
        mTvContext = (TextView) contentView.findViewById(R.id.tv_context1);
        mTvContext2 = (TextView) contentView.findViewById(R.id.tv_context3);
        mTvContext3 = (TextView) contentView.findViewById(R.id.tv_context4);
        mUnConnection = (TextView) contentView.findViewById(R.id.share_context2);
        mTvContext1 = (TextView) contentView.findViewById(R.id.tv_context2);
        Effective = (LinearLayout) contentView.findViewById(R.id.havefource);
        if (Constant.sUserOrderState != 1) {
            mUnConnection.setVisibility(View.GONE);
            mWindows.setVisibility(View.GONE);
            mTvContext.setText("订单类型:" + Constant.sUnitPriceDes);
            mTvContext1.setText(getResources().getString(R.string.unitPrice_home) + ":" + Constant.sUnitPrice);
            mTvContext2.setText("");
            mTvContext3.setText("");
        } else {
            // Order details come from the Constant fields filled by startOrder, getOrderState and
            // TimingTask. The use time is parsed as a long before TimerUtils formats it, so it
            // must hold a number.
            mTvContext.setText("订单编号:" + Constant.sPopupWindowOrderId);
            mTvContext1.setText("开始时间:" + Constant.sPopupWindowOrderTime);
            mTvContext2.setText("用时:" + TimerUtils.formattime(Long.parseLong(Constant.sPopupWindowOrderUserTime)) + "分钟");
            mTvContext3.setText("费用:" + Constant.sPopupWindowOrderPrice);
            mUnConnection.setVisibility(View.VISIBLE);
            mWindows.setVisibility(View.VISIBLE);
        }
        order_popu_root = (RelativeLayout) contentView.findViewById(R.id.order_popu_root);
        // Ends the order on a worker thread by posting MyApplication.sOrderID with the token. Code
        // 0 clears the order state, dismisses and drops the popup and hides the indicator; any
        // other code shows the indicator again with a failure toast and drops the popup. An
        // IOException or JSONException is only logged and leaves everything as it was.
        mUnConnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("id", MyApplication.sOrderID);
                            String result = okHttpUtils.post(Api.BASEURL_END_ORDER, json.toString(), MyApplication.sToken);
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.getInt("code") == 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Constant.sUserOrderState = 0;
                                        Toast.makeText(HomeAcitivity.this, getResources().getString(R.string.end_order), Toast.LENGTH_SHORT).show();
                                        if (orderpopup != null) {
                                            mUnConnection.setVisibility(View.GONE);
                                            orderpopup.dismiss();
                                            orderpopup = null;
                                        }
                                        closeWindows();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showWindows();
                                        Toast.makeText(HomeAcitivity.this, getResources().getString(R.string.end_order_fail), Toast.LENGTH_SHORT).show();
                                        if (orderpopup != null) {
                                            orderpopup.dismiss();
                                            orderpopup = null;
                                        }
                                    }
                                });
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
        // Reconnects to the host of the active order. Nothing happens unless sAddressHost is
        // non-empty and tcpPorts is set, which getOrderState or startOrder provide; then the ports
        // are installed, the indicator shows a loading label and the popup is dropped before a
        // worker thread adds the host and starts polling.
        mTvConnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Constant.sUserOrderState != 1) {
                    startOrder(Constant.productID);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (Constant.sAddressHost.isEmpty()) {
                                return;
                            }
                            if (Constant.tcpPorts == null) {
                                return;
                            }
                            // tcpPorts is a comma-separated list whose first entry becomes the
                            // HTTPS port and second the HTTP port. Example: "5000,5001" sets
                            // HTTPS_PORT 5000 and HTTP_PORT 5001; the list needs at least two
                            // entries, since get(1) throws otherwise.
                            List<String> tcpPorts = Arrays.asList(Constant.tcpPorts.split(","));
                            NvHTTP.HTTPS_PORT = Integer.parseInt(tcpPorts.get(0));
                            NvHTTP.HTTP_PORT = Integer.parseInt(tcpPorts.get(1));
                            windowDes = "后台加载中...";
                            mWindows.setVisibility(View.VISIBLE);
                            showWindows();
                            if (mUnConnection != null) {
                                mUnConnection.setVisibility(View.VISIBLE);
                                orderpopup.dismiss();
                                orderpopup = null;
                            }
                            // addComputerBlocking waits on the service, so it runs off the UI
                            // thread; polling starts only after the add returns, and updates are
                            // unfrozen for the fresh attempt.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    computersToAdd.add(Constant.sAddressHost);
                                    doAddPc(Constant.sAddressHost);
                                    startComputerUpdates();
                                    freezeUpdates = false;
                                }
                            }).start();
                        }
                    });
                }
            }
        });
        orderpopup.setAnimationStyle(R.style.showPopupAnimation);
        // Tapping the backdrop dismisses the order popup and clears the field, so the next open
        // builds a new one.
        order_popu_root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (orderpopup != null) {
                    orderpopup.dismiss();
                    orderpopup = null;
                }
            }
        });
        orderpopup.showAtLocation(mRootView, Gravity.CENTER,
                0, 0);

    }

    /**
     * Acts only while an order is active (state 1): makes the indicator focusable, plays the enter
     * animation and shows windowDes. Visibility is not changed here; most callers set VISIBLE
     * around the call.
     */
    private void showWindows() {
        if (Constant.sUserOrderState == 1) {
            mWindows.setFocusable(true);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.scale_enter);
            mWindows.startAnimation(animation);
            mTvUserState.setText(windowDes);
        }
    }

    /**
     * Plays the exit animation, clears the label and hides the indicator at once, whatever the
     * order state.
     */
    private void closeWindows() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.scale);
        mWindows.startAnimation(animation);
        mTvUserState.setText("");
        mWindows.setVisibility(View.GONE);
    }

    /**
     * Starts an order for the given product on a worker thread. On code 0 the reply's order,
     * balance, port and computer fields go into the static Constant and MyApplication fields, the
     * state becomes 1 and the polling thread starts if none exists; the host is then added and
     * polled unless the reply carries a last charge time. Codes 100, 101 and 110 each show their
     * own toast, and any other code does nothing.
     */
    private void startOrder(int id) {
        new Thread(new Runnable() {
            private String chargeTime = null;

            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.put("productId", id);
                    json.put("clientType", "android");
                    String result = okHttpUtils.post(Api.BASEURL_START_ORDER, json.toString(), MyApplication.sToken);
                    // Parsing the reply as a JSONObject first makes a malformed body throw
                    // JSONException, which the catch below logs, before Gson maps it.
                    new JSONObject(result);
                    StartOrderBean startOrderBean = new Gson().fromJson(result, StartOrderBean.class);
                    if (startOrderBean.getCode() == 0) {

                        // Price and start time are recorded only when no order was active; order
                        // id and use time are written in both cases by the lines after this block.
                        if (Constant.sUserOrderState != 1) {
                            Constant.sPopupWindowOrderPrice = startOrderBean.getData().getTotalAmount() + "";
                            Constant.sPopupWindowOrderUserTime = startOrderBean.getData().getUseTime() + "";
                            Constant.sPopupWindowOrderId = startOrderBean.getData().getOrderId() + "";
                            Constant.sPopupWindowOrderTime = startOrderBean.getData().getStartTime() + "";
                        }
                        Constant.sPopupWindowOrderId = startOrderBean.getData().getOrderId() + "";
                        Constant.sPopupWindowOrderUserTime = startOrderBean.getData().getUseTime() + "";
                        Constant.sBalance = startOrderBean.getData().getBalance() + "";
                        Constant.tcpPorts = startOrderBean.getData().getOrderComputer().getTcpPorts();
                        Constant.udpPorts = startOrderBean.getData().getOrderComputer().getUdpPorts();
                        List<String> tcpPorts = Arrays.asList(Constant.tcpPorts.split(","));
                        NvHTTP.HTTPS_PORT = Integer.parseInt(tcpPorts.get(0));
                        NvHTTP.HTTP_PORT = Integer.parseInt(tcpPorts.get(1));
                        MyApplication.sOrderID = startOrderBean.getData().getOrderComputer().getOrderId();
                        Constant.sOrderCode = startOrderBean.getData().getOrderComputer().getOrderId();
                        Constant.sUserState = startOrderBean.getData().getOrderStatus();
                        // The state becomes 1 before the charge time check, so even the early
                        // return below leaves the order marked active and the indicator able to
                        // show.
                        Constant.sUserOrderState = 1;
                        closeLoadingDialog();
                        isLooper = true;
                        // Thread.start throws IllegalThreadStateException on a thread that was
                        // already started; that case is swallowed.
                        try {
                            if (myThread == null) {
                                myThread = new MyThread();
                                myThread.start();
                            }
                        } catch (IllegalThreadStateException ex) {
                        }

                        // A non-null last charge time ends the request here with a recharge toast,
                        // before the indicator is shown or any host is added.
                        chargeTime = startOrderBean.getData().getTheLastChargeTime();
                        startOrderBean.getData().getOrderComputer().getOip();
                        if (chargeTime != null) {
                            closeLoadingDialog();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utils.ToastUtils("余额不足,请充值!", false);
                                }
                            });
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                windowDes = "后台加载中...";
                                mWindows.setVisibility(View.VISIBLE);
                                showWindows();
                                popWindowUtil.dissmissPopWindow();
                            }
                        });
                        // With an empty address no host is added, while the indicator set up above
                        // keeps its loading label.
                        if (!startOrderBean.getData().getOrderComputer().getOip().isEmpty()) {
                            Constant.sAddressHost = startOrderBean.getData().getOrderComputer().getOip();
                            computersToAdd.add(Constant.sAddressHost);
                            doAddPc(Constant.sAddressHost);
                            startComputerUpdates();
                            freezeUpdates = false;
                        }
                    }
                    // These codes are checked after the success block; each code differs, so at
                    // most one of these branches runs, and none after code 0.
                    if (startOrderBean.getCode() == 100) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeLoadingDialog();
                                Toast.makeText(HomeAcitivity.this, getResources().getString(R.string.login_token_fail), Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                    if (startOrderBean.getCode() == 101) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeLoadingDialog();
                                Toast.makeText(HomeAcitivity.this, getResources().getString(R.string.No_machine_available), Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                    if (startOrderBean.getCode() == 110) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utils.ToastUtils("已经有其他产品进行中订单，请先结束订单才能开始新订单！", false);
                            }
                        });

                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Scales the view from 1.0 to 1.5 on both axes around its right and bottom edges (pivot 1.0
     * relative to itself) over 500 ms, then snaps back because fill-after is off. The view is
     * unclickable while the animation runs.
     */
    public void startBig(View view) {
        AnimationSet set = new AnimationSet(true);
        ScaleAnimation animation = new ScaleAnimation(
                1.0f, 1.5f, 1.0f, 1.5f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        animation.setDuration(500);
        animation.setFillAfter(false);
        set.addAnimation(animation);
        set.setFillAfter(false);
        view.clearAnimation();
        view.startAnimation(set);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setClickable(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Reads the global login flag that onCreate, the login events, getUserInfo and onDestroy
     * maintain.
     */
    private boolean getLoginState() {
        if (MyApplication.sIsLogin == true) {
            return true;
        } else {
            return false;
        }
    }

    private MyThread mThread;
    /**
     * Loop condition of MyThread. onDestroy clears it to stop polling; login, a started order, an
     * active order from getOrderState and the ONHOOK event set it back to true.
     */
    private boolean isLooper = true;


    /**
     * Shared by TimingTask and getOrderState; each response overwrites it, and getOrderState reads
     * it later on the UI thread.
     */
    private TimeOrderBean timeOrderBean;
    private FootActivity footActivity;

    /**
     * Tears down what onCreate and onResume set up: the bus subscription, the polling loop and
     * thread, a receiver that is still registered, and the service binding. It also clears the
     * global login and add-pc flags.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (subscribe != null) {
            subscribe.unsubscribe();

        }
        // The interrupt wakes MyThread from its sleep; the loop catches the InterruptedException
        // and, with isLooper now false, exits at its next check.
        isLooper = false;
        if (myThread != null && !myThread.isInterrupted()) {
            myThread.interrupt();
            myThread = null;
        }
        if (netBroadcastReceiver != null) {
            unregisterReceiver(netBroadcastReceiver);
        }
        MyApplication.sIsLogin = false;
        MyApplication.isSuccessAddPc = false;
        // The bind made in addComputer is undone whether or not the service is connected. The add
        // thread is joined before unbinding so it no longer uses the binder.
        if (isBound) {
            isBound = false;
            joinAddThread();
            unbindService(serviceConnection);
        }
    }

    /**
     * Stores the binder when the service connects and asks the crypto provider for the client
     * certificate at that point. On disconnect the add thread is joined before the binder is
     * dropped.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            managerBinder = ((ComputerManagerService.ComputerManagerBinder) binder);
            AndroidCryptoProvider provider = new AndroidCryptoProvider(HomeAcitivity.this);
            provider.getClientCertificate();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            joinAddThread();
            managerBinder = null;
        }
    };

    private boolean isBound;

    /**
     * bindService connects asynchronously, so managerBinder stays null until onServiceConnected
     * runs; doAddPc needs it non-null, and startComputerUpdates does nothing while it is null.
     */
    public void addComputer() {
        bindService(new Intent(this, ComputerManagerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        isBound = true;
    }

    /**
     * Interrupts the add thread, waits for it to finish and clears the field; an interrupt during
     * the wait is ignored, and with no thread set nothing happens.
     */
    private void joinAddThread() {
        if (addThread != null) {
            addThread.interrupt();
            try {
                addThread.join();
            } catch (InterruptedException ignored) {
            }
            addThread = null;
        }
    }

    /**
     * Blocks until the service has tried the address, so callers run it on worker threads. A
     * failure shows the addpc_fail toast whether or not the address sits on a foreign private
     * subnet.
     */
    private void doAddPc(String ipAddr) {
        boolean success = managerBinder.addComputerBlocking(ipAddr, true);
        if (!success && isWrongSubnetSiteLocalAddress(ipAddr)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(HomeAcitivity.this, getResources().getString(R.string.addpc_fail), Toast.LENGTH_LONG).show();
                }
            });
        } else if (!success) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(HomeAcitivity.this, getResources().getString(R.string.addpc_fail), Toast.LENGTH_LONG).show();
                }
            });
        } else {

            runOnUiThread(new Runnable() {
                public void run() {
                }
            });
        }
    }

    // True when the address is a private IPv4 address outside every local site-local subnet
    private boolean isWrongSubnetSiteLocalAddress(String address) {
        // Returns false for anything not shown to be off-link: a name that cannot be resolved, a
        // non-IPv4 or public address, a match with any local site-local IPv4 interface, or a
        // SocketException while listing interfaces. InetAddress.getByName parses a literal address
        // directly and resolves a host name through DNS.
        try {
            InetAddress inetAddress = InetAddress.getByName(address);
            if (!(inetAddress instanceof Inet4Address)) {
                return false;
            }

            if (!inetAddress.isSiteLocalAddress()) {
                return false;
            }

            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InterfaceAddress addr : iface.getInterfaceAddresses()) {
                    if (!(addr.getAddress() instanceof Inet4Address)) {
                        continue;
                    }
                    if (!addr.getAddress().isSiteLocalAddress()) {
                        continue;
                    }

                    boolean onLink = true;
                    byte[] targetOctets = inetAddress.getAddress();
                    byte[] ifaceOctets = addr.getAddress().getAddress();
                    for (int i = 0; i < addr.getNetworkPrefixLength(); i++) {
                        // Compares bit i of the address, counted from the most significant bit of
                        // octet 0, for each of the first prefix-length bits. With a prefix of 24,
                        // bits 0 to 23 cover all of octets 0, 1 and 2, so the target is on-link
                        // exactly when its first three octets equal the interface's.
                        if ((ifaceOctets[i / 8] & (0x80 >> (i % 8))) != (targetOctets[i / 8] & (0x80 >> (i % 8)))) {
                            onLink = false;
                            break;
                        }
                    }

                    if (onLink) {
                        return false;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
            return false;
        } catch (UnknownHostException e) {
            return false;
        }

        return true;
    }

    /**
     * Registers a polling listener only while the service is connected. Updates are handled on the
     * UI thread: they are ignored while frozen or while the computer's state is UNKNOWN or
     * OFFLINE, an unpaired computer goes to doPair and a paired one opens the app list, and either
     * way later updates are frozen.
     */
    private void startComputerUpdates() {
        if (managerBinder != null) {
            managerBinder.startPolling(new ComputerManagerListener() {
                @Override
                public void notifyComputerUpdated(final ComputerDetails details) {
                    if (!freezeUpdates) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (details.state != ComputerDetails.State.UNKNOWN && details.state != ComputerDetails.State.OFFLINE) {
                                    if (details.pairState != PairingManager.PairState.PAIRED) {
                                        doPair(details);
                                        freezeUpdates = true;
                                    } else {
                                        freezeUpdates = true;
                                        doAppList(details);
                                    }
                                }
                            }
                        });
                    }
                }
            });

            runningPolling = true;
        }
    }

    /**
     * Checks on the UI thread that the computer is reachable, runs no game and that the service is
     * connected, toasting and returning otherwise. A worker thread then pairs: an already paired
     * server counts as success, otherwise a generated PIN is used and a PAIRED result stores the
     * server certificate and invalidates the cached state. Back on the UI thread any message is
     * toasted, success opens the app list, and failure unfreezes updates and restarts polling.
     */
    private void doPair(final ComputerDetails computer) {
        if (computer.state == ComputerDetails.State.OFFLINE || ServerHelper.getCurrentAddressFromComputer(computer) == null) {
            Toast.makeText(this, getResources().getString(R.string.pair_pc_offline), Toast.LENGTH_SHORT).show();
            return;
        }
        if (computer.runningGameId != 0) {
            Toast.makeText(this, getResources().getString(R.string.pair_pc_ingame), Toast.LENGTH_LONG).show();
            return;
        }
        if (managerBinder == null) {
            Toast.makeText(this, getResources().getString(R.string.error_manager_not_running), Toast.LENGTH_LONG).show();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                String toastMessage = null;
                try {
                    NvHTTP httpConn = new NvHTTP(ServerHelper.getCurrentAddressFromComputer(computer),
                            managerBinder.getUniqueId(), computer.serverCert, PlatformBinding.getCryptoProvider(HomeAcitivity.this));
                    if (httpConn.getPairState() == PairingManager.PairState.PAIRED) {
                        success = true;
                    } else {
                        String pinStr = PairingManager.generatePinString();
                        PairingManager pm = httpConn.getPairingManager();
                        PairingManager.PairState pairState = pm.pair(httpConn.getServerInfo(), pinStr);
                        if (pairState == PairingManager.PairState.PIN_WRONG) {
                            toastMessage = getResources().getString(R.string.pair_incorrect_pin);
                        } else if (pairState == PairingManager.PairState.FAILED) {
                            toastMessage = getResources().getString(R.string.pair_fail);
                        } else if (pairState == PairingManager.PairState.ALREADY_IN_PROGRESS) {
                            toastMessage = getResources().getString(R.string.pair_already_in_progress);
                        } else if (pairState == PairingManager.PairState.PAIRED) {
                            success = true;
                            managerBinder.getComputer(computer.uuid).serverCert = pm.getPairedCert();
                            managerBinder.invalidateStateForComputer(computer.uuid);
                        }
                    }
                } catch (UnknownHostException e) {
                    // Each failure becomes a toast message; an XML or I/O error uses the
                    // exception's own message, and if that is null no toast is shown.
                    toastMessage = getResources().getString(R.string.error_unknown_host);
                } catch (FileNotFoundException e) {
                    toastMessage = getResources().getString(R.string.error_404);
                } catch (XmlPullParserException | IOException e) {
                    e.printStackTrace();
                    toastMessage = e.getMessage();
                }
                Dialog.closeDialogs();
                final String toastMessage1 = toastMessage;
                final boolean success1 = success;
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (toastMessage1 != null) {

                            Toast.makeText(HomeAcitivity.this, toastMessage1, Toast.LENGTH_LONG).show();
                        }
                        if (success1) {

                            doAppList(computer);
                        } else {
                            freezeUpdates = false;
                            startComputerUpdates();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Opens AppView for the chosen computer, passing its name and UUID as extras.
     */
    private void doAppList(ComputerDetails computer) {
        Intent intent = new Intent(this, AppView.class);
        intent.putExtra("Name", computer.name);
        intent.putExtra("UUID", computer.uuid);
        startActivity(intent);
    }


    private NetBroadcastReceiver netBroadcastReceiver;

    @Override
    public void onNetChange() {
        // Re-reads the network state and, when connected, reloads the product list, which rebuilds
        // the order popup and header slots.
        inspectNet();
        if (isNetConnect()) {
            getProductList();

        }

    }

    @Override
    protected void onResume() {
        // A receiver is created and registered on every resume; onPause unregisters and nulls it,
        // so each resume starts from a single fresh registration.
        if (netBroadcastReceiver == null) {
            netBroadcastReceiver = new NetBroadcastReceiver();

        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(netBroadcastReceiver, intentFilter);
        super.onResume();
        //友盟统计
        MobclickAgent.onResume(this); // 统计时长
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume registers the receiver again.
        if (netBroadcastReceiver != null) {
            unregisterReceiver(netBroadcastReceiver);
            netBroadcastReceiver = null;
        }
        //友盟统计
        MobclickAgent.onPause(this);
    }

    private long mExitTime;


    // 监听user KEY
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here for the double-press exit, and super is not called for it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 双击退出
     */
    private void exit() {
        // Exits on a second back press within 3000 ms of the first. Example: a press at t=10000
        // toasts and records 10000; a press at 11500 (gap 1500) finishes, reports the kill to the
        // analytics agent and ends the process, while one at 15000 (gap 5000) would toast again.
        // mExitTime starts at 0, so the first press always toasts.
        if ((System.currentTimeMillis() - mExitTime) > 3000) {
            Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();

        } else {
            finish();
            MobclickAgent.onKillProcess(MyApplication.mContext);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    /**
     * Bus subscription from onCreate, released in onDestroy.
     */
    private Subscription subscribe;
    /**
     * Holds only the latest request from getUserInfo or TimingTask; each TimingTask call
     * overwrites it.
     */
    private Subscription subscription;
    private MyThread myThread;

    /**
     * Runs one order status request on an io thread and applies it on the main thread; MyThread
     * calls it about once a second. A null body, IOException or JSON syntax error yields null and
     * the result is dropped. Results count only while logged in: an order id of 0 means no order,
     * so the state becomes 0, CLOSEWINDOWS is posted and a visible indicator is closed; any other
     * id marks the order active and refreshes the order fields, indicator and balance.
     */
    public void TimingTask() {

        subscription = Observable.just("")
                .map(new Func1<String, TimeOrderBean>() {
                    @Override
                    public TimeOrderBean call(String s) {
                        try {
                            String result = okHttpUtils.get(Api.BASEURL_TIME_STATUS);
                            if (result == null) {
                                return null;
                            }
                            timeOrderBean = new Gson().fromJson(result, TimeOrderBean.class);
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        } catch (JsonSyntaxException ex) {
                            ex.printStackTrace();
                            return null;
                        }
                        return timeOrderBean;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TimeOrderBean>() {
                    @Override
                    public void call(TimeOrderBean timeOrderBean) {
                        if (timeOrderBean == null) {
                            return;
                        }
                        if (MyApplication.sIsLogin) {
                            if (timeOrderBean != null && timeOrderBean.getData() != null) {
                                if (timeOrderBean.getData().getOrderId() == 0) {
                                    Constant.sUserOrderState = 0;
                                    RxBus2.getInstance().post(new FirstEvent("CLOSEWINDOWS"));
                                    if (mWindows != null && mWindows.isShown()) {
                                        closeWindows();
                                        if (orderpopup != null && orderpopup.isShowing()) {
                                            mUnConnection.setVisibility(View.GONE);
                                            orderpopup.dismiss();
                                        }
                                        mWindows.setVisibility(View.GONE);
                                    }

                                } else {
                                    Constant.sUserOrderState = 1;
                                    // Concatenating with "" never yields null, so this and the
                                    // similar checks below always pass and their assignments
                                    // always run.
                                    if (("" + timeOrderBean.getData().getStartTime()) != null) {
                                        Constant.sPopupWindowOrderTime = "" + timeOrderBean.getData().getStartTime();
                                    }
                                    RxBus2.getInstance().post(new FirstEvent("OPENWINDOWS"));

                                    if (mWindows != null && !mWindows.isShown()) {
                                        showWindows();
                                        mWindows.setVisibility(View.VISIBLE);
                                    }
                                    if (("" + timeOrderBean.getData().getOrderId()) != null) {
                                        Constant.sPopupWindowOrderId = "" + timeOrderBean.getData().getOrderId();
                                    }
                                    timeOrderBean.getData().getOrderComputer();
                                    if (("" + timeOrderBean.getData().getTotalAmount()) != null) {
                                        Constant.sPopupWindowOrderPrice = "" + timeOrderBean.getData().getTotalAmount();
                                    }
                                    if (("" + timeOrderBean.getData().getUseTime()) != null) {
                                        Constant.sPopupWindowOrderUserTime = "" + timeOrderBean.getData().getUseTime();
                                    }
                                    if (("" + timeOrderBean.getData().getBalance()) != null) {
                                        // The balance is shown in whole units, e.g. 37.6 becomes
                                        // "37".
                                        mTvPrice.setText("" + (int) timeOrderBean.getData().getBalance());
                                        Constant.sBalance = "" + (int) timeOrderBean.getData().getBalance();
                                    }
                                    // Warns once when the last charge time lies within the past
                                    // 60000 ms. Example: a charge 30000 ms ago gives 30000 < 60000
                                    // and, while Tips is true, shows the toast and clears Tips.
                                    if (timeOrderBean.getData().getTheLastChargeTime() != null) {
                                        String time = null;
                                        try {
                                            time = TimerUtils.dateToStamp(timeOrderBean.getData().getTheLastChargeTime());
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                        if (System.currentTimeMillis() - Long.parseLong(time) < 60 * 1000) {
                                            if (Tips) {
                                                Tips = false;
                                                Utils.ToastUtils("余额不足,请及时充值!", false);
                                            }
                                        }

                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Polling loop started from onCreate or startOrder. TimingTask returns at once and its request
     * runs on an io thread, so a new request starts about every second whether or not the previous
     * one has finished.
     */
    public class MyThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (isLooper) {
                TimingTask();
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();

                }
            }
        }
    }


    /**
     * One-shot order status fetch used after login. Unlike TimingTask it also records the product
     * id, customer id, host address and ports, which the reconnect button needs. Status 1 fills
     * the order fields and shows the indicator, while any other status or a non-zero code hides
     * it; an IOException is only logged.
     */
    private void getOrderState() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = okHttpUtils.get(Api.BASEURL_TIME_STATUS);
                    timeOrderBean = new Gson().fromJson(result, TimeOrderBean.class);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (timeOrderBean.getCode() == 0) {
                                if (timeOrderBean.getData() != null) {
                                    timeOrderBean.getData().getBalance();
                                    MyApplication.sOrderID = timeOrderBean.getData().getOrderId();
                                    Constant.productID = timeOrderBean.getData().getProductId();
                                    Constant.sUserOrderState = timeOrderBean.getData().getOrderStatus();
                                    Constant.sUserID = timeOrderBean.getData().getCustomerId() + "";
                                    if (timeOrderBean.getData().getOrderStatus() == 1) {
                                        mWindows.setVisibility(View.VISIBLE);
                                        Constant.sPopupWindowOrderPrice = timeOrderBean.getData().getTotalAmount() + "";
                                        Constant.sAddressHost = timeOrderBean.getData().getOrderComputer().getOip();
                                        Constant.tcpPorts = timeOrderBean.getData().getOrderComputer().getTcpPorts();
                                        Constant.udpPorts = timeOrderBean.getData().getOrderComputer().getUdpPorts();
                                        Constant.sPopupWindowOrderUserTime = timeOrderBean.getData().getUseTime() + "";
                                        Constant.sPopupWindowOrderId = "" + timeOrderBean.getData().getOrderId();
                                        Constant.sPopupWindowOrderTime = timeOrderBean.getData().getStartTime() + "";
                                        Constant.sBalance = (int) timeOrderBean.getData().getBalance() + "";
                                        isLooper = true;
                                        showWindows();
                                    } else {
                                        mWindows.setVisibility(View.GONE);
                                        closeWindows();
                                    }
                                }
                            } else {
                                mWindows.setVisibility(View.GONE);
                                closeWindows();
                            }
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
