/*
 * Exchanges a token kept in the "yj_sdk_config" preferences for a current login. updateToken reads
 * the token out of a Base64 value there, posts it with the device info to the exchange endpoint,
 * and wipes those preferences. A reply with code 100 whose result has a state and a uid becomes an
 * OnlineUser, which is stored in SDKEnvironment and sets the login flag. Failures are only logged,
 * so no caller is told the outcome.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.model.userinfo.OnlineUser;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.recharge.thirdparty.codec.binary.Base64;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class TokenExchanger {

    private final static String TAG = "TokenExchanger";
    private Context mAppContext;

    public TokenExchanger(Context context) {
        // The context used is the application context held by OperateCenterConfig, so that config
        // must be set up before construction.
        mAppContext = OperateCenterConfig.getConfig().getAppContext();
    }

    public void updateToken() {
        // 读取老token
        String token = null;
        SharedPreferences ps = null;
        try {
            ps = mAppContext.getSharedPreferences("yj_sdk_config", Context.MODE_PRIVATE);
            String userInfo = ps.getString("userinfo", null);
            String decodedStr = new String(Base64.decodeBase64(userInfo));
            // The token is the last 32 characters of the decoded text: a 40-character value gives
            // substring(8, 40). Text shorter than 32 characters throws, and the catch turns that
            // into a warning with token left null.
            token = decodedStr.substring(decodedStr.length() - 32, decodedStr.length());
        } catch (Exception ex) {
            FtnnLog.w(TAG, "Unable to read old sdk token");
        }

        // 发送更新
        if (token != null) {
            exchangeToken(token);
        }
        
        // Preferences are cleared whenever they were opened, even when no token was read. This
        // happens right after the request is posted and before any reply, so the stored value is
        // gone whatever the exchange outcome.
        if (ps != null) {
            ps.edit().clear().commit();
        }
    }

    private void exchangeToken(String oldToken) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // device信息
        params.put("device",
                SDKEnvironment.getInstance().toJSONString());
        // accesstoken
        params.put("accessToken", oldToken);

        FtnnLog.v(TAG, "exchangeToken, posting request");
        client.post("https://m.gameapi.example/openapi/oauth-migrate.html", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Only code "100" goes on to parseUserInfo with the result object; anything else
                // is just logged.
                if (response != null && response.optString("code").equals("100")) {
                    parseUserInfo(response.optJSONObject("result"));
                } else {
                    FtnnLog.d(TAG, "Unable to exchange token...");
                    FtnnLog.v(TAG, "onSuccess: [ statusCode=" + statusCode + ", response=" + response
                            + "]");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                    Throwable throwable, final JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                FtnnLog.d(TAG, "Unable to exchange token...");
                FtnnLog.v(TAG, "onSuccess: [ statusCode=" + statusCode + ", errorResponse=" + errorResponse
                        + "]");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                    String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                FtnnLog.d(TAG, "Unable to exchange token...");
                FtnnLog.v(TAG, "onSuccess: [ statusCode=" + statusCode + ", responseString=" + responseString
                        + "]");
            }
        });
    }

    private void parseUserInfo(JSONObject userInfo) {
        // Both state and uid must be non-empty; otherwise nothing is stored and the login flag is
        // left as it was. The server for the new OnlineUser is taken from the current
        // environment's user info.
        if (!StringUtils.isEmpty(userInfo.optString("state")) && !StringUtils.isEmpty(userInfo.optString("uid"))) {
            storeUserInfo(new OnlineUser(
                    userInfo,
                    SDKEnvironment.getInstance().getUserInfo().getServer()));
            AccountCenter.setLogin(true);
        }
    }

    /**
     * 保存用户登录信息
     */
    private void storeUserInfo(OnlineUser onlineUser) {
        SDKEnvironment sdkEnvironment = SDKEnvironment.getInstance();
        sdkEnvironment.updateUserInfo(onlineUser);
    }
}
