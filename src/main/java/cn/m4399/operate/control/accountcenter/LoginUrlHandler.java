/*
 * Receives the JSON that the web login page passes to JavaScript. It turns a successful response
 * into an OnlineUser and hands every parsed outcome to LoginHelper's static onLoginFinished.
 */
package cn.m4399.operate.control.accountcenter;

import android.webkit.JavascriptInterface;

import cn.m4399.operate.model.userinfo.OnlineUser;
import cn.m4399.operate.provider.MARCO;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.recharge.utils.common.FtnnLog;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUrlHandler {
    protected static final String TAG = "LoginUrlHandler";

    /**
     * 将登录返回值数据json解析、属性化，解析后交给登录类进一步处理
     * 
     * @param inputStr 登录返回的json
     */
    @JavascriptInterface
    public void parseLoginResponse(String inputStr) {
        FtnnLog.v(TAG, "parseLoginResponse: "
                + inputStr);
        // A null string reports nothing, so the login listener is not called in that case.
        if (inputStr != null) {
            // 解析JSON数据
            JSONObject json = null;
            // Unparseable text is reported as a failure once. json then stays null, so the checks
            // below are skipped and no second report follows.
            try {
                json = new JSONObject(inputStr);
            } catch (JSONException e) {
                e.printStackTrace();
                // 解析结果:失败
                onLoginFinished(false, MARCO.LOGIN_FAILED_UNABLE_ACCESS_OAUTH2, null);
            }
            // Only code "100" counts as success. The user is built from the "result" object
            // together with the server already set in the environment, and account_type is copied
            // from the same object.
            if (json != null) {

                // 解析结果:成功
                if (json != null && json.optString("code").equals("100")) {
                    // 封装用户信息
                    OnlineUser userInfo = new OnlineUser(json.optJSONObject("result"),
                            SDKEnvironment.getInstance().getUserInfo().getServer());
                    // 获取用户类型
                    String type = json.optJSONObject("result").optString("account_type");
                    userInfo.setAccountType(type);

                    // 通知上层登录成功
                    onLoginFinished(true,
                            MARCO.LOGIN_SUCCESS,
                            userInfo);

                } else {
                    // 解析结果:失败
                    onLoginFinished(false, MARCO.LOGIN_FAILED_UNABLE_ACCESS_OAUTH2, null);
                }
            }
        }
    }

    private void onLoginFinished(boolean isLogin,
            int statusCode,
            OnlineUser user) {
        LoginHelper.onLoginFinished(isLogin, statusCode, user);
    }
}
