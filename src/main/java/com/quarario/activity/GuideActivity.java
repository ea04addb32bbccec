/*
 * Launch screen that asks an update server whether a newer build exists, then either moves on to
 * HomeAcitivity or offers to download and install a new APK. initData starts checkUpdate on a
 * worker thread. Its answer opens setUpdatePopupWindow, whose confirm button leads through
 * requestPermissions and downloadApk to the signature check in isSignedLikeThisApp and finally to
 * install. Failures along the download path post a toast and a delayed process exit through
 * MyHandler. While the screen is resumed, two receivers watch Bluetooth bonding and adapter state,
 * and turning the adapter on rescans input devices for game controllers, writing shared flags in
 * Constant.
 */
package com.quarario.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.quarario.HomeAcitivity;
import com.quarario.Myapplication.Constant;
import com.quarario.OKHTTP.okHttpUtils;
import com.quarario.R;
import com.quarario.api.Api;
import com.quarario.bean.updateBean;
import com.quarario.ui.RoundProgress;
import com.quarario.utils.LoadingProgressDialog;
import com.quarario.utils.Utils;
import com.google.gson.Gson;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class GuideActivity extends BaseActivity {

    private LoadingProgressDialog mLoadingDialog;
    private FrameLayout mDialogYes, mDialogNo;
    private PopupWindow updatePopup;
    private TextView mTvContext;
    private updateBean updateJson;
    private View rootView;
    /**
     * Written by the worker thread in checkUpdate before the popup is built, then read by the
     * confirm button to choose between downloading and opening HomeAcitivity.
     */
    private boolean isUpdate;
    private RoundProgress roundProgress;
    private MyHandler myHandler;
    private String updateMsg;
    /**
     * Taken from the server answer in checkUpdate and read only by downloadApk as the request URL.
     */
    private String apkFileUrl;
    /**
     * Acts only on bond-state broadcasts and only logs them. Every other action delivered through
     * the shared filter returns at once.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.e("TAG", "device 222name: " + device.getName());
                    // A missing extra reads as 0 and falls through to default.
                    switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0)) {
                        case BluetoothDevice.BOND_NONE:
                            Log.e("TAG", "BOND_NONE 删除配对");
                            return;
                        case BluetoothDevice.BOND_BONDING:
                            Log.e("TAG", "BOND_BONDING 正在配对");
                            return;
                        case BluetoothDevice.BOND_BONDED:
                            Log.e("TAG", "BOND_BONDED 配对成功");
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    };
    private BroadcastReceiver mReceiverq = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                // Only the settled states STATE_OFF and STATE_ON write Constant.bluetoothStatus.
                // The transitional states just log, so the shared value keeps its last settled
                // state.
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                        case BluetoothAdapter.STATE_OFF:
                            Constant.bluetoothStatus = "off";
                            Log.e("TAG", "STATE_OFF");
                            return;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.e("TAG", "TURNING_ON");
                            return;
                        case BluetoothAdapter.STATE_ON:
                            Constant.bluetoothStatus = "on";
                            Log.e("TAG", "STATE_ON");
                            // The returned list is not kept here. What matters is that the rescan
                            // can set Constant.hasHandleInput once a controller paired over
                            // Bluetooth becomes visible.
                            getGameControllerIds();
                            return;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.e("TAG", "STATE_TURNING_OFF");
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.guide_activity;
    }

    @Override
    public void initUI() {
        // The handler must exist before any permission or download callback posts to it. Those
        // posts only happen after the update popup, which comes later than initUI.
        myHandler = new MyHandler(this);
        rootView = findViewById(R.id.view_root);
        roundProgress = (RoundProgress) findViewById(R.id.p_progresss);
    }

    private void requestPermissions() {
        // RxPermissions emits one combined result for both permissions, and it is true only when
        // every listed permission is granted.
        new RxPermissions(this).request(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        ).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean granted) throws Exception {
                if (granted) {
                    downloadApk();
                } else {
                    // Message 3 shows the denial toast at once, and message 1 finishes the
                    // activity and exits the process three seconds later, leaving the toast time
                    // to appear.
                    myHandler.sendEmptyMessage(3);
                    myHandler.sendEmptyMessageDelayed(1, 3000);
                }
            }
        });
    }

    @Override
    public void initData() {
        checkUpdate();
    }

    public ArrayList<Integer> getGameControllerIds() {
        ArrayList<Integer> gameControllerDeviceIds = new ArrayList<>();
        for (int deviceId : InputDevice.getDeviceIds()) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            int sources = dev.getSources();
            // Masking and comparing with the whole constant requires every bit of that source
            // class. A device counts if it reports the full gamepad or joystick source, and one
            // match sets the shared flag, which this method never resets to false.
            if (((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
                    || ((sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)) {
                Constant.hasHandleInput = true;
                // Keeps each device id at most once in the returned list.
                if (!gameControllerDeviceIds.contains(deviceId)) {
                    gameControllerDeviceIds.add(deviceId);
                }
            }
        }
        return gameControllerDeviceIds;
    }

    @Override
    public void release() {
        finish();
    }

    private void showLoadingDialog() {
        // A dialog that is already showing is shown again as it is. Otherwise a new dialog is
        // inflated and replaces any dismissed instance.
        if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
            View v = LayoutInflater.from(this).inflate(R.layout.loading_progress_dialog, null);
            mLoadingDialog = new LoadingProgressDialog(this, true, v);
            mLoadingDialog.setCanceledOnTouchOutside(false);
        }
        mLoadingDialog.show();
    }

    private void closeLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            try {
                mLoadingDialog.dismiss();
                // Clearing the reference makes the next showLoadingDialog build a fresh dialog. If
                // dismiss throws, the exception is dropped and the old reference stays.
                mLoadingDialog = null;
            } catch (Exception e) {
            }
        }
    }
    private void checkUpdate() {
        showLoadingDialog();
        // The blocking HTTP call runs off the main thread. Results go into the activity fields so
        // the UI-thread popup can read them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String resultJson = null;
                try {
                    // With a local version name of 1.2.0, the request carries versionNo=1.2.0 and
                    // clientType=android as query parameters.
                    resultJson = okHttpUtils.get(Api.BASEURL_UPDATE_VERSIONMM + "?versionNo=" + Utils.getLocalVersionName(GuideActivity.this) + "&clientType=android");
                    Gson gson = new Gson();
                     updateJson = gson.fromJson(resultJson, updateBean.class);
                    // Only code 0 with non-null data leads to the popup. Any other code, null data,
                    // an IOException or an answer that cannot be read goes straight to HomeAcitivity.
                    if (updateJson.getCode() == 0) {
                        closeLoadingDialog();
                        if (updateJson.getData() != null) {
                            // isUpdate is true when the server's version equals the installed one.
                            // In that case the popup shows a fixed text and its confirm button
                            // opens HomeAcitivity instead of downloading.
                            isUpdate = updateJson.getData().getVersionNo().equals(Utils.getLocalVersionName(GuideActivity.this));
                            apkFileUrl = updateJson.getData().getDownloadUrl();
                            // Example: server 1.3.0 against local 1.2.0 gives isUpdate false, so
                            // the server description is shown and confirm downloads. Server 1.2.0
                            // against local 1.2.0 shows the fixed text instead.
                            if (!isUpdate) {
                                updateMsg = updateJson.getData().getDescription();
                            } else {
                                updateMsg = "默认版本升级";
                            }
                            // The popup is a view and has to be built and shown on the UI thread,
                            // so it is posted there.
                            GuideActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    setUpdatePopupWindow(GuideActivity.this, isUpdate, updateMsg);
                                }
                            });
                        } else {
                            GuideActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeLoadingDialog();
                                    startActivity(new Intent(GuideActivity.this, HomeAcitivity.class));
                                    finish();
                                }
                            });

                        }
                    } else {
                        closeLoadingDialog();
                        startActivity(new Intent(GuideActivity.this, HomeAcitivity.class));
                        finish();

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    closeLoadingDialog();
                    startActivity(new Intent(GuideActivity.this, HomeAcitivity.class));
                    finish();
                }
            }
        }).start();
    }
    /**
     * Builds the update prompt. Confirm starts the download when isUpdate is false and opens
     * HomeAcitivity otherwise; cancel closes this activity.
     */
    private void setUpdatePopupWindow(Activity context, boolean isUpdate, String message) {
        CardView dialogView = (CardView) LayoutInflater.from(context).inflate(
                R.layout.dialog_item, null);

        mDialogYes = dialogView.findViewById(R.id.fl_dialog_yes);
        mTvContext = dialogView.findViewById(R.id.tv_dialog_content);
        mTvContext.setText(message + "");
        mDialogNo = dialogView.findViewById(R.id.fl_dialog_no);
        // The PopupWindow is created only on the first call and reused after that. The text and
        // listeners below are set on the view inflated in this call.
        if (updatePopup == null) {
            updatePopup = new PopupWindow(dialogView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        mDialogNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updatePopup.dismiss();
                finish();
            }
        });
        mDialogYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the isUpdate parameter captured by the listener, not the field, though
                // checkUpdate passes the same value.
                if (!isUpdate){
                    requestPermissions();
                } else {
                    startActivity(new Intent(GuideActivity.this, HomeAcitivity.class));
                    finish();
                }
                // Runs after either branch, so the popup closes whether a download starts or
                // HomeAcitivity opens.
                updatePopup.dismiss();
            }
        });
        // Not focusable and not touchable outside, so taps outside the card do not close it and
        // the user has to pick one of the two buttons.
        updatePopup.setFocusable(false);
        updatePopup.setOutsideTouchable(false);
        updatePopup.setAnimationStyle(R.style.showPopupAnimation);
        // Anchored at the centre of the root view found in initUI, which must already be attached
        // to the window.
        updatePopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);

    }

    @Override
    public void closeWindows() {

    }

    @Override
    public void openWindows() {

    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // One filter with four actions is handed to both receivers. Each receiver reacts only to
        // its own action and returns on the rest.
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, intentFilter);
        registerReceiver(mReceiverq, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Registration in onResume and removal here stay paired, so each receiver is registered
        // exactly while the activity is resumed.
        unregisterReceiver(mReceiver);
        unregisterReceiver(mReceiverq);
    }

    private void downloadApk() {
        // The request is set up on the UI thread, and its progress and result callbacks update
        // roundProgress and start activities.
        runOnUiThread(new Runnable() {
            public void run() {

                RequestParams params = new RequestParams(apkFileUrl);

                // Auto-resume lets an interrupted download continue from the partly written file.
                // With auto-rename off, the file keeps the fixed path below, which install later
                // reads.
                params.setAutoResume(true);
                params.setAutoRename(false);
                params.setSaveFilePath("/sdcard/QuaraRio/quarario.apk");
                // A dedicated two-thread executor for this download instead of the library
                // default.
                params.setExecutor(new PriorityExecutor(2, true)); //自定义线程池
                params.setCancelFast(true);
                x.http().get(params , new Callback.ProgressCallback<File>() {

                    @Override
                    public void onWaiting() {
                    }

                    @Override
                    public void onStarted() {
                        roundProgress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isDownloading) {
                        if (isDownloading) {
                            // Percent is computed in long before the cast. Example: total
                            // 4,000,000 and current 1,000,000 gives 100,000,000 / 4,000,000 = 25.
                            roundProgress.setProgress((int) (current * 100 / total));
                        }
                    }


                    @Override
                    public void onSuccess(File result) {
                        //在这里进行安装操作
                        if (isSignedLikeThisApp(result)) {
                            install(result);
                            // The system installer has already been started, so this screen is
                            // closed.
                            finish();
                        } else {
                            roundProgress.setVisibility(View.GONE);
                            myHandler.sendEmptyMessage(2);
                            myHandler.sendEmptyMessageDelayed(1, 3000);
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {

                        roundProgress.setVisibility(View.GONE);
                        myHandler.sendEmptyMessage(2);
                        myHandler.sendEmptyMessageDelayed(1, 3000);
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {
                        roundProgress.setVisibility(View.GONE);
                        // Cancellation uses message 4 for its own toast, followed by the same
                        // delayed exit as errors.
                        myHandler.sendEmptyMessage(4);
                        myHandler.sendEmptyMessageDelayed(1, 3000);
                    }

                    @Override
                    public void onFinished() {
                        // Runs after success, error or cancel alike, so the progress ring is
                        // always hidden at the end.
                        roundProgress.setVisibility(View.GONE);

                    }
                });
            }
        });

    }
    /**
     * Returns true only when the archive parses, has at least one signature, names this app's
     * package, and its signature set equals that of the installed app. Any missing piece returns
     * false.
     */
    private boolean isSignedLikeThisApp(File file) {
        if (file == null) {
            return false;
        }
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (own.signatures == null || own.signatures.length == 0) {
                return false;
            }
            // Comparing as sets ignores order and repeats. Two signers in either order match, but
            // one signer against two does not.
            return new HashSet<Signature>(Arrays.asList(own.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    private void install(File file) {
        // From Android N, a file URI passed to another app is rejected, so a content URI from
        // FileProvider is used with a read grant for the installer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);//"android.intent.action.VIEW"
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Needed so the installer can start in its own task, separate from this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The authority string has to match a FileProvider declared for this app, or
            // getUriForFile throws.
            Uri apkUri = FileProvider.getUriForFile(
                    this, "com.quarario.fileprovider", file);
            intent.setDataAndType(apkUri,"application/vnd.android.package-archive");
            startActivity(intent);
        } else {
            Intent intent =new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
            startActivity(intent);
        }
    }
    /**
     * A static nested class holds no implicit reference to the activity, and the soft reference
     * lets a pending delayed message run without keeping the activity strongly reachable.
     */
    private static class MyHandler extends Handler {

        private final SoftReference<Activity> mActivity;

        private MyHandler(Activity activity) {
            mActivity = new SoftReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity activity = mActivity.get();
            // If the reference has been cleared, the message is ignored. A queued exit then does
            // nothing.
            if (activity != null) {
                switch (msg.what) {
                    // Message 1 is always sent with a three-second delay after one of the toast
                    // messages. It finishes the activity and then ends the whole process with
                    // System.exit.
                    case 1:
                        activity.finish();
                        System.exit(0);
                        break;
                    case 2:
                        Toast.makeText(activity,"应用下载失败",Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        Toast.makeText(activity,"获取权限失败,即将退出应用",Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                        Toast.makeText(activity,"应用下载取消",Toast.LENGTH_SHORT).show();
                        break;

                }
            }
            super.handleMessage(msg);
        }
    }
}
