/*
 * Checks the locally stored session against the server and reports pass or fail to one listener.
 * validate records the mode and listener, then usually posts the device info, the stored state and
 * code, and the cached account names. The JSON reply becomes either a refreshed OnlineUser or a
 * failure carrying a login address, a message or null. Each outcome also sets AccountCenter's
 * login flag, and a pass writes the new user into SDKEnvironment. In validate-only mode most
 * failures are kept from the listener, and a network failure with a stored state and code counts
 * as a pass.
 */
package cn.m4399.operate.control.accountcenter;

import cn.m4399.operate.User;
import cn.m4399.operate.model.userinfo.OnlineUser;
import cn.m4399.operate.model.userinfo.UserInfo;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class LoginValidator {
    protected static final String TAG = "LoginValidator";

    public interface OnValidatedListener {
        void onValidatePass(User user);

        void onValidateFail(String resultUrl);
    }

    private SDKEnvironment mSdkEnv;
    /**
     * The response callbacks read this field and mListener when the reply arrives, so both follow
     * the mode and listener of the most recent validate call.
     */
    private boolean mValOnly;
    private OnValidatedListener mListener = new OnValidatedListener() {

        @Override
        public void onValidatePass(User user) {

        }

        @Override
        public void onValidateFail(String resultUrl) {

        }
    };

    public LoginValidator() {
        mSdkEnv = SDKEnvironment.getInstance();
    }

    /**
     * validateOnly true only asks whether the session still holds. false is part of a login and
     * always reaches the server.
     */
    public void validate(boolean validateOnly,
            OnValidatedListener listener) {
        mValOnly = validateOnly;
        if (listener != null) {
            mListener = listener;
        }

        // uid或state为空时视为没有登录过; 仅验证时直接通知上层
        UserInfo info = SDKEnvironment.getInstance().getUserInfo();
        FtnnLog.v(TAG, "validate:"
                + " to validate info: [ mValOnly: " + validateOnly
                + ", info: " + info + "]");

        // With both uid and state stored, either mode asks the server. Without them, validate-only
        // fails at once directly to the listener and leaves the login flag unchanged. Login mode
        // still posts, and a reply of code 99 or 98 can then carry the login address.
        if (!StringUtils.isEmpty(info.getUid()) && !StringUtils.isEmpty(info.getState())) {
            validateOnServer();
        } else {
            if (validateOnly) {
                mListener.onValidateFail(null);
            } else {
                // login
                validateOnServer();
            }
        }
    }

    private void validateOnServer() {
        AsyncHttpClient client = new AsyncHttpClient();
        // Values are read from the environment at call time. usernames is the cached account list
        // as one string from AccountProvider.
        RequestParams params = new RequestParams();
        // device信息
        params.put("device",
                SDKEnvironment.getInstance().toJSONString());
        // state
        params.put("state", mSdkEnv.getUserInfo().getState());
        // code
        params.put("code", mSdkEnv.getUserInfo().getCode());
        // usernames
        params.put("usernames", AccountProvider.getInstance()
                .getAccountsString());
        // 是否开启topbar
        params.put("topbar", "true");

        FtnnLog.v(TAG, "validateOnServer, posting request");
        // Both failure overloads, for JSON and for plain-text error bodies, end in onNetworkError,
        // so every transport failure is handled the same way.
        client.post("https://m.gameapi.example/openapi/oauth.html", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                FtnnLog.v(TAG, "validateOnServer, onSuccess: [ statusCode="
                        + statusCode
                        + ", response="
                        + response
                        + "]");
                parseValResult(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                    Throwable throwable, final JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                FtnnLog.v(TAG, "validateOnServer, onFailure: [ statusCode="
                        + statusCode
                        + ", errorResponse="
                        + errorResponse
                        + "]");
                onNetworkError();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                    String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                FtnnLog.v(TAG, "validateOnServer, onFailure: [ statusCode="
                        + statusCode
                        + ", responseString="
                        + responseString
                        + "]");
                onNetworkError();
            }
        });
    }

    /**
     * A null body counts as a network error. Code "100" with a result object passes. State, code,
     * server and account type are kept from the local info, while nick, uid, phone, username,
     * avatar and access token come from the reply. JSON nulls in nick, bindedphone and username
     * become empty strings.
     */
    private void parseValResult(JSONObject result) {
        if (result != null) {
            String code = result.optString("code");
            JSONObject userJson = result.optJSONObject("result");

            if (code.equals("100") && userJson != null) {

                String state = mSdkEnv.getUserInfo().getState();
                String codes = mSdkEnv.getUserInfo().getCode();
                String nick = userJson.isNull("nick") ? "" : userJson.optString("nick");
                String uid = userJson.optString("uid");
                String bindedphone = userJson.isNull("bindedphone") ? ""
                        : userJson.optString("bindedphone");
                String uname = userJson.isNull("username") ? "" : userJson.optString("username");
                String server = mSdkEnv.getUserInfo().getServer();
                String avatar = userJson.optString("avatar_middle");
                String accessToken = userJson.optString("access_token");
                String accountType = mSdkEnv.getUserInfo().getAccountType();

                OnlineUser userInfo = new OnlineUser(state,
                        codes,
                        uname,
                        nick,
                        uid,
                        bindedphone,
                        server,
                        avatar,
                        accessToken,
                        accountType);
                onValidatePass(userInfo);

            } else if (code.equals("99")
                    || code.equals("98")) {
                // For code 99 or 98, the result string is passed on as-is when it starts with the
                // OAuth2 login prefix, and LoginHelper then opens LoginActivity on it. Otherwise
                // the message text is passed, which LoginHelper reports as a game info error.
                String url = result.optString("result");
                if (url.startsWith("https://ptlogin.gameportal.example/oauth2")) {
                    onValidateFail(url);
                } else {
                    onValidateFail(result.optString("message"));
                }
            } else {
                // Any other code, or code 100 without a result object, fails with null.
                onValidateFail(null);
            }
        } else {
            onNetworkError();
        }
    }

    /**
     * Used only by onNetworkError, to pass with the info already stored.
     */
    private void onValidatePass() {
        onValidatePass(mSdkEnv.getUserInfo());
    }

    /**
     * The flag is set before the environment is updated. The User given to the listener is built
     * from the same info that was stored.
     */
    private void onValidatePass(UserInfo userInfo) {
        AccountCenter.setLogin(true);
        SDKEnvironment.getInstance().updateUserInfo(userInfo);
        mListener.onValidatePass(new User(userInfo.getUid(),
                userInfo.getName(),
                userInfo.getNick(),
                userInfo.getState()));
    }

    /**
     * Always clears the login flag. In validate-only mode the listener is not told.
     */
    private void onValidateFail(String resultStr) {
        AccountCenter.setLogin(false);
        if (mValOnly) {
            return;
        }
        mListener.onValidateFail(resultStr);
    }

    /**
     * In login mode any network failure fails with null. In validate-only mode a stored state and
     * code are accepted offline and counted as a pass. Without them the listener is told of the
     * failure, unlike in onValidateFail.
     */
    private void onNetworkError() {
        if (!mValOnly) {
            AccountCenter.setLogin(false);
            mListener.onValidateFail(null);
        } else {
            UserInfo info = mSdkEnv.getUserInfo();
            if (!StringUtils.isEmpty(info.getState()) && !StringUtils.isEmpty(info.getCode())) {
                onValidatePass();
            } else {
                AccountCenter.setLogin(false);
                mListener.onValidateFail(null);
            }
        }
    }

}
