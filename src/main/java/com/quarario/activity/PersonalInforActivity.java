/*
 * Shows the user's profile page, a paged list of their orders on the same screen, and an
 * invite-code popup. initUI finds the views and sends their taps to onClick. initData then sets up
 * pull-to-refresh and load-more for the orders and fetches the profile on a background thread,
 * whose answer fills the text views and avatars on the main thread. Opening the bill hides the
 * profile panel and calls getOrderlist, which builds the adapter; refresh and load-more then go
 * through getData, and all three share mPage and the order-list fields. Requests run on new
 * threads, hand results back with runOnUiThread, and share one loading dialog.
 */
package com.quarario.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.quarario.adapter.OrderListAdapter;
import com.quarario.adapter.SpacesItemDecoration;
import com.quarario.api.Api;
import com.quarario.bean.LoginBean;
import com.quarario.bean.OrderListBean;
import com.quarario.bean.OrderListDataListBean;
import com.quarario.bean.getInviteCodeBean;
import com.quarario.settting.SettingAcitivity;
import com.quarario.utils.DisplayUtils;
import com.quarario.utils.LoadingProgressDialog;
import com.quarario.utils.QRcodeImageUtils;
import com.quarario.utils.ToastUtil;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.IOException;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

/**
 * Implements the BaseActivity hooks (layout id, initUI, initData, release, window banner) and
 * handles taps itself. initData uses mRefreshLayout and the text views that initUI looks up, so
 * initUI has to run first.
 */
