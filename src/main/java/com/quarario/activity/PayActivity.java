/*
 * Shows the user's account and recharge screen: a profile header filled from the static fields of
 * Constant, three tabs (WeChat, Ali and pay records) and a grid of amount tiles. initUI finds the
 * views and initData uses them, so initUI must have run first. Tapping the record tab fetches page
 * 1 of the recharge records on a worker thread and builds the RechargeAdapter on the UI thread.
 * After that, pull-to-refresh and load-more go through getData. The record tab, refresh and
 * load-more share count, rechargeListBean and the adapter, and failures reach the UI thread as
 * message 111 on MyHandler.
 */
package com.quarario.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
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
import com.quarario.adapter.RechargeAdapter;
import com.quarario.adapter.SpacesItemDecoration;
import com.quarario.api.Api;
import com.quarario.bean.ListData;
import com.quarario.bean.rechargeListBean;
import com.quarario.settting.SettingAcitivity;
import com.quarario.utils.DisplayUtils;
import com.quarario.utils.LoadingProgressDialog;
import com.quarario.utils.ToastUtil;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * Acts as its own click listener, so every clickable view routes into the single onClick switch,
 * keyed by view id.
 */
public class PayActivity extends BaseActivity implements View.OnClickListener {
    private TextView mTvPayRecord,mTvWeChatPay, mTvAliPay, mTvWindows, mTvBalance, mTvAccountID, mTvNiceName;
    private TextView mBalance, mBtnBack;
    /**
     * mPayItem is the panel shared by the WeChat and Ali tabs; mPayItem3 is the record panel.
     */
    private LinearLayout mPayItem, mPayItem3, mPayMoney10, mPayMoney20, mPayMoney30, mPayMoney50, mPayMoney100, mPayMoneyOther;
    private LinearLayout mBackView, mSetting;
    private RelativeLayout mWindows;
    private RoundedImageView roundedImageView;
    private RecyclerView mRecyclerView;
    private RefreshLayout mRefreshLayout;
    /**
     * Created in initData; fetch threads post failure messages to it so the views are touched only
     * on its looper's thread.
     */
    private MyHandler myHandler;
    /**
     * Null after a successful dismiss, so each showLoadingDialog builds a fresh dialog unless one
     * is still showing.
     */
    private LoadingProgressDialog mLoadingDialog;

    /**
     * Page 1 rows from the record tab; getData keeps its pages in list1 instead.
     */
    private List<ListData> list;
    /**
     * Overwritten by every fetch thread with the last parsed answer. The class literal
     * rechargeListBean.class still names the type, not this field.
     */
    private rechargeListBean rechargeListBean;
    /**
     * Stays null until the first successful record-tab fetch; the failure handler and getData both
     * depend on whether it exists.
     */
    private RechargeAdapter mRechargeAdapter;
    private List<ListData> list1;
    /**
     * Page number for the next recharge-list request, starting at 1. It is raised only when the
     * server reports another page. The record tab, refresh and load-more all share it; the record
     * tab and refresh set it back to 1, as they load the records again from page 1. Example:
     * with count 3 the query is "?pageNum=3&pageSize=10".
     */
    private int count = 1;

    @Override
    public int getLayoutId() {
        return R.layout.pay_activity;
    }


