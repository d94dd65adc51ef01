/*
 * Runs a recharge for a console game: it builds RechargeSettings with the console flag and an
 * after-sales URL, initialises a RechargeCenter, and pays with the user id, amount and product
 * name, with no token request. Pay results and the goods-delivery decision both flow from the
 * listener given to the RechargeCenter at construction on to a SingleRechargeListener. As in the
 * online helper, recharge stores the request, then either pays at once or fetches the config
 * first. dispose releases the center.
 */
package cn.m4399.operate.control.recharge;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.SingleOperateCenter;
import cn.m4399.operate.provider.MARCO;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.operate.provider.SdkConfigProvider;
import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.RechargeOrder;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.callbacks.OnPayFinishedListener;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class SingleRechargeHelper {
    protected static final String TAG = "RechargeHelper";
    private RechargeCenter mRechargeCenter;
    private boolean mInited;
    private boolean supportExcess;

    /**
     * A null listener leaves the no-op default in place, and that default refuses delivery.
     */
    public SingleRechargeHelper(final Activity activity, SingleOperateCenter.SingleRechargeListener listener) {
        if (listener != null) {
            mSingleRechargeListener = listener;
        }

        // Here the result listener is fixed at construction, so every pay made on this center
        // reports through it. This is why rechargeImpl calls pay without a callback.
        mRechargeCenter = new RechargeCenter(activity, true, new OnPayFinishedListener() {
            @Override
            public void onPayFinished(boolean ok, int resultCode, String msg, RechargeOrder rechargeOrder) {
                // The ok flag is dropped. The caller gets only the result code and the message.
                mSingleRechargeListener.onRechargeFinished(resultCode, msg);
            }

            @Override
            public boolean notifyDeliverGoods(boolean consume, RechargeOrder rechargeOrder) {
                // The delivery decision is left to the caller. Whatever it returns goes straight
                // back to the RechargeCenter.
                return mSingleRechargeListener.notifyDeliverGoods(consume, rechargeOrder);
            }
        });
    }

    /**
     * Releases the center. This class never sets mRechargeCenter to null.
     */
    public void dispose() {
        if (mRechargeCenter != null) {
            mRechargeCenter.dispose();
        }
    }

    public void setSupportExcess(boolean supportExcess) {
        this.supportExcess = supportExcess;
    }

    /**
     * 初始化充值模块
     */
    public void init(final JSONObject recSdkConfig) {
        if (recSdkConfig != null) {
            // rec_fail_url becomes the after-sales URL in the settings.
            String urlFailOnSale = recSdkConfig.optString("rec_fail_url");
            String rateStr = recSdkConfig.optString("money_rate");

            OperateCenterConfig opeConfig = OperateCenterConfig.getConfig();
            new RechargeSettings.Builder()
                    .setDebugEnabled(opeConfig.isDebugEnabled())
                    .setGameName(recSdkConfig.optString("name"))
                    .setGameUnion(recSdkConfig.optString("key"))
                    .setOrientation(opeConfig.getOrientation())
                    .setSupportExcess(this.supportExcess)
                    .setGameCurrency(recSdkConfig.optString("money_name"),
                            StringUtils.str2Int(rateStr, 100))
                    .setIsConsoleGame(true).setAfterSalesUrl(urlFailOnSale).create();

            mRechargeCenter.init(recSdkConfig.optJSONObject("pay_config"));

            // Set only for a non-null config. Otherwise the next recharge fetches the config
            // again.
            mInited = true;
        }
    }

    public void recharge(final Context context, final String moneyStr,
                         final String productName) {
        // Stored for rechargeImpl, which reads them after any config fetch has finished.
        je = moneyStr;
        subject = productName;

        if (mInited) {
            preRecharge(context);
        } else {
            onConfigUninited(context);
        }
    }

    /**
     * 如果sdkconfig没有初始化, 先初始化SDk
     */
    private void onConfigUninited(final Context context) {
        SdkConfigProvider sdkConfigPrivider = new SdkConfigProvider(context
                .getApplicationContext());
        sdkConfigPrivider.init(false, new SdkConfigProvider.OnSdkConfigInitedListener() {
            @Override
            public void onSuccess(JSONObject sdkConfig) {
                init(sdkConfig);
                preRecharge(context);
            }

            @Override
            public void onFailure() {
                // PAY_FAILED_INIT_ERROR reports a config fetch failure, the same as the online
                // helper.
                int code = MARCO.PAY_FAILED_INIT_ERROR;
                // Reported with the same message lookup the online helper uses. The listener has
                // no success flag to set.
                mSingleRechargeListener.onRechargeFinished(code,
                        getCodeMsg(code));
            }
        });

    }

    /**
     * 设置是否支持超额充值,然后充值
     */
    private void preRecharge(final Context context) {
        // Pushed before each pay, so a setSupportExcess call made after init still takes effect.
        mRechargeCenter.setSupportExcess(supportExcess);
        rechargeImpl(context);
    }

    private void rechargeImpl(final Context appContext) {
        HashMap<String, String> payParams = new HashMap<String, String>();

        // Only uid, subject, je and jelock are sent. There is no token, user name, server or mark
        // as in the online flow.
        payParams.put("uid", getUid());
        payParams.put("subject", subject);
        payParams.put("je", je);
        payParams.put("jelock", "1");

        FtnnLog.v(TAG, "RechargeHelper, pay params: " + payParams);

        // The result arrives at the listener given in the constructor.
        mRechargeCenter.pay(appContext, payParams);
    }

    private String je;
    private String subject;
    /**
     * No-op default whose notifyDeliverGoods returns false, so without a caller listener no goods
     * are delivered.
     */
    private SingleOperateCenter.SingleRechargeListener mSingleRechargeListener = new SingleOperateCenter.SingleRechargeListener() {

        @Override
        public void onRechargeFinished(int resultCode, String msg) {
        }

        @Override
        public boolean notifyDeliverGoods(boolean consume, RechargeOrder rechargeOrder) {
            return false;
        }
    };

    private String getCodeMsg(int code) {
        return MARCO.eMsgs.get(code, FtnnRes.RStringStr("m4399_ope_pay_failed_unknown_error"));
    }

    /**
     * Accepts the uid only when checkDigitalString approves it, for example "12345". A value such
     * as "abc" is sent as "".
     */
    private String getUid() {
        String uid = SDKEnvironment.getInstance().getUserInfo().getUid();
        if (!StringUtils.checkDigitalString(uid)) {
            uid = "";
        }
        return uid;
    }

}