public class PersonalInforActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Set to null after each dismiss in closeLoadingDialog, so the next showLoadingDialog inflates
     * and builds a fresh dialog.
     */
    private LoadingProgressDialog mLoadingDialog;
    private LinearLayout mRootView;
    private LinearLayout mRootPayView;
    private RecyclerView mRecyclerView;
    private RefreshLayout mRefreshLayout;
    private OrderListAdapter mOrderListAdapter;
    private LinearLayout mRootIndex;
    private TextView mTvId;
    private TextView mTvNickName;
    private TextView mTvQQ;
    private RoundedImageView mTvHead;
    private TextView mTvPhone;
    private TextView mTvWechat;
    private TextView mTvEmail;
    private TextView mTvBalance;
    private RoundedImageView mHeadImage;
    private TextView mTvPrice;
    private TextView mTvName;
    private LinearLayout mSetting;
    private LinearLayout mBack;
    private LinearLayout mBackView;
    private LinearLayout mLinearLayoutQQ;
    private LinearLayout mLinearLayoutPhone;
    private LinearLayout mLinearLayoutEmail;
    private LinearLayout mLinearLayoutWechat;
    private LinearLayout mLinearLayoutInvite;
    private LinearLayout mLinearLayoutTask;
    private LinearLayout mLinearLayoutRecord;
    private LinearLayout mLinearLayoutPay;
    private RelativeLayout mRelativeLayout;
    private Animation animation;
    /**
     * Last response from getOrderlist. Its list becomes the adapter's data when the bill opens.
     */
    private OrderListBean orderListBean;
    /**
     * Last response from getData (refresh or load-more). It is kept apart from orderListBean so
     * the list handed to the adapter is not replaced.
     */
    private OrderListBean orderListBean1;
    /**
     * Passed to the OrderListAdapter constructor. getData(1) clears this same list before it adds
     * page 1 through the adapter.
     */
    private List<OrderListDataListBean> orderListDataListBeans;
    private List<OrderListDataListBean> orderListDataListBeans1;
    /**
     * Written on the profile thread and read inside the runOnUiThread block that fills the views.
     */
    private LoginBean loginBean;
    /**
     * Page number for the next order-list request. It starts at 1, is advanced only when the
     * server reports hasNextPage, and is reset to 1 in onBackPressed when leaving the order panel
     * and by a refresh, which reloads page 1.
     */
    private int mPage = 1;
    private getInviteCodeBean getInviteCodeBean;
    private TextView mShare;
    private TextView mTvContext;
    private RelativeLayout popu_root;
    private PopupWindow popup;
    /**
     * Nickname from the profile, kept only when it is non-empty. Passed to the task screen as
     * PICKNAME.
     */
    private String mPick;
    private RelativeLayout mWindows;
    private TextView mTvWindows;
    /**
     * Raw balance from the profile as text, e.g. "12.7", without the int cast used for the visible
     * labels.
     */
    private String mPrice;
    /**
     * Avatar URL actually shown, after the empty-value fallbacks in initData.
     */
    private String mHead;

    @Override
    public int getLayoutId() {
        return R.layout.personal_centre_activity;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void initUI() {
        // Opened before any request starts. The profile fetch in initData closes it on success, on
        // a failure code and on IOException.
        showLoadingDialog();

        mRootView = (LinearLayout) findViewById(R.id.root_ll_view);
        mRecyclerView = (RecyclerView) findViewById(R.id.pay_rv);
        mRefreshLayout = (RefreshLayout) findViewById(R.id.pay_refreshLayout);
        mRootPayView = (LinearLayout) findViewById(R.id.pay_root_bill);
        mRootIndex = (LinearLayout) findViewById(R.id.pay_ll_index);
        mTvId = (TextView) findViewById(R.id.person_info_id);
        mTvNickName = (TextView) findViewById(R.id.person_info_nickname);
        mTvQQ = (TextView) findViewById(R.id.person_info_qq);
        mTvPhone = (TextView) findViewById(R.id.person_info_phone);
        mTvWechat = (TextView) findViewById(R.id.person_info_wechat);
        mTvEmail = (TextView) findViewById(R.id.person_info_email);
        mTvBalance = (TextView) findViewById(R.id.person_info_balance);

        mHeadImage = (RoundedImageView) findViewById(R.id.pay_head_portrait);

        mRelativeLayout = (RelativeLayout) findViewById(R.id.person_center_head);

        // These header views live inside person_center_head, so they are looked up in that layout,
        // not in the whole window.
        mTvName = mRelativeLayout.findViewById(R.id.tv_name);
        mTvPrice = mRelativeLayout.findViewById(R.id.tv_price);
        mTvHead = mRelativeLayout.findViewById(R.id.head_portrait);
        mSetting = mRelativeLayout.findViewById(R.id.ll_setting);
        mWindows = mRelativeLayout.findViewById(R.id.windows);
        mTvWindows = mRelativeLayout.findViewById(R.id.home_pcname_head);
        mBack = (LinearLayout) findViewById(R.id.center_foot);

        // The back button sits inside the center_foot layout.
        mBackView = mBack.findViewById(R.id.root_foot_back);
        mLinearLayoutQQ = (LinearLayout) findViewById(R.id.pay_ll_qq);
        mLinearLayoutPhone = (LinearLayout) findViewById(R.id.pay_ll_phone);
        mLinearLayoutInvite = (LinearLayout) findViewById(R.id.pay_ll_invite);
        mLinearLayoutEmail = (LinearLayout) findViewById(R.id.pay_ll_email);
        mLinearLayoutTask = (LinearLayout) findViewById(R.id.pay_ll_task);
        mLinearLayoutRecord = (LinearLayout) findViewById(R.id.pay_ll_bill);
        mLinearLayoutWechat = (LinearLayout) findViewById(R.id.pay_ll_wcchat);
        mLinearLayoutPay = (LinearLayout) findViewById(R.id.pay_ll_pay);

        // Every listener here points at this activity; onClick tells the taps apart by view id.
        mLinearLayoutQQ.setOnClickListener(this);
        mLinearLayoutPhone.setOnClickListener(this);
        mLinearLayoutInvite.setOnClickListener(this);
        mLinearLayoutEmail.setOnClickListener(this);
        mLinearLayoutTask.setOnClickListener(this);
        mLinearLayoutRecord.setOnClickListener(this);
        mLinearLayoutWechat.setOnClickListener(this);
        mLinearLayoutPay.setOnClickListener(this);
        mTvPrice.setOnClickListener(this);
        mTvName.setOnClickListener(this);
        mSetting.setOnClickListener(this);
        mBackView.setOnClickListener(this);
        mWindows.setOnClickListener(this);

        // sUserOrderState == 1 shows the banner with HomeAcitivity.windowDes. Tapping it posts
        // BACKHOME and finishes this page (see onClick).
        if (Constant.sUserOrderState == 1) {
            mWindows.setVisibility(View.VISIBLE);
            mTvWindows.setText(HomeAcitivity.windowDes);
        } else {
            mWindows.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the user comes back from another activity, such as PayActivity, the labels take the
        // global Constant.sBalance string as it is, with no int cast. A value of "12.5" shows as
        // "12.5" here, whereas the profile load would show "12".
        mTvBalance.setText("账户余额: " + Constant.sBalance);
        mTvPrice.setText(Constant.sBalance);
    }

    @Override
    public void initData() {

        // Refresh reloads page 1 (by the bill's first load if that failed); load-more requests page
        // mPage. The spinner is closed after 2000 ms whether or not the request has finished.
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // The adapter exists only after getOrderlist succeeded. Without it getData(1)
                // would have nothing to clear or add to, so the first load is run again.
                if (mOrderListAdapter == null) {
                    getOrderlist();
                } else {
                    getData(1);
                }
                refreshlayout.finishRefresh(2000);
            }
        });

        mRefreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                // getData(2) requests page mPage, which each earlier page advanced only when the
                // server reported a next page.
                getData(2);
                refreshlayout.finishLoadmore(2000);
            }
        });

        // Profile request runs off the main thread. On IOException the dialog is closed and the
        // failure toast shown, as for a failure code.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A blocking GET, so it must stay off the main thread. The JSON is mapped onto
                    // LoginBean and only code 0 counts as success.
                    String result = okHttpUtils.get(Api.BASEURL_GETMYINFO);
                    loginBean = new Gson().fromJson(result, LoginBean.class);
                    if (loginBean.getCode() == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loginBean.getData().getCustomer().getId();
                                // An empty nickname leaves both name views with their layout text
                                // and mPick null.
                                if (!loginBean.getData().getCustomer().getNickname().isEmpty()) {
                                    mTvNickName.setText("昵称: " + loginBean.getData().getCustomer().getNickname());
                                    mTvName.setText(loginBean.getData().getCustomer().getNickname());
                                    mPick = loginBean.getData().getCustomer().getNickname();
                                }
                                mTvId.setText("账户ID: " + loginBean.getData().getCustomer().getId());
                                // Phone shows the number itself. QQ, WeChat and email only show
                                // whether an id is present.
                                if (!loginBean.getData().getCustomer().getMobile().isEmpty()) {
                                    mTvPhone.setText(loginBean.getData().getCustomer().getMobile());
                                } else {
                                    mTvPhone.setText(getResources().getString(R.string.NOT_BOUND));
                                }
                                if (!loginBean.getData().getCustomer().getQqOpenid().isEmpty()) {
                                    mTvQQ.setText(getResources().getString(R.string.ALREADY_BOUND));
                                } else {
                                    mTvQQ.setText(getResources().getString(R.string.NOT_BOUND));
                                }
                                if (!loginBean.getData().getCustomer().getWxOpenid().isEmpty()) {
                                    mTvWechat.setText(getResources().getString(R.string.ALREADY_BOUND));
                                } else {
                                    mTvWechat.setText(getResources().getString(R.string.NOT_BOUND));
                                }
                                if (!loginBean.getData().getCustomer().getEmail().isEmpty()) {
                                    mTvEmail.setText(getResources().getString(R.string.ALREADY_BOUND));
                                } else {
                                    mTvEmail.setText(getResources().getString(R.string.NOT_BOUND));
                                }
                                // The labels cast the balance to int, which truncates: a balance
                                // of 12.7 gives "账户余额: 12" and "12", while mPrice keeps "12.7".
                                mPrice = loginBean.getData().getCustomer().getBalance()+"";
                                mTvBalance.setText("账户余额: " + (int) loginBean.getData().getCustomer().getBalance());
                                mTvPrice.setText((int) loginBean.getData().getCustomer().getBalance() + "");
                                // Constant.sHeadImageUrl is global. A non-empty server avatar
                                // replaces it, an empty one keeps whatever value it already held,
                                // and if it is still empty the test image from MyApplication is
                                // used.
                                if (!loginBean.getData().getCustomer().getAvatar().isEmpty()) {
                                    Constant.sHeadImageUrl = loginBean.getData().getCustomer().getAvatar();
                                }

                                if (Constant.sHeadImageUrl.isEmpty()) {
                                    Constant.sHeadImageUrl = MyApplication.sTestHeadImage;
                                }
                                mHead = Constant.sHeadImageUrl;
                                // The same URL is loaded into the header avatar and the body
                                // avatar, each cropped to a circle, with R.drawable.image while
                                // loading and on error.
                                Glide.with(PersonalInforActivity.this).load(Constant.sHeadImageUrl).error(R.drawable.image).placeholder(R.drawable.image).bitmapTransform(new CropCircleTransformation(PersonalInforActivity.this)).into(mTvHead);
                                Glide.with(PersonalInforActivity.this).load(Constant.sHeadImageUrl).error(R.drawable.image).placeholder(R.drawable.image).bitmapTransform(new CropCircleTransformation(PersonalInforActivity.this)).into(mHeadImage);
                                // The dialog closes only after the views are filled, so the user
                                // cannot see half-filled fields.
                                closeLoadingDialog();

                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeLoadingDialog();
                                Toast.makeText(PersonalInforActivity.this, getResources().getString(R.string.FAILED_TO_GET_PERSONAL_INFORMATION), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeLoadingDialog();
                            Toast.makeText(PersonalInforActivity.this, getResources().getString(R.string.FAILED_TO_GET_PERSONAL_INFORMATION), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();

    }

    @Override
    public void release() {
        // Finishes the activity unless it is already finishing, so finish is not called twice.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void closeWindows() {
        // mWindows is null until initUI has run, and isShown means the call changes nothing when
        // the banner is already hidden.
        if (mWindows != null) {
            if (mWindows.isShown()) {
                mWindows.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void openWindows() {
        // Shows the banner only if initUI has found it and it is not already on screen.
        if (mWindows != null && !mWindows.isShown()) {
            mWindows.setVisibility(View.VISIBLE);
        }
    }

    private void showLoadingDialog() {
        // A dialog that is already showing is reused. Otherwise a new one is built, which cannot
        // be dismissed by touching outside it.
        if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
            View view = LayoutInflater.from(this).inflate(R.layout.loading_progress_dialog, null);
            mLoadingDialog = new LoadingProgressDialog(this, true, view);
            mLoadingDialog.setCanceledOnTouchOutside(false);
        }
        mLoadingDialog.show();
    }

    private void closeLoadingDialog() {
        // Dismisses the dialog and drops the reference. Any exception from dismiss is caught and
        // ignored, so a second close or a close after the window is gone does nothing.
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

    // 1: pull-to-refresh, page 1 replaces the items; 2: load more, items are appended
    private void getData(int i) {
        switch (i) {
            case 1:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Always page 1 with 10 rows, whatever mPage holds.
                            String result = okHttpUtils.get(Api.BASEURL_GET_ORDER_LIST+"?pageNum=1&pageSize=10");
                            orderListBean1 = new Gson().fromJson(result, OrderListBean.class);
                            // An error answer may carry no data; it changes nothing.
                            if (orderListBean1.getData() == null) return;
                            orderListDataListBeans1 = orderListBean1.getData().getList();
                            boolean hasNextPage = orderListBean1.getData().getHasNextPage();
                            // mPage goes past page 1 only when there is a next page, which
                            // load-more may then fetch again.
                            mPage = 1;
                            if (hasNextPage) {
                                // Clears a no-more-data mark left by an earlier load-more, so
                                // load-more works again after a refresh.
                                mRefreshLayout.resetNoMoreData();
                                mPage = mPage + 1;
                            }
                            // mPage has already been reset above, even if this code reports a
                            // failure.
                            if (orderListBean1.getCode() == 0) {
                                closeLoadingDialog();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        closeLoadingDialog();
                                        // Page 1 replaces the rows the adapter shows.
                                        orderListDataListBeans.clear();
                                        // Inserts the fresh rows at position 0 of the emptied
                                        // list.
                                        mOrderListAdapter.addData(0, orderListDataListBeans1);
                                        mOrderListAdapter.notifyDataSetChanged();
                                    }
                                });
                            } else {
                                closeLoadingDialog();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                break;
            case 2:
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Uses mPage as it stands. For example, after page 1 reported a next
                            // page, mPage is 2 and this asks for rows 11 to 20.
                            String result = okHttpUtils.get(Api.BASEURL_GET_ORDER_LIST+"?pageNum="+mPage+"&pageSize=10");
                            orderListBean1 = new Gson().fromJson(result, OrderListBean.class);
                            if (orderListBean1.getData() == null) return;
                            orderListDataListBeans1 = orderListBean1.getData().getList();
                            boolean hasNextPage = orderListBean1.getData().getHasNextPage();
                            // With no next page, load-more is marked finished. It stays that way
                            // until onBackPressed calls resetNoMoreData. This last page is still
                            // added, unless it is page 1, which the list already shows.
                            if (!hasNextPage) {
                                mRefreshLayout.finishLoadmoreWithNoMoreData();
                                // mPage == 1 means no earlier response reported a next page, so
                                // these rows are already shown and are not added twice.
                                if (mPage == 1) return;
                            }
                            // mPage moves only on hasNextPage, so a last page is not counted past
                            // itself.
                            if (hasNextPage) mPage = mPage + 1;
                            // Load-more stays enabled while pages remain. After
                            // finishLoadmoreWithNoMoreData the layout's no-more-data mark decides.
                            mRefreshLayout.setEnableLoadmore(true);
                            if (orderListBean1.getCode() == 0) {
                                closeLoadingDialog();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        closeLoadingDialog();
                                        // Appends after the rows already shown.
                                        mOrderListAdapter.addData(orderListDataListBeans1);
                                        mOrderListAdapter.notifyDataSetChanged();
                                    }
                                });
                            } else {
                                closeLoadingDialog();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                break;
        }

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ll_setting:
                startActivity(new Intent(this, SettingAcitivity.class));
                break;
            case R.id.pay_ll_qq:
                // QQ, phone, email and WeChat taps only show the Please_look_forward message;
                // phone uses ToastUtil, the others Toast.
                Toast.makeText(this, getResources().getString(R.string.Please_look_forward), Toast.LENGTH_SHORT).show();
                break;
            case R.id.pay_ll_phone:
                ToastUtil.showMessage(this,getResources().getString(R.string.Please_look_forward));
                break;
            case R.id.pay_ll_email:
                Toast.makeText(this, getResources().getString(R.string.Please_look_forward), Toast.LENGTH_SHORT).show();
                break;
            case R.id.pay_ll_wcchat:
                Toast.makeText(this, getResources().getString(R.string.Please_look_forward), Toast.LENGTH_SHORT).show();
                break;
            case R.id.pay_ll_invite:
                // The dialog is closed by getInviteCode on the success, failure code and network
                // failure paths.
                showLoadingDialog();
                getInviteCode();
                break;
            case R.id.pay_ll_task:
                // Hands the profile values to TaskADailyctivity through a Bundle.
                Intent intent = new Intent(this, TaskADailyctivity.class);
                Bundle bundle = new Bundle();
                // PRICE, PICKNAME and HEADIMAGE stay null if the profile has not loaded yet.
                bundle.putString("PRICE",mPrice);
                bundle.putString("PICKNAME",mPick);
                bundle.putString("HEADIMAGE",mHead);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.pay_ll_bill:
                // Slides the order panel in, hides the profile panel and loads the page in mPage,
                // which is 1 on the first open or after leaving the panel with back.
                showLoadingDialog();
                mRootPayView.setVisibility(View.VISIBLE);
                animation = AnimationUtils.loadAnimation(this, R.anim.anim_enter);
                animation.setFillAfter(false);
                mRootPayView.startAnimation(animation);
                mRootIndex.setVisibility(View.GONE);
                getOrderlist();
                break;
            case R.id.pay_ll_pay:
                startActivity(new Intent(this, PayActivity.class));
                break;
            case R.id.root_foot_back:
                onBackPressed();
                break;
            case R.id.tv_price:
                startActivity(new Intent(this, PayActivity.class));
                break;
            case R.id.tv_name:
                // The name in the header leads to this page, so tapping it only shows a toast.
                Toast.makeText(this, "当前已是该页面", Toast.LENGTH_SHORT).show();
                break;
            case R.id.home_back:
                onBackPressed();
                break;
            case R.id.windows:
                // Asks the screen listening on RxBus2 for BACKHOME to go home, then closes this
                // page.
                RxBus2.getInstance().post(new FirstEvent("BACKHOME"));
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // A hidden profile panel means the order panel is open: back returns to the profile
        // instead of leaving the activity.
        if (mRootIndex.getVisibility() == View.GONE) {
            mRootIndex.setVisibility(View.VISIBLE);
            mRootPayView.setVisibility(View.GONE);
            animation = AnimationUtils.loadAnimation(this, R.anim.anim_enter);
            animation.setFillAfter(false);
            mRootIndex.startAnimation(animation);
            // Brings the refresh layout back to its start state so the next bill opening starts at
            // page 1 with both gestures enabled.
            mRefreshLayout.resetNoMoreData();
            mRefreshLayout.setEnableRefresh(true);
            mRefreshLayout.setEnableLoadmore(true);
            mPage = 1;
        }else {
            finish();
        }
    }

    private void getOrderlist() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uses mPage, so reopening the bill without first pressing back would start at
                    // the page after the last one loaded.
                    String result = okHttpUtils.get(Api.BASEURL_GET_ORDER_LIST+"?pageNum="+mPage+"&pageSize=10");
                    orderListBean = new Gson().fromJson(result, OrderListBean.class);
                    // An error answer may carry no data: it only closes the dialog.
                    if (orderListBean.getData() == null) {
                        closeLoadingDialog();
                        return;
                    }
                    orderListDataListBeans = orderListBean.getData().getList();

                    boolean hasNextPage = orderListBean.getData().getHasNextPage();


                    // mPage points at the next page only when one exists; otherwise load-more asks
                    // for the same page again and getData(2) stops there.
                    if (hasNextPage) {
                        mPage = mPage + 1;
                    }

                    // mPage has already moved even when the code reports a failure.
                    if (orderListBean.getCode() == 0) {
                        closeLoadingDialog();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeLoadingDialog();
                                // Each successful load makes a new adapter over
                                // orderListDataListBeans and sets a new LinearLayoutManager.
                                mOrderListAdapter = new OrderListAdapter(R.layout.item_order_list, orderListDataListBeans, PersonalInforActivity.this);
                                mOrderListAdapter.openLoadAnimation(2);
                                mRecyclerView.setLayoutManager(new LinearLayoutManager(PersonalInforActivity.this));
                                // Row spacing of 4dp, converted to pixels for the current screen
                                // density. It is added once, so a reopened bill keeps the spacing.
                                if (mRecyclerView.getItemDecorationCount() == 0) mRecyclerView.addItemDecoration(new SpacesItemDecoration(DisplayUtils.dp2px(PersonalInforActivity.this, 4.0F)));
                                mRecyclerView.setAdapter(mOrderListAdapter);
                                mOrderListAdapter.isFirstOnly(false);
                            }
                        });
                    } else {
                        closeLoadingDialog();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeLoadingDialog();
                            // A network failure leaves the order panel open with whatever it
                            // showed before.
                            Toast.makeText(PersonalInforActivity.this, getResources().getString(R.string.network_exception), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();

    }

    /**
     * Fetches the invite code off the main thread. Code 0 opens the popup with it, and any other
     * code or a network failure shows a failure toast.
     */
    private void getInviteCode() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = okHttpUtils.get(Api.BASEURL_GETINVITE_CODE);
                    // getInviteCodeBean is both this field's name and its type; the class literal
                    // here names the type.
                    getInviteCodeBean = new Gson().fromJson(result, getInviteCodeBean.class);
                    if (getInviteCodeBean.getCode() == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeLoadingDialog();
                                // The code is taken from the nested data.inviteCode.inviteCode
                                // field and handed to the popup.
                                setPopupWindow(PersonalInforActivity.this, getInviteCodeBean.getData().getInviteCode().getInviteCode());
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeLoadingDialog();
                                Toast.makeText(PersonalInforActivity.this, getResources().getString(R.string.GET_INVITE_FAIL), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeLoadingDialog();
                            Toast.makeText(PersonalInforActivity.this, getResources().getString(R.string.GET_INVITE_FAIL), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Full-screen invite popup showing a QR code and a copy button. The PopupWindow object is
     * created on the first call and kept in popup; later calls give it the new view.
     */
    private void setPopupWindow(Activity context, String inviteCode) {
        // Each call inflates a new popup view, so the field references below always point at the
        // popup being shown.
        LayoutInflater inflater = LayoutInflater.from(context);
        View vPopupWindow = inflater.inflate(R.layout.popuwindow_acitivity, null);
        mShare = vPopupWindow.findViewById(R.id.share_context);
        mTvContext = vPopupWindow.findViewById(R.id.tv_context);
        popu_root = vPopupWindow.findViewById(R.id.popu_root);


        // A full-screen PopupWindow (MATCH_PARENT both ways) is created once; later calls only
        // swap in the new view.
        if (popup == null) {
            popup = new PopupWindow(vPopupWindow, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        } else {
            popup.setContentView(vPopupWindow);
        }
        ImageView share_image = vPopupWindow.findViewById(R.id.share_image);
        // A 115 x 115 QR image encoding an invite-registration address with the code appended as
        // the inviteCode query parameter.
        share_image.setImageBitmap(QRcodeImageUtils.getInstance().createQRcodeImage(115,115,"http://testgame.platform.example/inviteRegister?inviteCode="+inviteCode));
        mShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Copies a promotional sentence that ends in a registration link carrying the same
                // invite code, then confirms with the COPY_SUCCESS toast.
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setText("星河云云游戏平台，游戏免下载、安装，即联即玩PC游戏大作；点击链接注册.http://game.platform.example/inviteRegister?inviteCode="+inviteCode);
                Toast.makeText(PersonalInforActivity.this,getResources().getString(R.string.COPY_SUCCESS),Toast.LENGTH_SHORT).show();
            }
        });
        // Focusable and touchable so the popup takes the taps itself; showPopupAnimation sets how
        // it opens and closes.
        popup.setFocusable(true);
        popup.setTouchable(true);
        popup.setAnimationStyle(R.style.showPopupAnimation);
        // A tap anywhere on the popup background closes it.
        popu_root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
        // Shown centered with no offset, anchored to the root layout found in initUI.
        popup.showAtLocation(mRootView, Gravity.CENTER, 0, 0);
    }
}
