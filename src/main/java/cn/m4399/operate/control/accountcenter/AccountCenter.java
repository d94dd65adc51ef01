/*
 * Front door for the account features. Login and logout are handed to LoginHelper and
 * LogoutHelper, cached account names go through the AccountProvider singleton, and the current
 * user is read from the shared SDKEnvironment. A process-wide login flag lives here. The
 * validator, login, logout and token-exchange code change it through setLogin, which also shows or
 * hides the floating assistant window on the main thread. Construct an instance first so the
 * AccountProvider is initialised with the application context.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.control.assitant.PopWindowAssitant;
import cn.m4399.operate.model.userinfo.UserInfo;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.recharge.utils.common.FtnnLog;

public class AccountCenter {
    protected static final String TAG = "AccountManager";

    private static boolean mIsLogin;

    private SDKEnvironment mSdkEnv = SDKEnvironment.getInstance();
    private LoginHelper mLoginHelper = new LoginHelper();
    private AccountProvider mAccountProvider;

    private static final int SHOW_ASSIS = 0;
    private static final int HIDE_ASSIS = 1;

    /**
     * Posting through the main looper lets setLogin be called from network callbacks while the pop
     * window is still created and disposed on the UI thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case SHOW_ASSIS:
                PopWindowAssitant.getInstance().createPopWindow();
                break;
            case HIDE_ASSIS:
                PopWindowAssitant.getInstance().dispose();
                break;
            }
            return false;
        }

    });

    public AccountCenter(Context appContext) {
        mAccountProvider = AccountProvider.getInstance().init(appContext);
    }

    // Login
    public void login(Context context, OperateCenter.OnLoginFinishedListener listener) {
        mLoginHelper.login(context, listener);
    }

    // Logout
    public void logout(OperateCenter.OnLogoutFinishedListener listener) {
        LogoutHelper.logout(listener);
    }

    // Check if is login
    public static boolean isLogin() {
        return mIsLogin;
    }

    /**
     * Logging in always posts a show request, even when already logged in. Logging out posts a
     * hide only on a true-to-false change, so repeated logouts do not dispose the window again.
     */
    static void setLogin(boolean isLogin) {
        FtnnLog.i(TAG, "setLogin : " + isLogin);
        if (isLogin) {
            mIsLogin = isLogin;
            mainHandler.sendEmptyMessage(SHOW_ASSIS);
        } else {
            if (isLogin != mIsLogin) {
                mainHandler.sendEmptyMessage(HIDE_ASSIS);
            }
            mIsLogin = isLogin;
        }
    }

    /**
     * 设置区服信息
     * 
     * @param server
     */
    public void setServer(String server) {
        mSdkEnv.setServer(server);
        FtnnLog.v(TAG, "After server set, UserInfo: "
                + mSdkEnv.getUserInfo());
    }

    /**
     * 从本地移除帐号
     * 
     * @param account 待移除的帐号
     */
    public boolean removeCacheAccount(String account) {
        FtnnLog.v(TAG, "After account: " + account + "removed, account list: "
                + mAccountProvider.getAccountsString());
        return mAccountProvider.removeAccount(account);
    }

    /**
     * 获取当前缓存帐号列表
     */
    public String[] getCacheAccounts() {
        return AccountProvider.getInstance().getAccounts();
    }

    /**
     * Clears the stored user and drops the login flag, which hides the assistant window if the
     * flag was set.
     */
    public static void clearCurrentAccount() {
        SDKEnvironment.getInstance().clearUserInfo();
        AccountCenter.setLogin(false);
        FtnnLog.v(TAG, "After clean current account, UserInfo: "
                + SDKEnvironment.getInstance().getUserInfo());
    }

    /**
     * 获取当前登录帐号
     */
    public User getCurrentAccount() {
        UserInfo userInfo = mSdkEnv.getUserInfo();
        return new User(userInfo.getUid(), userInfo.getName(),
                userInfo.getNick(),
                userInfo.getState());
    }

}
