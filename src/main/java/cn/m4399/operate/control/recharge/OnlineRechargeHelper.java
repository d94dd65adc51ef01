/*
 * Runs an online recharge in three steps: it configures the recharge settings and a RechargeCenter
 * from a server config object, asks a server for a pay token for the current user, then hands that
 * token, with the amount, mark and product name, to RechargeCenter.pay. recharge stores the
 * request in fields and goes straight to preRecharge once init has run; otherwise it first loads
 * the config through SdkConfigProvider and calls init. Config failures, token failures and the pay
 * result all reach the caller through one OnRechargeFinishedListener field. That field starts as a
 * no-op and is never set to null, so the callbacks need no null check.
 */
package cn.m4399.operate.control.recharge;

import android.content.Context;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.provider.MARCO;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.operate.provider.SdkConfigProvider;
import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.RechargeOrder;
import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.callbacks.OnPayFinishedListener;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.ui.widget.MyProgressDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class OnlineRechargeHelper {
    protected static final String TAG = "RechargeHelper";
    private final SDKEnvironment mSdkEnv;
    private RechargeCenter mRechargeCenter;
    /**
     * Set only by init when it gets a non-null config. It decides whether recharge must fetch the
     * config before paying.
     */
    private boolean mInited;
    /**
     * Read twice: once by init into RechargeSettings, and again by every preRecharge into the
     * RechargeCenter. A change made after init still reaches the center before the next pay.
     */
    private boolean supportExcess;

    public OnlineRechargeHelper(final Context appContext) {
        mSdkEnv = SDKEnvironment.getInstance();
        // Built without a result listener. Each pay call in rechargeImpl passes its own
        // OnPayFinishedListener instead.
        mRechargeCenter = new RechargeCenter(appContext, false);
    }

    public void setSupportExcess(boolean supportExcess) {
        this.supportExcess = supportExcess;
    }

    /**
     * 初始化充值模块
     */
    public void init(final JSONObject recSdkConfig) {
        if (recSdkConfig != null) {
            // money_rate arrives as a string and goes through str2Int with 100 as its default
            // argument.
            String rateStr = recSdkConfig.optString("money_rate");

            OperateCenterConfig opeConfig = OperateCenterConfig.getConfig();
            // setIsConsoleGame(false) marks the online flow. SingleRechargeHelper passes true and
            // also sets an after-sales URL.
            new RechargeSettings.Builder()
                    .setDebugEnabled(opeConfig.isDebugEnabled())
                    .setGameName(recSdkConfig.optString("name"))
                    .setGameUnion(recSdkConfig.optString("key"))
                    .setOrientation(opeConfig.getOrientation())
                    .setSupportExcess(this.supportExcess)
                    .setGameCurrency(recSdkConfig.optString("money_name"),
                            StringUtils.str2Int(rateStr, 100))
                    .setIsConsoleGame(false).create();

            mRechargeCenter.init(recSdkConfig.optJSONObject("pay_config"));

            // A null config leaves this flag false, so the next recharge call goes through
            // onConfigUninited again.
            mInited = true;
        }
    }

    public void recharge(final Context context, final String moneyStr, final String markStr,
                         final String productName,
                         final OperateCenter.OnRechargeFinishedListener listener) {
        // Kept in fields because the config fetch and the token request are asynchronous, and
        // rechargeImpl reads these values later. A second recharge call made before the first
        // finishes overwrites them.
        je = moneyStr;
        mark = markStr;
        subject = productName;

        // A null listener keeps whichever listener was set before, or the no-op default.
        if (listener != null) {
            mOnRechargeFinishedListener = listener;
        }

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
                OnlineRechargeHelper.this.init(sdkConfig);
                // Once init has run, the recharge continues just as if the helper had already been
                // initialised.
                OnlineRechargeHelper.this.preRecharge(context);
            }

            @Override
            public void onFailure() {
                // PAY_FAILED_INIT_ERROR reports a config fetch failure. Its text comes from
                // getCodeMsg.
                int code = MARCO.PAY_FAILED_INIT_ERROR;
                mOnRechargeFinishedListener.onRechargeFinished(false, code,
                        getCodeMsg(code));
            }
        });
    }

    /**
     * 请求token,然后充值
     */
    private void preRecharge(final Context context) {
        // Pushed before every pay, so the center follows the latest setSupportExcess value.
        mRechargeCenter.setSupportExcess(this.supportExcess);
        requestAccessToken(context);
    }

    /**
     * 向服务器请求充值token
     */
    private void requestAccessToken(final Context context) {
        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams rtMoneyParams = new RequestParams();
        // The user's login state and the device description JSON identify the payer to the token
        // endpoint.
        rtMoneyParams.put("state", mSdkEnv.getUserInfo().getState());
        rtMoneyParams.put("device", mSdkEnv.toJSONString());
        rtMoneyParams.put("rtnType", "info"); // rtnType值为info,返回详细信息,含token

        FtnnLog.v(TAG, "rechargeImp, request token params: " + rtMoneyParams);

        // Shown in onStart and hidden in onFinish, so the dialog covers the request whether it
        // succeeds or fails.
        final MyProgressDialog pDialog = MyProgressDialog.create(context,
                FtnnRes.RStringStr("m4399_ope_requesting_recharge"));

        client.post("https://m.payapi.example/openapi/pay.html", rtMoneyParams,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        pDialog.showDialog();
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        pDialog.hideDialog();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        FtnnLog.v(TAG, "onSuccess: [ statusCode=" + statusCode + ", response="
                                + response + "]");

                        // Only code 100 counts as success. Any other code, or a null body, is
                        // reported like a network error with PAY_FAILED_FETCH_TOKEN.
                        if (response != null
                                && response.optInt("code") == 100) {

                            // The token is read from the result object of the reply. The values
                            // stored by recharge join it in rechargeImpl.
                            rechargeImpl(context,
                                    response.optJSONObject("result").optString("token"));

                        } else {
                            onNetworkError();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        FtnnLog.v(TAG, "onSuccess: [ statusCode=" + statusCode + ", errorResponse="
                                + errorResponse + "]");
                        // Both failure overloads, one for a JSON error body and one for a
                        // plain-text body, end in the same PAY_FAILED_FETCH_TOKEN report.
                        onNetworkError();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        FtnnLog.v(TAG, "onSuccess: [ statusCode=" + statusCode
                                + ", responseString=" + responseString + "]");
                        onNetworkError();
                    }

                    // Shared by the non-100 reply case and both HTTP failure cases.
                    private void onNetworkError() {
                        int code = MARCO.PAY_FAILED_FETCH_TOKEN;
                        mOnRechargeFinishedListener.onRechargeFinished(false, code,
                                getCodeMsg(code));
                    }

                });
    }

    private void rechargeImpl(final Context appContext, String token) {
        HashMap<String, String> payParams = new HashMap<String, String>();

        // The token from requestAccessToken ties this pay call to the request made for the user's
        // state.
        payParams.put("token", token);

        payParams.put("uid", mSdkEnv.getUserInfo().getUid());
        payParams.put("uname", mSdkEnv.getUserInfo().getName());
        payParams.put("server", mSdkEnv.getUserInfo().getServer());
        payParams.put("mark", mark);
        payParams.put("subject", subject);
        payParams.put("je", je);
        // jelock is always sent as "1", here and in SingleRechargeHelper.
        payParams.put("jelock", "1");

        FtnnLog.v(TAG, "RechargeHelper, pay params: " + payParams);

        mRechargeCenter.pay(appContext, payParams, new OnPayFinishedListener() {

            @Override
            public void onPayFinished(boolean success, int resultCode,
                                      String msg, RechargeOrder order) {

                // The RechargeCenter's success flag, code and message are passed on unchanged. The
                // order is not forwarded.
                mOnRechargeFinishedListener.onRechargeFinished(success,
                        resultCode, msg);
            }

            @Override
            public boolean notifyDeliverGoods(boolean deliverGoods,
                                              RechargeOrder order) {
                // 在线充值时,强制客户端发货
                return true;
            }
        });
    }

    private String je;
    private String mark;
    private String subject;
    /**
     * No-op default, so a report made before any listener is supplied is simply dropped.
     */
    private OperateCenter.OnRechargeFinishedListener mOnRechargeFinishedListener = new OperateCenter.OnRechargeFinishedListener() {
        @Override
        public void onRechargeFinished(boolean ok, int resultCode, String msg) {
        }
    };

    /**
     * Looks the code up in MARCO.eMsgs. A code with no entry gets the generic unknown-error string
     * instead.
     */
    private String getCodeMsg(int code) {
        return MARCO.eMsgs.get(code, FtnnRes.RStringStr("m4399_ope_pay_failed_unknown_error"));
    }

}
