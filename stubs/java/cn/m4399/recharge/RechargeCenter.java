/*
 * Stand-in for the recharge library's pay center. Billing is not rebuilt here: every payment
 * answers unpaid (result code 2, "支付失败"). Only a test's own call to answerPaid(true) makes it
 * answer paid; it then asks notifyDeliverGoods before reporting success (code 0).
 */
package cn.m4399.recharge;

import android.content.Context;

import cn.m4399.recharge.model.callbacks.OnPayFinishedListener;

import java.util.HashMap;

import org.json.JSONObject;

public class RechargeCenter {

    private static boolean sAnswerPaid;

    private final OnPayFinishedListener mListener;
    private boolean mInited;

    public RechargeCenter(Context context, boolean isConsole) {
        this(context, isConsole, null);
    }

    public RechargeCenter(Context context, boolean isConsole, OnPayFinishedListener listener) {
        mListener = listener;
    }

    /** For tests only: whether the billing stand-in answers paid. */
    public static void answerPaid(boolean paid) {
        sAnswerPaid = paid;
    }

    public void init(JSONObject payConfig) {
        mInited = RechargeSettings.sSettings != null;
    }

    public void setSupportExcess(boolean supportExcess) {
    }

    public void pay(Context context, HashMap<String, String> params) {
        pay(context, params, mListener);
    }

    public void pay(Context context, HashMap<String, String> params, OnPayFinishedListener listener) {
        RechargeOrder order = new RechargeOrder(params);
        if (mInited && sAnswerPaid) {
            listener.notifyDeliverGoods(false, order);
            listener.onPayFinished(true, 0, "支付成功", order);
        } else {
            listener.onPayFinished(false, 2, "支付失败", order);
        }
    }

    public void dispose() {
        mInited = false;
    }
}
