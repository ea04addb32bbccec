/*
 * Shows the daily task screen and lets the user claim task rewards. The header is filled from the
 * static user fields in Constant. initData fetches the task list on a worker thread and then calls
 * haveTask, which fetches the user's task records and stores each task's status and id in the
 * shared MyApplication slots TASK1/TASKID1 and TASK2/TASKID2. Once that request finishes, the list
 * is bound, and tapping a row's child view calls getTask. getTask posts the slot id for that row,
 * then refreshes the balance through RxJava and broadcasts "UPDATE" on RxBus2. An "OUTLOGIN" event
 * on the same bus closes the screen.
 */
package com.quarario.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.quarario.HomeAcitivity;
import com.quarario.Myapplication.Constant;
import com.quarario.Myapplication.MyApplication;
import com.quarario.OKHTTP.okHttpUtils;
import com.quarario.R;
import com.quarario.RxBus.FirstEvent;
import com.quarario.RxBus.RxBus2;
import com.quarario.adapter.BaseAdapter;
import com.quarario.adapter.SpacesDecoration;
import com.quarario.api.Api;
import com.quarario.bean.BaseTaskList;
import com.quarario.bean.BaseTaskListBean;
import com.quarario.bean.GetTaskBean;
import com.quarario.bean.LoginBean;
import com.quarario.bean.TaskData;
import com.quarario.bean.TaskListBean;
import com.quarario.bean.Taskrecordlist;
import com.quarario.settting.SettingAcitivity;
import com.quarario.utils.LoadingProgressDialog;
import com.google.gson.Gson;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 任务界面
 */
