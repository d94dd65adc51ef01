/*
 * Stand-in for the recharge library's payment callback.
 */
package cn.m4399.recharge.model.callbacks;

import cn.m4399.recharge.RechargeOrder;

public interface OnPayFinishedListener {

    void onPayFinished(boolean success, int resultCode, String msg, RechargeOrder order);

    boolean notifyDeliverGoods(boolean isFirstRecharge, RechargeOrder order);
}
