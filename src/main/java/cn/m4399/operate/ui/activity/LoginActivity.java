/*
 * Runs the login flow along one of two paths chosen in onCreate. If no activity answers the OAuth
 * action intent, it shows a layout whose web fragment loads the login URL from the intent and
 * watches for the callback page, whose body goes to a JavaScript interface. Otherwise it launches
 * that activity with the game's client ID and, on a result, exchanges the returned refresh token
 * for user info over HTTP. Most outcomes end in onLoginFinished, which reports to LoginHelper and
 * finishes the activity; the web callback page instead finishes directly.
 */
package cn.m4399.operate.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.control.accountcenter.LoginHelper;
import cn.m4399.operate.control.accountcenter.LoginUrlHandler;
import cn.m4399.operate.model.userinfo.OnlineUser;
import cn.m4399.operate.provider.MARCO;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.operate.ui.fragment.CustomWebClient;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.ui.widget.MyProgressDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class LoginActivity extends FragmentActivity {

    public static final String TAG = "LoginActivity";
    /**
     * Value of the response "code" field that marks a successful token exchange; any other code is
     * reported as an OAuth access failure.
     */
    public static final String SSO_REFRESH_TOKEN_REQUEST_SUCCESS = "100";

    /**
     * Set only on the web path, from the "login_url" extra.
     */
    private String loginUrl;

    /**
     * Created in onSSOLoginSuccess, then shown and hidden by the request's start and finish
     * callbacks.
     */
    private MyProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme and window feature are applied before any setContentView, since
        // requestWindowFeature throws once content has been added.
        this.setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
        // 旋转屏幕
        this.setRequestedOrientation(OperateCenterConfig.getConfig().getOrientation());
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 检查是否已安装游戏盒子
        Intent ssoIntent = new Intent("com.m4399.gamecenter.action.OAUTH");
        List<ResolveInfo> infos = this.getPackageManager()
                .queryIntentActivities(ssoIntent, PackageManager.GET_INTENT_FILTERS);
        // An empty match list means no activity can handle the intent, so the web login is used
        // instead.
        if (infos.size() == 0) {
            FtnnLog.i(TAG, "OAuth2 Login...");
            // 使用OAuth2.0授权登陆
            setContentView(FtnnRes.RLayout("m4399_ope_activity_login"));
            this.loginUrl = getIntent().getStringExtra("login_url");
            initWebView();
        } else {
            FtnnLog.i(TAG, "SSO Login...");
            // 已安装游戏盒子，使用SSO单点登录
            FtnnLog.d(TAG, "CLIENT_ID:" + SDKEnvironment.getInstance().getGameInfo().getClientId());
            ssoIntent.putExtra("client_id", SDKEnvironment.getInstance().getGameInfo().getClientId());
            // Request code 0 is never checked in onActivityResult, which branches only on the
            // result code.
            startActivityForResult(ssoIntent, 0);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancel, missing data and any other result code all map to the same user-cancelled
        // failure.
        if (resultCode == RESULT_CANCELED) {
            onLoginFinished(false, MARCO.LOGIN_FAILED_USER_CANCELLED, null);
        } else if (resultCode == RESULT_OK) {
            FtnnLog.d(TAG, "RESULT_CODE:RESULT_OK");
            if (data != null) {
                FtnnLog.d(TAG, "REFRESH_TOKEN:" + (data.getStringExtra("refresh_token") == null ? null : "***"));
                FtnnLog.d(TAG, "ACCOUNT_TYPE:" + data.getStringExtra("account_type"));
                String refreshToken = data.getStringExtra("refresh_token");
                String accountType = data.getStringExtra("account_type");
                // A missing uid extra becomes the string "0": getLongExtra returns the default 0
                // and concatenation yields "0".
                String uid = data.getLongExtra("uid", 0) + "";
                onSSOLoginSuccess(refreshToken, uid, accountType);
            } else {
                FtnnLog.d(TAG, "RESULT_DATA:NULL");
                onLoginFinished(false, MARCO.LOGIN_FAILED_USER_CANCELLED, null);
            }
        } else {
            FtnnLog.d(TAG, "RESULT_CODE:OTHER");
            onLoginFinished(false, MARCO.LOGIN_FAILED_USER_CANCELLED, null);
        }
    }

    /**
     * SSO单点登陆成功获得认证信息成功
     * 
     * @param refreshToken
     * @param uid
     * @param accountType
     *            账户类型
     */
    private void onSSOLoginSuccess(String refreshToken, String uid, final String accountType) {
        // Hides the activity window while the request runs, leaving only the progress dialog
        // visible.
        setVisible(false);
        progressDialog = MyProgressDialog.create(LoginActivity.this,
                FtnnRes.RStringStr("m4399_ope_loading_page"));

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.add("refresh_token", refreshToken);
        // The device field is a JSON string built by SDKEnvironment from the uid.
        params.add("device", SDKEnvironment.getInstance().toJSONString(uid));
        FtnnLog.v(TAG, "SSO LOGIN GETINFO PARAMS: "
                + (refreshToken == null ? params : params.toString().replace(refreshToken, "***")));
        FtnnLog.v(TAG, "SSO LOGIN GETINFO URL: https://m.gameapi.example/openapi/oauth-getInfoByRefresh.html");
        client.post("https://m.gameapi.example/openapi/oauth-getInfoByRefresh.html", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        FtnnLog.d(TAG, "SSO LOGIN SUCCESS RESULT: " + response);
                        // A missing code yields an empty string from optString and takes the
                        // failure branch.
                        String code = response.optString("code");
                        if (code.equals(SSO_REFRESH_TOKEN_REQUEST_SUCCESS)) {
                            // The user is built from the "result" object and the server of the
                            // current user info; the account type from the single-sign-on result
                            // is attached afterwards.
                            OnlineUser onlineUser = new OnlineUser(
                                    response.optJSONObject("result"),
                                    SDKEnvironment.getInstance().getUserInfo().getServer());
                            onlineUser.setAccountType(accountType);
                            onLoginFinished(true, MARCO.LOGIN_SUCCESS, onlineUser);
                        } else {
                            onLoginFinished(false, MARCO.LOGIN_FAILED_UNABLE_ACCESS_OAUTH2, null);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        FtnnLog.d(TAG, "SSO LOGIN FAILURE RESULT: " + responseString);
                        onLoginFinished(false, MARCO.LOGIN_FAILED_UNABLE_ACCESS_OAUTH2, null);
                    }

                    @Override
                    public void onStart() {
                        // onStart and onFinish bracket the request, so the dialog shows before
                        // sending and hides after either success or failure.
                        progressDialog.showDialog();
                        super.onStart();
                    }

                    @Override
                    public void onFinish() {
                        progressDialog.hideDialog();
                        super.onFinish();
                    }
                });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The single-sign-on path has no web page.
                if (customWebFragment != null) {
                    customWebFragment.onKeyCodeBack();
                }
        }

        // Returns false even after passing Back on, so the event counts as unhandled.
        return false;
    }

    /**
     * Stays null on the single-sign-on path, which onKeyDown checks before passing Back on.
     */
    private CustomWebFragment customWebFragment;

    private void initWebView() {
        // The fragment comes from the inflated login layout, so this must run after
        // setContentView; a layout without that ID would leave it null and fail on the next call.
        customWebFragment = (CustomWebFragment) getSupportFragmentManager().findFragmentById(
                FtnnRes.RId("login_webview"));
        customWebFragment.setTitle(FtnnRes.RStringStr("m4399_ope_login_title"));
        customWebFragment.setCloseButtonText(FtnnRes.RStringStr("m4399_ope_back"));
        // The page reaches the handler as window.LoginNativeInterface; onPageFinished calls it by
        // that name, so both must match.
        customWebFragment.addJavascriptInterface(new LoginUrlHandler(), "LoginNativeInterface");
        // Set before loadUrl so callbacks for the first load reach this client.
        customWebFragment.setWebClient(customWebClient);
        customWebFragment.loadUrl(loginUrl);
    }

    private CustomWebClient customWebClient = new CustomWebClient() {
        @Override
        public void onPageStarted(CustomWebFragment customWebFragment, WebView webview, String url,
                                  Bitmap favicon) {
            // Hides the window as soon as the callback page starts loading, so its raw body is not
            // shown to the user.
            if (url.contains("http://m.gameapi.example/openapi/oauth-callback.html")) {
                // 隐藏WebView界面
                customWebFragment.getActivity().setVisible(false);
            }
            super.onPageStarted(customWebFragment, webview, url, favicon);
        }

        @Override
        public void onPageFinished(CustomWebFragment customWebFragment, WebView webview, String url) {
            if (url.contains("http://m.gameapi.example/openapi/oauth-callback.html")) {
                FtnnLog.d(TAG, "onPageFinished:Finish URL=" + url);
                // Sends the page's HTML body to parseLoginResponse on the injected handler, then
                // finishes directly rather than through onLoginFinished.
                webview.loadUrl("javascript:window.LoginNativeInterface.parseLoginResponse(document.body.innerHTML);");
                LoginActivity.this.finish();
            }
            super.onPageFinished(customWebFragment, webview, url);
        }

        @Override
        public void onCloseWebView(CustomWebFragment customWebFragment) {
            onLoginFinished(false, MARCO.LOGIN_FAILED_USER_CANCELLED, null);
        }

    };

    /**
     * 登陆完成
     * 
     * @param loginSuccess
     * @param onlineUser
     */
    private void onLoginFinished(boolean loginSuccess, int resultCode, OnlineUser onlineUser) {
        // Reports before finishing; callers rely on this to end the activity and do not call
        // finish themselves.
        LoginHelper.onLoginFinished(loginSuccess, resultCode, onlineUser);
        LoginActivity.this.finish();
    }

}
