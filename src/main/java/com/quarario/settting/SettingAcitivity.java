/*
 * Runs the settings screen: it shows the user's name, balance and avatar and an optional "windows"
 * row, and it handles the about popup, the version check with APK download and install, and
 * logout. onCreate subscribes to RxBus2 events, sets the window flags and the progress dialog, and
 * then builds the views. The update path goes checkUpdate (background thread), then
 * setUpdatePopupWindow (UI thread), then the confirm button, requestPermissions, downloadApk and
 * install. Fields such as updateMsg, isUpdate and apkFileUrl are written by the background thread
 * and read later by the popup and the download. Logout calls the server and then clears the
 * global, preference and analytics user state.
 */
package com.quarario.settting;

import android.Manifest.permission;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.quarario.HomeAcitivity;
import com.quarario.Myapplication.Constant;
import com.quarario.Myapplication.MyApplication;
import com.quarario.OKHTTP.okHttpUtils;
import com.quarario.R;
import com.quarario.RxBus.FirstEvent;
import com.quarario.RxBus.RxBus2;
import com.quarario.activity.PayActivity;
import com.quarario.activity.PersonalInforActivity;
import com.quarario.api.Api;
import com.quarario.bean.updateBean;
import com.quarario.utils.LoadingProgressDialog;
import com.quarario.utils.SPUtils;
import com.quarario.utils.ScreenBrightnessUtils;
import com.quarario.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.makeramen.roundedimageview.RoundedImageView;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.http.RequestParams;
import org.xutils.x;

import rx.Subscription;
import rx.functions.Action1;

/**
 *设置 检测版本更新 更新版本
 */
public class SettingAcitivity extends Activity implements View.OnClickListener {
    /**
     * Footer bar holding both back buttons; it is raised above the update popup after that popup
     * is shown.
     */
    private LinearLayout mFootView;
    private LinearLayout mSetting;
    private TextView mTvNickName;
    private TextView mTvPrice;
    /**
     * Row shown only when Constant.sUserOrderState is 1 and toggled later by OPENWINDOWS and
     * CLOSEWINDOWS events; its click sends the user back home.
     */
    private RelativeLayout mWindows;
    private TextView mTvWindows;
    private RelativeLayout mRelativeLayout;
    private RoundedImageView roundedImageView;
    private LinearLayout mRoot;
    private TextView mTvAboutUs;
    private TextView mTvUpdate;
    private TextView mTvExitLogin;
    /**
     * About popup, created on the first setAboutPopupWindow call and reused afterwards.
     */
    private PopupWindow popup;
    private RelativeLayout popu_root;
    private ImageView mImageAboutUs;
    private updateBean updateJson;
    /**
     * Download address stored by checkUpdate whenever the server returns data, and read by
     * downloadApk after the user confirms.
     */
    private String apkFileUrl;
    /**
     * True when the server version equals the local version name; a false value lets the confirm
     * button start the download.
     */
    private boolean isUpdate;
    /**
     * Popup message written on the background thread and read inside the runOnUiThread runnable
     * that follows it.
     */
    private String updateMsg;
    /**
     * Update popup; the buttons and the card root reset it to null when they close it, so the next
     * check builds a fresh one.
     */
    private PopupWindow updatePopup;
    private FrameLayout mDialogYes;
    private FrameLayout mDialogNo;
    private CardView dialogRoot;
    private String logoutResult;
    /**
     * Event-bus subscription; it is released on BACKHOME or in onDestroy so the anonymous
     * subscriber stops referencing this activity.
     */
    private Subscription subscribe;
    /**
     * Built in onCreate by initProgressDialog; the download callbacks use it without a null check,
     * so it must exist before downloadApk runs.
     */
    private ProgressDialog progressDialog;
    /**
     * Rebuilt by showLoadingDialog whenever none is showing, and set to null by closeLoadingDialog
     * after dismissing.
     */
    private LoadingProgressDialog mLoadingDialog;
    private TextView mTvVersion;
    private TextView mTvContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subscription is made before setContentView, so an event can arrive while mWindows is
        // still null; openWindows and closeWindows therefore check for null.
        subscribe = RxBus2.getInstance().toObserverable(FirstEvent.class).subscribe(new Action1<FirstEvent>() {
            @Override
            public void call(FirstEvent firstEvent) {
                // Unsubscribing before finish stops later events from reaching this closing
                // activity, and the isFinishing check makes a repeated BACKHOME harmless.
                if (firstEvent.getOutState().equals("BACKHOME")) {
                    if (!isFinishing()) {
                        if (subscribe != null) {
                            subscribe.unsubscribe();
                        }
                        finish();
                    }
                }
                if ("CLOSEWINDOWS".equals(firstEvent.getOutState())) {
                    closeWindows();
                }
                if ("OPENWINDOWS".equals(firstEvent.getOutState())) {
                    openWindows();
                }
            }
        });
        //保证屏幕亮度不会过低
        int screenBrightness = ScreenBrightnessUtils.getScreenBrightness(SettingAcitivity.this);
        // Raises the brightness to a floor of 170: a reading of 120 becomes 170, while 200 is left
        // as it is.
        if (screenBrightness < 170) {
            ScreenBrightnessUtils.setBrightness(SettingAcitivity.this, 170);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // Created before any view so that the download callbacks always find a dialog.
        initProgressDialog();
        // Window features must be requested before setContentView; Android throws if content has
        // already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.update_activity);
        // initUI needs the inflated layout, and initData needs the roundedImageView that initUI
        // finds, so these three calls must stay in this order.
        initUI();
        initData();
    }