    /**
     * Starts on the WeChat tab: all tabs are reset, then its panel is animated in and its label
     * highlighted.
     */
    @Override
    public void initData() {
        setBtn();
        setAnimation(mPayItem);
        mTvWeChatPay.setTextColor(getResources().getColor(R.color.home_shape));
        mPayItem.setVisibility(View.VISIBLE);

        myHandler = new MyHandler(this);

        // Pull-to-refresh replaces the rows with page 1 through getData(1).
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // The refresh runs until its answer is handled, so no load-more overlaps it.
                getData(1);
            }
        });

        // Load-more appends the page at count through getData(2).
        mRefreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {

                // The load-more runs until its answer is handled, so no refresh overlaps it.
                getData(2);

            }
        });
    }

    @Override
    public void initUI() {
        mTvPayRecord = (TextView) findViewById(R.id.pay_record);
        mTvWeChatPay = (TextView) findViewById(R.id.pay_wechat);
        mTvAliPay = (TextView) findViewById(R.id.pay_ali);
        mPayItem = (LinearLayout) findViewById(R.id.pay_ali_wechat);
        mPayItem3 = (LinearLayout) findViewById(R.id.pay_item_3);
        mPayMoney10 = (LinearLayout) findViewById(R.id.pay_longzhu_10);
        mPayMoney20 = (LinearLayout) findViewById(R.id.pay_longzhu_20);
        mPayMoney30 = (LinearLayout) findViewById(R.id.pay_longzhu_30);
        mPayMoney50 = (LinearLayout) findViewById(R.id.pay_longzhu_50);
        mPayMoney100 = (LinearLayout) findViewById(R.id.pay_longzhu_100);
        mPayMoneyOther = (LinearLayout) findViewById(R.id.pay_longzhu_other);

        mWindows = (RelativeLayout) findViewById(R.id.windows);
        mTvWindows = (TextView) findViewById(R.id.home_pcname_head);
        // The window bar is shown only when sUserOrderState is 1, with its text taken from
        // HomeAcitivity.windowDes.
        if (Constant.sUserOrderState == 1) {
            mWindows.setVisibility(View.VISIBLE);
            mTvWindows.setText(HomeAcitivity.windowDes);
        } else {
            mWindows.setVisibility(View.GONE);
        }

        roundedImageView = (RoundedImageView) findViewById(R.id.head_imageview);
        mTvAccountID = (TextView) findViewById(R.id.pay_account_id);
        mTvBalance = (TextView) findViewById(R.id.pay_balance_left);
        mBackView = (LinearLayout) findViewById(R.id.pay_back_view);
        mTvNiceName = (TextView) findViewById(R.id.tv_name);
        mSetting = (LinearLayout) findViewById(R.id.ll_setting);
        mBalance = (TextView) findViewById(R.id.tv_price);
        mBtnBack = (TextView) findViewById(R.id.home_back);

        // The same balance string appears twice: bare in the header and with a label in the
        // account panel.
        mBalance.setText(Constant.sBalance);
        mTvBalance.setText("账户余额: " + Constant.sBalance);
        mTvNiceName.setText(Constant.sUserName);
        mTvAccountID.setText("账户ID：" + Constant.sUserID);

        mTvPayRecord.setOnClickListener(this);
        mTvWeChatPay.setOnClickListener(this);
        mTvAliPay.setOnClickListener(this);
        mPayItem3.setOnClickListener(this);
        mTvNiceName.setOnClickListener(this);
        mTvBalance.setOnClickListener(this);
        mBalance.setOnClickListener(this);
        mSetting.setOnClickListener(this);
        mBtnBack.setOnClickListener(this);
        mBackView.setOnClickListener(this);
        mPayItem.setOnClickListener(this);
        mWindows.setOnClickListener(this);
        mPayMoney10.setOnClickListener(this);
        mPayMoney20.setOnClickListener(this);
        mPayMoney30.setOnClickListener(this);
        mPayMoney50.setOnClickListener(this);
        mPayMoney100.setOnClickListener(this);
        mPayMoneyOther.setOnClickListener(this);

        // An empty head image URL is replaced with the test image and written back to Constant, so
        // later screens reading it see the replacement too.
        if (Constant.sHeadImageUrl.isEmpty()) {
            Constant.sHeadImageUrl = MyApplication.sTestHeadImage;
        }

        // Loads the avatar cropped to a circle, showing the fallback drawable while loading and on
        // error.
        Glide.with(this).load(Constant.sHeadImageUrl)
                .error(R.drawable.image)
                .placeholder(R.drawable.image)
                .bitmapTransform(new CropCircleTransformation(this))
                .into(roundedImageView);

        mRecyclerView = (RecyclerView) findViewById(R.id.rv);
        mRefreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        // Lets load-more start even when the rows do not fill the screen, so a short first page
        // can still be followed by the next one.
        mRefreshLayout.setEnableLoadmoreWhenContentNotFull(true);
    }
    @Override
    public void release() {
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void closeWindows() {
        if (mWindows != null && mWindows.isShown()) {
            mWindows.setVisibility(View.GONE);
            closeWindows();
        }
    }

    @Override
    public void openWindows() {
        if (mWindows != null && !mWindows.isShown()) {
            mWindows.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        count = 1;
        finish();
    }

    /**
     * Puts all three tab labels in the unselected colour and hides both panels. Each tab click
     * calls this first and then highlights one label and shows one panel.
     */
    public void setBtn() {
        mTvPayRecord.setTextColor(getResources().getColor(R.color.pay_left));
        mTvWeChatPay.setTextColor(getResources().getColor(R.color.pay_left));
        mTvAliPay.setTextColor(getResources().getColor(R.color.pay_left));

        mPayItem3.setVisibility(View.GONE);
        mPayItem.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Posts a BACKHOME event on RxBus2 before closing, so listeners on the bus can react
            // to it.
            case R.id.windows:
                RxBus2.getInstance().post(new FirstEvent("BACKHOME"));
                finish();
                break;
            case R.id.ll_setting:
                startActivity(new Intent(this, SettingAcitivity.class));
                break;
            case R.id.tv_name:
                startActivity(new Intent(this, PersonalInforActivity.class));
                break;
            case R.id.pay_record:
                // A tap while the record panel is open is ignored, which keeps a second fetch from
                // starting.
                if (mPayItem3.isShown()) return;
                // The dialog shown here is closed either by the success runnable below or by
                // MyHandler on message 111.
                showLoadingDialog();
                setBtn();
                mPayItem3.setVisibility(View.VISIBLE);
                mTvPayRecord.setTextColor(getResources().getColor(R.color.home_shape));
                // The records are loaded again from page 1.
                count = 1;
                // The request runs off the main thread; all view work is sent back through
                // runOnUiThread or myHandler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // With count just set to 1, this asks for "?pageNum=1&pageSize=10".
                            String result = okHttpUtils.get(Api.BASEURL_GET_RECHARGE_LIST + "?pageNum=" + count + "&pageSize=10");
                            rechargeListBean = new Gson().fromJson(result, rechargeListBean.class);
                            // An answer without data (a refusal or an empty body) fails like a lost
                            // connection.
                            if (rechargeListBean == null || rechargeListBean.getData() == null) throw new IOException("no data: " + result);
                            list = rechargeListBean.getData().getList();

                            // count moves to the next page before the code is checked, so
                            // load-more asks for page 2 next when the server reports one.
                            if (rechargeListBean.getData().getHasNextPage()) {
                                count++;
                            }

                            // A code of 0 counts as success; any other code takes the same failure
                            // path as a network error.
                            if (rechargeListBean.getCode() == 0) {


                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        closeLoadingDialog();
                                        // The adapter, layout manager and item spacing are set up
                                        // only once. Adding the 4dp decoration again on later taps
                                        // would stack the spacing. Later taps give the adapter the
                                        // new page 1, and load-more may go on from there.
                                        if (mRechargeAdapter == null) {
                                            mRechargeAdapter = new RechargeAdapter(R.layout.item_pay_record, list, PayActivity.this);
                                            mRechargeAdapter.openLoadAnimation(2);
                                            mRecyclerView.setLayoutManager(new LinearLayoutManager(PayActivity.this));
                                            mRecyclerView.addItemDecoration(new SpacesItemDecoration(DisplayUtils.dp2px(PayActivity.this, 4)));
                                            mRecyclerView.setAdapter(mRechargeAdapter);
                                            mRechargeAdapter.isFirstOnly(false);
                                        } else {
                                            mRechargeAdapter.setNewData(list);
                                            mRefreshLayout.resetNoMoreData();
                                        }
                                    }
                                });
                                myHandler.sendEmptyMessage(222);
                            } else {
                                myHandler.sendEmptyMessage(111);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            myHandler.sendEmptyMessage(111);
                        }
                    }
                }).start();
                break;
            // The WeChat and Ali tabs show the same panel and differ only in which label is
            // highlighted.
            case R.id.pay_wechat:
                setBtn();
                setAnimation(mPayItem);
                mPayItem.setVisibility(View.VISIBLE);
                mTvWeChatPay.setTextColor(getResources().getColor(R.color.home_shape));
                break;
            case R.id.pay_ali:
                setBtn();
                setAnimation(mPayItem);
                mPayItem.setVisibility(View.VISIBLE);
                mTvAliPay.setTextColor(getResources().getColor(R.color.home_shape));
                break;
            // Every amount tile, and the panel itself, only shows the same toast string.
            case R.id.pay_longzhu_10:
                Toast.makeText(this, getResources().getString(R.string.Please_look_forward), Toast.LENGTH_SHORT).show();
                break;
            case R.id.pay_longzhu_20:
                Toast.makeText(this, getResources().getString(R.string.Please_look_forward), Toast.LENGTH_SHORT).show();
                break;
            case R.id.pay_longzhu_30:
                Toast.makeText(this, getResources().getString(R.string.Please_look_forward), Toast.LENGTH_SHORT).show();
                break;
            case R.id.pay_longzhu_50:
                Toast.makeText(this, getResources().getString(R.string.Please_look_forward), Toast.LENGTH_SHORT).show();
                break;
            case R.id.pay_longzhu_100:
                Toast.makeText(this, getResources().getString(R.string.Please_look_forward), Toast.LENGTH_SHORT).show();
                break;
            case R.id.pay_longzhu_other:
                Toast.makeText(this, getResources().getString(R.string.Please_look_forward), Toast.LENGTH_SHORT).show();
                break;
            case R.id.pay_ali_wechat:
                Toast.makeText(this, getResources().getString(R.string.Please_look_forward), Toast.LENGTH_SHORT).show();
                break;
            // Tapping the header balance only shows a fixed toast.
            case R.id.tv_price:
                Toast.makeText(this, "当前已是该页面", Toast.LENGTH_SHORT).show();
                break;
            // Closes the screen.
            case R.id.pay_back_view:
                finish();
                break;
        }
    }

    /**
     * Loads pay_enter again on each call and starts it on the given view, so every tab switch
     * replays the entry animation.
     */
    private void setAnimation(View itemView) {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.pay_enter);
        itemView.startAnimation(animation);
    }


    /**
     * Static, holding the activity through a SoftReference, so pending messages do not keep the
     * screen strongly reachable. Once the reference is cleared, messages are dropped. The
     * no-argument Handler constructor binds it to the looper of the thread that runs initData.
     */
    private static class MyHandler extends Handler {
        private final SoftReference<Activity> mActivity;

        private MyHandler(Activity activity) {
            mActivity = new SoftReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A cleared reference skips the whole switch.
            Activity activity = mActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case 111:
                        // A failed fetch closes the loading dialog and ends the refresh or
                        // load-more. With no record list built yet, the record panel closes too,
                        // so that the next tap on its tab fetches again.
                        PayActivity pay = (PayActivity) activity;
                        pay.closeLoadingDialog();
                        pay.mRefreshLayout.finishRefresh(false);
                        pay.mRefreshLayout.finishLoadmore(false);
                        if (pay.mRechargeAdapter == null) pay.mPayItem3.setVisibility(View.GONE);
                        ToastUtil.showMessage(activity, "获取数据失败");
                        break;
                }
            }
            // Passes the message on to the base Handler after the switch.
            super.handleMessage(msg);
        }

    }

    /**
     * Builds a new dialog whenever there is none or the old one is not showing; a dialog that is
     * already showing is shown again. Touches outside it do not cancel it.
     */
    private void showLoadingDialog() {
        if (mLoadingDialog == null || !(mLoadingDialog.isShowing())) {
            View progressView = LayoutInflater.from(this).inflate(R.layout.loading_progress_dialog, null);
            mLoadingDialog = new LoadingProgressDialog(this, true, progressView);
            mLoadingDialog.setCanceledOnTouchOutside(false);
        }
        mLoadingDialog.show();
    }

    /**
     * Dismisses the dialog and drops it only if it is showing; any exception from isShowing or
     * dismiss is swallowed, and the field is left as it was.
     */
    private void closeLoadingDialog() {
        if (mLoadingDialog != null) {
            try {
                if (mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null;
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Fetches records on a worker thread. State 1 loads page 1 again and replaces the rows with it;
     * state 2 appends the page at count. Needs mRechargeAdapter, which is only built by the first
     * successful tap on the pay record tab; until then the record panel is closed again.
     */
    private void getData(int state) {
        switch (state) {
            case 1:

                // Refresh runs off the main thread like the record tab.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A refresh loads the records again from page 1.
                            count = 1;
                            // Always asks for page 1, because count was just set to 1.
                            String result = okHttpUtils.get(Api.BASEURL_GET_RECHARGE_LIST + "?pageNum=" + count + "&pageSize=10");
                            rechargeListBean = new Gson().fromJson(result, rechargeListBean.class);
                            if (rechargeListBean == null || rechargeListBean.getData() == null) throw new IOException("no data: " + result);
                            list1 = rechargeListBean.getData().getList();

                            // Page 1 is shown even when it is the last page; count then stays 1.
                            if (rechargeListBean.getData().getHasNextPage()) count++;

                            // A non-zero code ends the refresh as failed through message 111.
                            if (rechargeListBean.getCode() == 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        closeLoadingDialog();
                                        // Ends both refresh and load-more, and resetNoMoreData
                                        // clears a no-more-data mark left by an earlier last page,
                                        // so load-more works again after the refresh.
                                        mRefreshLayout.finishRefresh();
                                        mRefreshLayout.finishLoadmore();
                                        mRefreshLayout.resetNoMoreData();
                                        // Page 1 replaces the rows shown.
                                        mRechargeAdapter.setNewData(list1);
                                        mRechargeAdapter.notifyDataSetChanged();
                                    }
                                });

                            } else {
                                // Ends the refresh and load-more as failed, on the UI thread.
                                myHandler.sendEmptyMessage(111);
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                            myHandler.sendEmptyMessage(111);
                        }
                    }
                }).start();

                break;
            case 2:
                // Load-more fetches the page at count on its own thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // After a refresh that reported a next page, count is 2, so this asks
                            // for "?pageNum=2&pageSize=10".
                            String result = okHttpUtils.get(Api.BASEURL_GET_RECHARGE_LIST + "?pageNum=" + count + "&pageSize=10");
                            rechargeListBean = new Gson().fromJson(result, rechargeListBean.class);
                            if (rechargeListBean == null || rechargeListBean.getData() == null) throw new IOException("no data: " + result);
                            list1 = rechargeListBean.getData().getList();

                            // On the last page, load-more is marked as having no more data; that
                            // page is still added, unless it is page 1, which the list already shows.
                            if (!rechargeListBean.getData().getHasNextPage()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mRefreshLayout.finishLoadmoreWithNoMoreData();
                                    }
                                });
                                if (count == 1) return;
                            }

                            // count advances only while the server reports a further page. With
                            // three pages: refresh leaves count 2; load-more adds page 2 and sets
                            // it to 3; load-more then adds page 3, marks no more data and leaves
                            // count at 3.
                            if (rechargeListBean.getData().getHasNextPage()) count++;

                            // A non-zero code reaches MyHandler as 111, which ends load-more as
                            // failed.
                            if (rechargeListBean.getCode() == 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Load-more is enabled again in case a no-more-data mark
                                        // had turned it off.
                                        mRefreshLayout.setEnableLoadmore(true);
                                        mRefreshLayout.finishLoadmore();
                                        closeLoadingDialog();
                                        // addData appends this page after the rows already shown,
                                        // unlike the refresh, which replaces them.
                                        mRechargeAdapter.addData(list1);
                                        mRechargeAdapter.notifyDataSetChanged();
                                    }
                                });

                            } else {
                                myHandler.sendEmptyMessage(111);
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                            myHandler.sendEmptyMessage(111);
                        }
                    }
                }).start();
                break;
        }
    }


}
