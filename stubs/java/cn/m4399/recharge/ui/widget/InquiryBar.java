/*
 * Stand-in for the recharge library's balance bar: asks the pay server (the stand-in server in
 * stubs/server) for a uid's youbi balance and shows it between a prefix and a suffix.
 */
package cn.m4399.recharge.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class InquiryBar extends TextView {

    static final String BALANCE_URL = "https://m.payapi.example/openapi/youbi.html";

    private String mPrefix = "";
    private String mSuffix = "";
    private String mBalance = "";

    public interface OnInquiryFinihsedListener {
        void onInquiryFinished(boolean success, String eMsg, String youbi);
    }

    public InquiryBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInquiryPrefix(String prefix) {
        mPrefix = prefix;
        refresh();
    }

    public void setInquirySuffix(String suffix) {
        mSuffix = suffix;
        refresh();
    }

    public void setYoubiBalance(String balance) {
        mBalance = balance;
        refresh();
    }

    private void refresh() {
        setText(mPrefix + mBalance + mSuffix);
    }

    public void startInquiry(String uid, String accessToken, String gameUnion,
                             final OnInquiryFinihsedListener listener) {
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("access_token", accessToken);
        params.put("game_union", gameUnion);
        new AsyncHttpClient().post(BALANCE_URL, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject result = response.optJSONObject("result");
                if (response.optInt("code") == 100 && result != null) {
                    String youbi = result.optString("youbi");
                    setYoubiBalance(youbi);
                    listener.onInquiryFinished(true, "", youbi);
                } else {
                    listener.onInquiryFinished(false, response.optString("message"), null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                listener.onInquiryFinished(false, String.valueOf(throwable), null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                listener.onInquiryFinished(false, String.valueOf(throwable), null);
            }
        });
    }
}