    /**
     * isShown is also false while an ancestor is hidden, so the row is set visible in that case as
     * well.
     */
    private void openWindows() {
        if (mWindows != null && !(mWindows.isShown())) {
            mWindows.setVisibility(View.VISIBLE);
        }
    }

    private void closeWindows() {
        if (mWindows != null && mWindows.isShown()) {
            mWindows.setVisibility(View.GONE);
        }
    }

    private void showLoadingDialog() {
        // A dialog that is not showing is never reused; a new one is inflated. A dialog that is
        // already showing is simply shown again.
        if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
            View progressView = LayoutInflater.from(SettingAcitivity.this).inflate(R.layout.loading_progress_dialog, null);
            mLoadingDialog = new LoadingProgressDialog(SettingAcitivity.this, true, progressView);
            mLoadingDialog.setCanceledOnTouchOutside(false);
        }
        mLoadingDialog.show();
    }

    private void closeLoadingDialog() {
        // Dismisses and clears the field only when the dialog is showing; any exception from
        // dismiss is ignored.
        if (mLoadingDialog != null) {
            try {
                if (mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }
            } catch (Exception e) {
            }
        }
    }

    private void initData() {
        // Loads the avatar from Constant.sHeadImageUrl, cropped to a circle, and uses the same
        // drawable as placeholder and on error.
        Glide.with(this)
                .load(Constant.sHeadImageUrl)
                .error(R.drawable.image)
                .placeholder(R.drawable.image)
                .bitmapTransform(new CropCircleTransformation(this))
                .into(roundedImageView);
    }


    private void initUI() {
        // Header views are looked up inside mRelativeLayout, and mRoot later serves as the anchor
        // for both popups.
        mTvAboutUs = (TextView) findViewById(R.id.about_us);
        mTvUpdate = (TextView) findViewById(R.id.update_version);
        mTvExitLogin = (TextView) findViewById(R.id.exit_login);
        mRoot = (LinearLayout) findViewById(R.id.update_root);
        mFootView = (LinearLayout) findViewById(R.id.task_foot);

        mFootView.findViewById(R.id.home_back).setOnClickListener(this);
        mFootView.findViewById(R.id.root_foot_back).setOnClickListener(this);

        mRelativeLayout = (RelativeLayout) findViewById(R.id.setting_head_layout);

        roundedImageView = (RoundedImageView) mRelativeLayout.findViewById(R.id.head_portrait);
        mTvWindows = (TextView) mRelativeLayout.findViewById(R.id.home_pcname_head);
        mTvPrice = (TextView) mRelativeLayout.findViewById(R.id.tv_price);
        mTvNickName = (TextView) mRelativeLayout.findViewById(R.id.tv_name);
        mSetting = (LinearLayout) mRelativeLayout.findViewById(R.id.ll_setting);
        mWindows = (RelativeLayout) mRelativeLayout.findViewById(R.id.windows);

        mTvNickName.setText(Constant.sUserName);
        mTvPrice.setText(Constant.sBalance);

        mTvAboutUs.setOnClickListener(this);
        mTvUpdate.setOnClickListener(this);
        // The label shows the installed version name; checkUpdate sends the same value to the
        // server.
        mTvUpdate.setText("当前版本:" + Utils.getLocalVersionName(this));
        mTvExitLogin.setOnClickListener(this);

        mTvNickName.setOnClickListener(this);
        mSetting.setOnClickListener(this);
        mWindows.setOnClickListener(this);
        mTvPrice.setOnClickListener(this);

        // Only order state 1 shows the windows row, with its text taken from
        // HomeAcitivity.windowDes.
        if (Constant.sUserOrderState == 1) {
            mWindows.setVisibility(View.VISIBLE);
            mTvWindows.setText(HomeAcitivity.windowDes);
        } else {
            mWindows.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id. The footer's two back ids share one branch, and the setting row
        // only shows a toast because this screen is already open.
        switch (v.getId()) {
            case R.id.ll_setting:
                Toast.makeText(this, "当前已是该页面", Toast.LENGTH_SHORT).show();
                break;
            case R.id.tv_name:
                startActivity(new Intent(this, PersonalInforActivity.class));
                break;
            case R.id.tv_price:
                startActivity(new Intent(this, PayActivity.class));
                break;
            case R.id.windows:
                // Posting BACKHOME lets other subscribers return home; this activity also receives
                // it, and its isFinishing guard covers the finish that follows.
                RxBus2.getInstance().post(new FirstEvent("BACKHOME"));
                finish();
                break;
            case R.id.about_us:
                setAboutPopupWindow(SettingAcitivity.this);
                break;
            case R.id.update_version:
                checkUpdate();
                break;
            case R.id.exit_login:
                // The loading dialog is shown first because outLogin closes it in each of its
                // outcomes.
                showLoadingDialog();
                outLogin();
                break;
            case R.id.home_back:
            case R.id.root_foot_back:
                finish();
                break;

        }
    }

    /**
     * The blocking request runs off the main thread, and every outcome shows the result popup
     * through runOnUiThread. isUpdate=true means the confirm button only closes the popup. When
     * the server reports no data, a nonzero code, an empty or non-JSON body or an IOException,
     * isUpdate is forced to true, so no download can be started.
     */
    private void checkUpdate() {
        showLoadingDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sends the local version name and the client type as query parameters;
                    // okHttpUtils.get returns the raw body as a string.
                    String result = okHttpUtils.get(Api.BASEURL_UPDATE_VERSIONMM + "?versionNo=" + Utils.getLocalVersionName(SettingAcitivity.this) + "&clientType=android");

                    // Gson returns null for an empty body, which leads to the failure branch; a
                    // body that is not JSON throws JsonParseException, caught below.
                    updateJson = new Gson().fromJson(result, updateBean.class);
                    if (updateJson != null && updateJson.getCode() == 0) {
                        closeLoadingDialog();
                        if (updateJson.getData() != null) {
                            // Plain string equality: a server "1.2.0" against a local "1.1.9"
                            // gives isUpdate false, and so does any other mismatch, including a
                            // lower server version.
                            if (updateJson.getData().getVersionNo().equals(Utils.getLocalVersionName(SettingAcitivity.this))) {
                                isUpdate = true;
                            } else {
                                isUpdate = false;
                            }
                            // The address is stored even when no update is offered; it is used
                            // only if the confirm button starts a download.
                            apkFileUrl = updateJson.getData().getDownloadUrl();
                            if (!isUpdate) {
                                updateMsg = updateJson.getData().getDescription();
                            } else {
                                updateMsg = "默认版本";
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setUpdatePopupWindow(SettingAcitivity.this, isUpdate, updateMsg);
                                }
                            });
                        } else {
                            // A successful reply without data is shown as already up to date.
                            updateMsg = "当前版本为最新";
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setUpdatePopupWindow(SettingAcitivity.this, true, updateMsg);
                                }
                            });
                        }
                    } else {
                        // Reached for a null parse result or a nonzero code.
                        closeLoadingDialog();
                        updateMsg = "检测版本失败";
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setUpdatePopupWindow(SettingAcitivity.this, true, updateMsg);
                            }
                        });
                    }
                } catch (IOException | JsonParseException e) {
                    closeLoadingDialog();
                    updateMsg = "检测版本失败";
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setUpdatePopupWindow(SettingAcitivity.this, true, updateMsg);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Sets up the xUtils request on the UI thread, so the progress dialog callbacks can touch
     * views.
     */
    private void downloadApk() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RequestParams params = new RequestParams(apkFileUrl);
                // Auto-resume continues a partial file, and disabling auto-rename keeps the fixed
                // save path that install receives.
                params.setAutoResume(true);
                params.setAutoRename(false);
                params.setSaveFilePath("/sdcard/QuaraRio/quarario.apk");
                params.setExecutor(new PriorityExecutor(2, true));
                params.setCancelFast(true);
                // onStarted shows the progress dialog, onLoading updates it, onSuccess hands the
                // file to install, and onFinished dismisses the dialog.
                x.http().get(params, new Callback.ProgressCallback<File>() {
                    @Override
                    public void onCancelled(CancelledException cex) {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(Throwable exception, boolean isOnCallback) {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onFinished() {
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(File result) {
                        install(result);
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isDownloading) {
                        if (isDownloading) {
                            // Percentage computed in long before the cast, so large files do not
                            // overflow: 5,242,880 of 10,485,760 bytes gives 50.
                            progressDialog.setProgress((int) (current * 100 / total));
                        }

                    }

                    @Override
                    public void onStarted() {
                        progressDialog.show();
                    }

                    @Override
                    public void onWaiting() {
                    }
                });
            }
        });

    }

    /**
     * Runs the logout request on a background thread and reads the "code" field from the JSON
     * reply; only code 0 clears the user state.
     */
    private void outLogin() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    logoutResult = okHttpUtils.get(Api.BASEURL_OUT_LOGIN);
                    // A reply that is not JSON, or that lacks "code", throws JSONException; that
                    // path only closes the loading dialog and shows no toast.
                    JSONObject jsonObject = new JSONObject(logoutResult);
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeLoadingDialog();
                                // The global state is reset before the preferences are cleared, so
                                // screens opened after this see a logged-out user.
                                Constant.sUserOrderState = 0;
                                Constant.clearData();
                                MyApplication.clearApp();//清除缓存的用户
                                SPUtils.remove(SettingAcitivity.this, "TOKEN_LOGIN");//清除TOKEN
                                SPUtils.remove(SettingAcitivity.this, "ISLOGIN");//清除是否登录
                                SharedPreferences.Editor user_info = getSharedPreferences("USER_INFO", MODE_PRIVATE).edit();
                                user_info.remove("USERHEAD");
                                user_info.remove("USERNAME");
                                // commit writes synchronously before finish runs.
                                user_info.commit();
                                //友盟用户退出
                                MobclickAgent.onProfileSignOff();
                                Toast.makeText(SettingAcitivity.this, "退出成功", Toast.LENGTH_SHORT).show();
                                // OUTLOGIN tells other subscribed screens that the user has logged
                                // out.
                                RxBus2.getInstance().post(new FirstEvent("OUTLOGIN"));
                                finish();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeLoadingDialog();
                                Toast.makeText(SettingAcitivity.this, "退出失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }


                } catch (IOException e) {
                    e.printStackTrace();
                    closeLoadingDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                    closeLoadingDialog();
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (subscribe != null) {
            subscribe.unsubscribe();
        }
    }

    /**
     * Installs only an APK whose package name and signatures match this app; a rejected file is
     * deleted and a toast is shown.
     */
    private void install(File result) {

        if (!isSignedLikeThisApp(result)) {
            result.delete();
            Toast.makeText(SettingAcitivity.this, "安装包校验失败", Toast.LENGTH_SHORT).show();
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The authority string must match a provider declared in the manifest, or
            // getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(this, "com.quarario.fileprovider",
                    result);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
            startActivity(intent);
        }
    }


    /**
     * Returns true only if the archive parses, has at least one signature, has this app's package
     * name, and its signature array equals the installed one element by element and in order.
     */
    private boolean isSignedLikeThisApp(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // A failed lookup of this app's own package info is treated as a mismatch.
            return Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }


    /**
     * The horizontal style has a default maximum of 100, which matches the percentage that
     * onLoading sets.
     */
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);// 进度条对话框
        progressDialog.setTitle("下载文件");
        progressDialog.setMessage("玩命下载中...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The negative button's listener itself does nothing.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "暂停", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MobclickAgent.onResume and onPause are called in pairs so the analytics sessions line up
        // with screen visibility.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void requestPermissions() {
        //请求sd权限
        RxPermissions rxPermissions = new RxPermissions(this);
        // RxPermissions emits true for a combined request only when both permissions are granted;
        // only then does the download start.
        rxPermissions.request(permission.WRITE_EXTERNAL_STORAGE, permission.READ_EXTERNAL_STORAGE)
                .subscribe(granted -> {
                    if (granted) {
                        downloadApk();
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SettingAcitivity.this, "权限获取失败,请打开权限后重试", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });
                    }
                });
    }


    /**
     * A new content view is inflated on every call. The dismiss paths below also set updatePopup
     * to null; a popup closed otherwise (the back key) is given the newly inflated view.
     */
    private void setUpdatePopupWindow(final Activity context, final boolean isUpdate, final String updateMsg) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.dialog_item, null);
        mDialogYes = (FrameLayout) view.findViewById(R.id.fl_dialog_yes);
        mTvVersion = (TextView) view.findViewById(R.id.tv_dialog_title);
        mTvVersion.setText("当前版本:" + Utils.getLocalVersionName(SettingAcitivity.this));
        mTvContext = (TextView) view.findViewById(R.id.tv_dialog_content);
        mTvContext.setText("" + updateMsg);
        mDialogNo = (FrameLayout) view.findViewById(R.id.fl_dialog_no);
        dialogRoot = (CardView) view.findViewById(R.id.dialog_root);


        // An existing popup gets the newly inflated view, so the buttons bound above are the ones
        // that are visible.
        if (updatePopup == null) {
            updatePopup = new PopupWindow(view,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            updatePopup.setContentView(view);
        }
        //取消按钮
        mDialogNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePopup.dismiss();
                updatePopup = null;
            }
        });

        //确定按钮执行的任务
        mDialogYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm starts the permission request and download only when an update was
                // offered; in every case it closes the popup.
                if (!isUpdate) {
                    //检验权限执行下载任务
                    requestPermissions();
                }
                updatePopup.dismiss();
                updatePopup = null;
            }
        });

        updatePopup.setFocusable(true);
        updatePopup.setTouchable(true);
        updatePopup.setAnimationStyle(R.style.showPopupAnimation);

        //设置点击弹框外部,关闭弹框;
        dialogRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updatePopup.dismiss();
                updatePopup = null;
            }
        });
        // Centered over mRoot; after that the footer is raised in the activity layout.
        updatePopup.showAtLocation(mRoot, Gravity.CENTER, 0, 0);
        mFootView.bringToFront();
    }


    /**
     * Creates a full-screen popup on the first call, loads a remote image into it with a fallback
     * drawable, and shows it centered over mRoot.
     */
    private void setAboutPopupWindow(Activity context) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.popuwindow_about_us, null);
        if (popup == null) {
            popup = new PopupWindow(view,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        popu_root = (RelativeLayout) view.findViewById(R.id.order_popu_about);
        mImageAboutUs = (ImageView) view.findViewById(R.id.about_us_img);
        Glide.with(this)
                .load("http://oss.vendor.example/website/pic/qq_qrcode.png")
                .error(R.drawable.qq_qrcode_error)
                .placeholder(R.drawable.qq_qrcode_error)
                .into(mImageAboutUs);
        popup.setFocusable(true);
        popup.setTouchable(true);
        popup.setAnimationStyle(R.style.showPopupAnimation);

        //设置点击弹框外部,关闭弹框;
        popu_root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses only when the popup exists and is showing, so repeated taps do nothing
                // extra.
                if (popup != null && popup.isShowing()) {
                    popup.dismiss();
                }
            }
        });
        popup.showAtLocation(mRoot, Gravity.CENTER, 0, 0);
    }

}
