/*
 * Binds each BaseTaskList item to one row of a BaseQuickAdapter list, filling the name,
 * description, reward and action-button views. Only ids 1 and 2 get a description and button
 * handling. Their claimed state is read from the static flags MyApplication.TASK1 and TASK2, and
 * the text of task 2's button also depends on Constant.flagHaveTask.
 */
package com.quarario.adapter;

import android.content.Context;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.quarario.Myapplication.Constant;
import com.quarario.Myapplication.MyApplication;
import com.quarario.R;
import com.quarario.bean.BaseTaskList;

import java.util.List;

public class BaseAdapter extends BaseQuickAdapter<BaseTaskList,BaseViewHolder> {
    private List<BaseTaskList> mData;
    private Context mContext;
    public BaseAdapter(int layoutResId, List<BaseTaskList> data, Context mContext) {
        super(layoutResId, data);
        this.mData = data;
        this.mContext = mContext;
    }

    @Override
    protected void convert(BaseViewHolder helper, BaseTaskList item) {

        helper.setText(R.id.task_1,item.getName());
        // For id 1, a TASK1 value of 1 shows the claimed label and registers no click. Any other
        // value registers the click only, so the button keeps the text it already has.
        if (item.getId() == 1){
            if(MyApplication.TASK1 == 1){
                helper.setText(R.id.task_4,"已领取");
            }else {
                helper.addOnClickListener(R.id.task_4);
            }
            helper.setText(R.id.task_2,"当日登录客户端即自动签到成功");

        }
        if (item.getId() == 2){
            if(MyApplication.TASK2 == 1){
                helper.setText(R.id.task_4,"已领取");
            }else {
                // The go-now label is set first and is overwritten with the claim-reward label
                // only when flagHaveTask is 2.
                helper.addOnClickListener(R.id.task_4);
                helper.setText(R.id.task_4,"立即前往");
                if (Constant.flagHaveTask==2){
                    helper.setText(R.id.task_4,"领取奖励");
                }
            }
            helper.setText(R.id.task_2,"当日使用消费即完成任务");
        }

        // The int reward is appended to the label as is, so a reward of 10 shows "奖励: 10".
        helper.setText(R.id.task_3,"奖励: "+item.getReward());

    }
}
