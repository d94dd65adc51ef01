/*
 * Drives a login. LoginValidator first checks the stored session with the server, and a pass is
 * reported at once. A failure that carries the OAuth2 login page address opens LoginActivity on
 * that page instead. LoginUrlHandler sends the web login's outcome back through the static
 * onLoginFinished, so the listener is kept in a static field that both paths share.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.content.Intent;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.model.userinfo.OnlineUser;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.MARCO;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.operate.ui.activity.LoginActivity;
import cn.m4399.recharge.utils.common.FtnnLog;

public class LoginHelper {

    protected static final String TAG = "LoginHelper";

    private LoginValidator mLoginValidator = new LoginValidator();
    /**
     * No-op default, so callbacks can run before any listener is given. Each login call with a
     * non-null listener replaces it for every later result, including ones from the web login.
     */
    private static OperateCenter.OnLoginFinishedListener mListener = new OperateCenter.OnLoginFinishedListener() {
        @Override
        public void onLoginFinished(boolean isLogin, int statusCode,
                User user) {

        }
    };

    public void login(final Context context, OperateCenter.OnLoginFinishedListener listener) {
        if (listener != null) {
            mListener = listener;
        }
        // false selects full login mode, so the validator reports every failure here instead of
        // suppressing it.
        mLoginValidator.validate(false,
                new LoginValidator.OnValidatedListener() {

                    @Override
                    public void onValidatePass(User user) {
                        mListener.onLoginFinished(true,
                                MARCO.LOGIN_SUCCESS,
                                user);
                        AccountCenter.setLogin(true);
                    }

                    @Override
                    public void onValidateFail(String resultUrl) {
                        // A null result means the server gave no usable reason or the network
                        // failed. A non-null string is either the OAuth2 page address or a server
                        // message, and only the address leads to the web login.
                        if (resultUrl != null) {
                            if (resultUrl
                                    .startsWith("https://ptlogin.gameportal.example/oauth2/")) {
                                oauth2Login(context, resultUrl);
                            } else {
                                mListener.onLoginFinished(false,
                                        MARCO.LOGIN_FAILED_GAME_INFO_ERROR,
                                        new User());
                            }
                        } else {
                            mListener.onLoginFinished(false,
                                    MARCO.LOGIN_FAILED_ERROR_UNKNOWN,
                                    new User());
                        }
                    }
                });
    }

    private void oauth2Login(Context context, String loginUrl) {
        FtnnLog.v(TAG, "oauth2Login: " + loginUrl);
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("login_url", loginUrl);
        context.startActivity(intent);
    }

    /**
     * Entry point for the web login result. On success the user info must be non-null: it is
     * stored in the environment, its name joins the cached account list, and the login flag is set
     * before the listener is called. Failures pass the caller's status code with an empty User.
     */
    public static void onLoginFinished(boolean isLogin,
            int statusCode,
            OnlineUser userInfo) {
        if (isLogin) {
            SDKEnvironment.getInstance().updateUserInfo(userInfo);
            AccountProvider.getInstance().addAccount(userInfo.getName());
            AccountCenter.setLogin(true);
            mListener
                    .onLoginFinished(isLogin,
                                     MARCO.LOGIN_SUCCESS,
                                     new User(userInfo.getUid(),
                                             userInfo.getName(),
                                             userInfo.getNick(),
                                             userInfo.getState()));
        } else {
            mListener.onLoginFinished(false, statusCode, new User());
        }
    }
}
