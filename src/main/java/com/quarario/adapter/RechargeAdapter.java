/*
 * Fills one recharge-history row per ListData item with a payment-method label chosen from
 * rechargeType, followed by the amount, the bonus amount and the creation time.
 */
package com.quarario.adapter;

import android.content.Context;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.quarario.R;
import com.quarario.bean.ListData;

import java.util.List;

public class RechargeAdapter extends BaseQuickAdapter<ListData,BaseViewHolder> {
    private List<ListData> mData;
    private Context mContext;


    public RechargeAdapter(int layoutResId, List<ListData> data, Context mContext) {
        super(layoutResId, data);
        this.mData = data;
        this.mContext = mContext;

    }

    @Override
    protected void convert(BaseViewHolder helper, ListData item) {

        // Types 2 and 1 map to the two payment-channel labels. Every other value, including the
        // int default 0 when the field was never set, shows the back-office recharge label.
        if(item.getRechargeType() == 2){
            helper.setText(R.id.pay_why,"微信支付");
        }else if(item.getRechargeType() == 1){
            helper.setText(R.id.pay_why,"支付宝支付");
        }else{
            helper.setText(R.id.pay_why,"后台充值");
        }

        // amount is a boxed Double, so 50.0 prints as "50.0" and a null amount prints as "null".
        helper.setText(R.id.pay_price,item.getAmount()+"");
        helper.setText(R.id.pay_event_gift,item.getFreeAmount());
        helper.setText(R.id.pay_time,item.getCreateTime()+"");
    }
}