public class TaskADailyctivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the pending balance refresh started after a successful claim, so that onDestroy and
     * onBackPressed can cancel it.
     */
    private Subscription subscription;
    private TextView mTvAccountsID,mBalance,mTvBalance;
    private RecyclerView mRecyclerView;
    /**
     * Task list from the first request; it is the data the adapter shows, one row per entry.
     */
    private List<BaseTaskList> baseTaskListBeanData;
    private BaseTaskListBean baseTaskListBean;
    private TaskListBean taskListBean;
    /**
     * Task records from the second request; only the first two entries are read, and they fill the
     * two shared task slots.
     */
    private List<Taskrecordlist> data=new ArrayList<>();
    private TaskData taskListBeanData;
    private BaseAdapter mBaseAdapter;
    private RelativeLayout mRelativeLayout;
    private RoundedImageView mRoundedImageView;
    private TextView mTvNickName,mTvPrice;
    private LinearLayout mLinearLayout,mFootView;
    private GetTaskBean getTaskBean;
    private TextView mAccountsId;
    private LoadingProgressDialog mLoadingDialog;
    /**
     * Subscription to the FirstEvent bus that listens for logout; it is released in onDestroy.
     */
    private Subscription subscribe;
    private LoginBean loginBean;
    private RelativeLayout mWindows;
    private TextView mTvWindows;

    @Override
    public void initUI() {
        // The dialog stays up until haveTask finishes or one of the two requests fails; each of
        // those paths calls closeLoadingDialog.
        showLoadingDialog();
        mTvAccountsID = (TextView) findViewById(R.id.accounts_id);
        mTvBalance = (TextView) findViewById(R.id.balance);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mRelativeLayout = (RelativeLayout) findViewById(R.id.task_head);
        mAccountsId = (TextView) findViewById(R.id.accounts_id);
        mBalance = (TextView) findViewById(R.id.balance);
        mFootView = (LinearLayout) findViewById(R.id.task_foot);
        // Both footer buttons are routed to onClick, where each closes this screen.
        mFootView.findViewById(R.id.home_back).setOnClickListener(this);
        mFootView.findViewById(R.id.root_foot_back).setOnClickListener(this);

        mTvNickName = (TextView) mRelativeLayout.findViewById(R.id.tv_name);
        mLinearLayout = (LinearLayout) mRelativeLayout.findViewById(R.id.ll_setting);
        mRoundedImageView = (RoundedImageView) mRelativeLayout.findViewById(R.id.head_portrait);
        mTvPrice = (TextView) mRelativeLayout.findViewById(R.id.tv_price);
        mTvWindows = (TextView) mRelativeLayout.findViewById(R.id.home_pcname_head);
        mWindows = (RelativeLayout)mRelativeLayout.findViewById(R.id.windows);
        mWindows.setOnClickListener(this);

        //昵称
        mTvNickName.setText(Constant.sUserName);
        mAccountsId.setText("账户ID: "+Constant.sUserID);
        //余额
        mTvPrice.setText(Constant.sBalance);
        mBalance.setText("账户余额: "+ Constant.sBalance);
        //Windows用户
        if (Constant.sUserOrderState==1){
            mWindows.setVisibility(View.VISIBLE);
            mTvWindows.setText(HomeAcitivity.windowDes);
        }else {
            mWindows.setVisibility(View.GONE);
        }

        mTvPrice.setOnClickListener(this);
        mTvNickName.setOnClickListener(this);
        //设置
        mLinearLayout.setOnClickListener(this);
        mLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TaskADailyctivity.this, SettingAcitivity.class);
                startActivity(intent);
            }
        });
        // An empty avatar URL is replaced with MyApplication.sTestHeadImage, so Glide gets a real
        // address; a null URL is left as it is and falls through to the error drawable.
        if (Constant.sHeadImageUrl!=null && Constant.sHeadImageUrl.isEmpty()){
            Constant.sHeadImageUrl = MyApplication.sTestHeadImage;
        }

        // The placeholder is shown while the image loads and the error drawable is shown if the
        // load fails. In both cases the image is cropped to a circle.
        Glide.with(this)
                .load(Constant.sHeadImageUrl)
                .error(R.drawable.image)
                .placeholder(R.drawable.image)
                .bitmapTransform(new CropCircleTransformation(this)).into(mRoundedImageView);

        //RxBus作退出事件的订阅者
         subscribe = RxBus2.getInstance()
                .toObserverable(FirstEvent.class)
                .subscribe(new Action1<FirstEvent>() {
                    @Override
                    public void call(FirstEvent firstEvent) {
                        if (firstEvent.getOutState().equals("OUTLOGIN")){
                            // The isFinishing check skips a second finish when the screen is
                            // already closing.
                            if (!TaskADailyctivity.this.isFinishing()){
                                // Closes this screen; onDestroy then unsubscribes the bus listener.
                                finish();
                            }
                        }
                    }
                });

    }

    @Override
    public void initData() {
        // The request runs on a plain thread because Android forbids network calls on the main
        // thread; every view change after it goes back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String json = okHttpUtils.get(Api.BASEURL_GET_TASK_LIST);
                    baseTaskListBean = new Gson().fromJson(json, BaseTaskListBean.class);
                    // A response code of 0 means success; any other code shows the failure toast
                    // and closes the dialog without calling haveTask, so the list stays empty.
                    if (baseTaskListBean.getCode() == 0) {
                        baseTaskListBeanData = baseTaskListBean.getData();
                        for (int i = 0; i < baseTaskListBeanData.size(); i++) {
                            // Entry 0 and, when the list holds it, entry 1 give the ids that serve
                            // as defaults until the record list below replaces them.
                            MyApplication.TASKID1 = baseTaskListBeanData.get(0).getId();
                            if (i==1){
                                MyApplication.TASKID2 = baseTaskListBeanData.get(1).getId();
                            }
                        }
                        // The record request is started only after the task list is stored,
                        // because the adapter built at the end of haveTask binds
                        // baseTaskListBeanData.
                        haveTask();
                    }else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TaskADailyctivity.this, TaskADailyctivity.this.getResources().getString(R.string.Failed_to_fetch_task_list),Toast.LENGTH_SHORT).show();
                                closeLoadingDialog();
                            }
                        });
                    }

                } catch (IOException e) {
                    // A network failure shows the same toast as a bad response code.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TaskADailyctivity.this, TaskADailyctivity.this.getResources().getString(R.string.Failed_to_fetch_task_list),Toast.LENGTH_SHORT).show();
                            closeLoadingDialog();
                        }
                    });
                }
            }
        }).start();

    }

    @Override
    public void release() {
        // Finishes the activity unless it is already finishing, so a repeated call does nothing.
        if (!this.isFinishing()){
            this.finish();
        }
    }

    @Override
    public void closeWindows() {
        // isShown is checked first, so the visibility is changed only when the bar is actually on
        // screen.
        if (mWindows!=null && mWindows.isShown()){
            mWindows.setVisibility(View.GONE);
        }
    }

    @Override
    public void openWindows() {
        // Shows the bar only when it is not already on screen.
        if (mWindows!=null && !mWindows.isShown()){
            mWindows.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getLayoutId() {

        return R.layout.task_activity;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the bus subscription so that events posted after destruction do not reach this
        // activity, and a pending balance refresh so that it does not touch the views.
        if (subscribe!=null){
            subscribe.unsubscribe();
        }
        if (subscription!=null){
            subscription.unsubscribe();
        }
    }

    /**
     * 请求网络，看是否有新手任务
     */
    private void haveTask() {
        // This second request runs on its own thread, started from initData's worker, so the two
        // requests always run in sequence.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String json = okHttpUtils.get(Api.BASEURL_GET_TASK_LIST_HAVE);
                    taskListBean = new Gson().fromJson(json, TaskListBean.class);
                    if (taskListBean.getCode() == 0) {
                        taskListBean.getData().getTaskrecordlist();
                        taskListBeanData = taskListBean.getData();
                        data=taskListBean.getData().getTaskrecordlist();
                        for (int i = 0; i < data.size(); i++) {
                                
                            // With exactly one record, its taskid picks the slot it fills, and the
                            // other slot gets status 1 and id 1. The branches below then skip it.
                            if (data.size()==1){
                                // Example: a single record with taskid 2, receivestatus 0 and id
                                // 57 gives TASK1=1, TASKID1=1, TASK2=0 and TASKID2=57; 1 is the
                                // same status that getTask writes after a successful claim.
                                if (data.get(i).getTaskid()==1){
                                    MyApplication.TASK1=  data.get(i).getReceivestatus();
                                    MyApplication.TASKID1=data.get(i).getId();

                                    MyApplication.TASK2=1;
                                    MyApplication.TASKID2=1;
                                }
                                if (data.get(i).getTaskid()==2){
                                    MyApplication.TASK1=1;
                                    MyApplication.TASKID1=1;
                                    MyApplication.TASK2=  data.get(i).getReceivestatus();
                                    MyApplication.TASKID2=data.get(i).getId();
                                }
                            }
                          
                            // Record 0 fills slot 1 and record 1 fills slot 2.
                            if (i==0 && data.size()!=1){
                                MyApplication.TASK1=data.get(i).getReceivestatus();
                                MyApplication.TASKID1=data.get(i).getId();
                            }
                            // A second record also sets flagHaveTask to 2, which is what allows
                            // the second row to be claimed in the click handler below.
                            if (i==1){
                                Constant.flagHaveTask = 2;
                                MyApplication.TASK2=   data.get(i).getReceivestatus();
                                MyApplication.TASKID2=data.get(i).getId();
                            }

                        }
                       
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeLoadingDialog();
                                // The adapter is built over the task list from initData, not over
                                // the records; it is given this activity as well.
                                mBaseAdapter = new BaseAdapter(R.layout.item_task, baseTaskListBeanData, TaskADailyctivity.this);
                                mBaseAdapter.openLoadAnimation(2);
                                mRecyclerView.setLayoutManager(new LinearLayoutManager(TaskADailyctivity.this));
                                mRecyclerView.addItemDecoration(new SpacesDecoration(20));
                                mRecyclerView.setAdapter(mBaseAdapter);
                                // With isFirstOnly(false), BaseQuickAdapter runs the load
                                // animation every time a row appears, not only the first time.
                                mBaseAdapter.isFirstOnly(false);
                                // This listener only reacts to clicks on child views that the
                                // adapter registers; clicks elsewhere on a row do not reach it.
                                mRecyclerView.addOnItemTouchListener(new OnItemChildClickListener() {
                                    @Override
                                    public void onSimpleItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                                        // Row 0 is always claimable. Row 1 is claimed only when a
                                        // second record set flagHaveTask to 2; otherwise the tap
                                        // closes the screen.
                                        if (position==0){
                                            getTask(position);
                                        }
                                        if (position==1){
                                            if (Constant.flagHaveTask==2){
                                                getTask(position);
                                            }else {
                                                TaskADailyctivity.this.finish();
                                            }
                                            // "UPDATE" is posted for every row-1 tap, whichever
                                            // branch ran, so other bus subscribers can refresh.
                                            RxBus2.getInstance().post(new FirstEvent("UPDATE"));
                                        }
                                    }
                                });
                            }
                        });
                        closeLoadingDialog();
                    }else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TaskADailyctivity.this,TaskADailyctivity.this.getResources().getString(R.string.Failed_to_fetch_task_list),Toast.LENGTH_SHORT).show();
                                closeLoadingDialog();
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TaskADailyctivity.this, TaskADailyctivity.this.getResources().getString(R.string.Failed_to_fetch_task_list),Toast.LENGTH_SHORT).show();
                            closeLoadingDialog();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 领取任务奖励
     */
    private void getTask(final int position) {

        showLoadingDialog();

        // The row position picks the shared slot: position 0 posts TASKID1, and any other position
        // posts TASKID2. For example, tapping row 1 after the single-record case above posts id
        // 57.
        final int taskId = (position==0)?MyApplication.TASKID1:MyApplication.TASKID2;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();
                try {
                    // The id goes into the JSON body as a string, for example {"id":"57"}.
                    jsonObject.put("id",taskId+"");
                    String json = okHttpUtils.post(Api.BASEURL_COLLECTION_OF_INCENTIVES, jsonObject.toString());
                    getTaskBean = new Gson().fromJson(json, GetTaskBean.class);
                    if (getTaskBean.getCode()==0){
                        // The reward counts as granted only when both the response code is 0 and
                        // receiveResult is 1.
                        if (getTaskBean.getData().getReceiveResult()==1){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeLoadingDialog();

                                    // After a successful claim, the slot for this row is set to 1,
                                    // the same status that haveTask stores for the other slot when
                                    // only one record exists.
                                    if (position==0){
                                        MyApplication.TASK1=1;
                                    }
                                    if (position==1){
                                        MyApplication.TASK2=1;
                                    }
                                    //领取成功更新余额
                                    subscription = Observable.just("hello world!")
                                            .map(new Func1<String, String>() {
                                                @Override
                                                public String call(String s) {
                                                    // A failed refresh keeps the balance shown so far.
                                                    String balance = Constant.sBalance;
                                                    try {
                                                        String result = okHttpUtils.get(Api.BASEURL_GETMYINFO);
                                                        loginBean = new Gson().fromJson(result, LoginBean.class);
                                                        if(loginBean.getCode()==0){
                                                            double loginBeanBalance = loginBean.getData().getCustomer().getBalance();
                                                            // The balance is cut to an int before it becomes
                                                            // text, so a balance of 12.9 is shown as "12".
                                                            balance=""+(int)loginBeanBalance;
                                                        }
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                    return balance;
                                                }
                                            })
                                            .subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(new Action1<String>() {
                                                @Override
                                                public void call(String s) {
                                                    // The refreshed value updates both header views and
                                                    // the shared Constant.sBalance, so screens that read
                                                    // it later see the new amount.
                                                    mTvPrice.setText(s);
                                                    Constant.sBalance=s;
                                                    mBalance.setText("账户余额: "+s);

                                                    //通知余额变化
                                                    RxBus2.getInstance().post(new FirstEvent("UPDATE"));
                                                }
                                            });
                                    // The rows are redrawn and the success toast is shown right
                                    // away, without waiting for the balance refresh.
                                    mBaseAdapter.notifyDataSetChanged();

                                    Toast.makeText(TaskADailyctivity.this,TaskADailyctivity.this.getResources().getString(R.string.Recipient_success),Toast.LENGTH_SHORT).show();
                                }
                            });

                        }else {
                            // A code of 0 with any receiveResult other than 1 is shown as a failed
                            // claim.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    closeLoadingDialog();
                                    Toast.makeText(TaskADailyctivity.this, TaskADailyctivity.this.getResources().getString(R.string.Recipient_fail),Toast.LENGTH_SHORT).show();

                                }
                            });

                        }
                    }else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeLoadingDialog();
                                Toast.makeText(TaskADailyctivity.this, TaskADailyctivity.this.getResources().getString(R.string.Recipient_fail),Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            closeLoadingDialog();
                            Toast.makeText(TaskADailyctivity.this, TaskADailyctivity.this.getResources().getString(R.string.Recipient_fail),Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();

    }

    private  void showLoadingDialog() {
        // A new dialog is built only when none exists or the current one is hidden; if one is
        // already showing, it is shown again and no second dialog is created.
        if (mLoadingDialog==null || !mLoadingDialog.isShowing()){
            View v = LayoutInflater.from(this).inflate(R.layout.loading_progress_dialog,null);
            mLoadingDialog = new LoadingProgressDialog(this,true,v);
            mLoadingDialog.setCanceledOnTouchOutside(false);
        }
        mLoadingDialog.show();
    }

    private void closeLoadingDialog(){
        if(mLoadingDialog!=null){
            try {
                // The reference is cleared only after a showing dialog has been dismissed, so the
                // next showLoadingDialog builds a fresh one. Exceptions from dismiss are ignored.
                if(mLoadingDialog.isShowing()){
                    mLoadingDialog.dismiss();
                    mLoadingDialog = null ;
                }
            }catch (Exception e){
                // 忽略关闭对话框时的异常
            }
        }
    }


    @Override
    public void onBackPressed() {
        // The cancel call after the default back handling stops a balance refresh that is still in
        // flight before the screen closes.
        super.onBackPressed();
        if (subscription!=null){
            subscription.unsubscribe();
        }
        finish();

    }

    @Override
    public void onClick(View view) {
        // Routes clicks from the header and footer views given this activity as their listener;
        // ids not listed here are ignored.
        switch (view.getId()){
            case R.id.home_back:
            case R.id.root_foot_back:
                //返回
                finish();
                break;
            case R.id.ll_setting:
                //设置
                Intent intent = new Intent(TaskADailyctivity.this, SettingAcitivity.class);
                startActivity(intent);
                break;
            case R.id.tv_name:
                //个人信息
                startActivity(new Intent(TaskADailyctivity.this, PersonalInforActivity.class));
                break;
            case R.id.tv_price:
                //充值
                startActivity(new Intent(TaskADailyctivity.this, PayActivity.class));
                break;
            // The extra bar tells other bus subscribers to return home by posting "BACKHOME", then
            // closes this screen.
            case R.id.windows:
                RxBus2.getInstance().post(new FirstEvent("BACKHOME"));
                finish();
                break;
            default:
                break;
        }
    }

}
