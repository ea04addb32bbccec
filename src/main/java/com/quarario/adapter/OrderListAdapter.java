/*
 * Fills one order row per OrderListDataListBean item with its product name, start time, end time,
 * total time and total amount, with no branching.
 */
package com.quarario.adapter;

import android.content.Context;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.quarario.R;
import com.quarario.bean.OrderListDataListBean;

import java.util.List;

public class OrderListAdapter extends BaseQuickAdapter<OrderListDataListBean,BaseViewHolder> {
    private List<OrderListDataListBean> mData;
    private Context mContext;
    public OrderListAdapter(int layoutResId, List<OrderListDataListBean> data, Context mContext) {
        super(layoutResId, data);
        this.mData = data;
        this.mContext = mContext;
    }

    @Override
    protected void convert(BaseViewHolder helper, OrderListDataListBean item) {
        helper.setText(R.id.order_type,item.getProductName());
        helper.setText(R.id.pay_start_time,item.getStartTime());
        helper.setText(R.id.pay_end_time,item.getEndTime());
        // Appending "" turns the value into a String whatever its type, and an object value that
        // is null becomes the text "null".
        helper.setText(R.id.pay_use_time,item.getTotalTime()+"");
        helper.setText(R.id.order_money,item.getTotalAmount()+"");
    }
}
