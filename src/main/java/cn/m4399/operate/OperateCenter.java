/*
 * Exposes the online-game SDK through one lazily created shared instance that forwards each call
 * to helper objects built in init. init stores the application context, sets up the shared
 * SDKEnvironment, builds the initializer, data collector, account center and recharge helper, then
 * starts online initialization. When the config arrives, data collection, recharge, the pop window
 * and an update check start, and the login state is passed to the caller's listener. The helper
 * fields stay null until init runs, so any method that uses them needs init first. destroy tears
 * the helpers down and clears the shared instance, so a later getInstance returns a new,
 * uninitialized object.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.control.accountcenter.AccountCenter;
import cn.m4399.operate.control.assitant.PopWindowAssitant;
import cn.m4399.operate.control.collect.DataCollector;
import cn.m4399.operate.control.initilize.OnlineInitilizer;
import cn.m4399.operate.control.recharge.OnlineRechargeHelper;
import cn.m4399.operate.control.update.UpgradeController;
import cn.m4399.operate.model.callback.Callbacks;
import cn.m4399.operate.provider.GloabListenerProvider;
import cn.m4399.operate.provider.MARCO;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import org.json.JSONObject;

/**
 * 处理类：对外开放的方法处理
 */
public class OperateCenter {

    /**
     * Log tag passed to FtnnLog.
     */
    protected static final String TAG = "OperateCenter";
    /**
     * Shared instance: getInstance creates it and destroy clears it.
     */
    private static OperateCenter mInstance;

    /**
     * Application context taken from init's argument, not the Activity itself; every helper is
     * built with it.
     */
    private Context mAppContext;
    /**
     * The four helper fields are assigned only in init and are null before it, so delegating
     * methods throw NullPointerException if called first.
     */
    private OnlineInitilizer mInitilizer;
    private AccountCenter mAccountManager;
    private DataCollector mDataCollector;
    private OnlineRechargeHelper mRechargeHelper;

    /**
     * 单例类，强制使用单例模式
     */
    private OperateCenter() {
    }

    /**
     * 销毁和手动回收资源，使用OperateCenter 的Activity 必须要调用
     */
    public void destroy() {
        // Teardown runs in a fixed order: collector, pop window, upgrade controller, then clearing
        // the instance. Any Throwable is caught and printed, so if one step throws (for example,
        // destroy before init, with mDataCollector null), the later steps, including clearing
        // mInstance, do not run.
        try {
            mDataCollector.finalize();
            PopWindowAssitant.getInstance().destroy();
            UpgradeController.destroy();
            super.finalize();
            // Once cleared, the next getInstance builds a fresh object whose fields are all null,
            // so init must be called again.
            mInstance = null;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 实例化OperateCenter.
     *
     * @return
     */
    public static OperateCenter getInstance() {
        // Locking on the class means concurrent first calls create only one instance; the return
        // reads the field after the lock is released.
        synchronized (OperateCenter.class) {
            if (mInstance == null) {
                mInstance = new OperateCenter();
            }
        }
        return mInstance;
    }

    /**
     * 初始化游戏。<br>
     * 注：请在游戏启动时调用该方法。回调参数说明：用户切换用户的回调需要使用{@link #setSwitchUserAccountListener}。
     *
     * @param context  当前使用的{@link android.app.Activity Activity}。
     * @param listener 用户登陆状态的监听器。
     */
    public void init(final Context context, OnInitGloabListener listener) {
        // The listener is stored in the shared GloabListenerProvider and is also captured by the
        // init callback below.
        GloabListenerProvider.getInstance().setInitGloabListener(listener);

        // SDKEnvironment is initialized before the helpers are constructed, and all of them get
        // the same application context.
        mAppContext = context.getApplicationContext();
        SDKEnvironment.getInstance().init(mAppContext);
        mInitilizer = new OnlineInitilizer(mAppContext);
        mDataCollector = new DataCollector(mAppContext);
        mAccountManager = new AccountCenter(mAppContext);
        mRechargeHelper = new OnlineRechargeHelper(mAppContext);
        // onlineInitilize reports through two callbacks. The config callback starts collection,
        // recharge, the pop window and the update check in that order. The login-state callback
        // forwards the result to the caller.
        mInitilizer.onlineInitilize(new Callbacks.OnSdkInitFinishedListener() {

            @Override
            public void onConfigInited(JSONObject sdkConfig) {
                // Logs the full config received from initialization at verbose level.
                FtnnLog.v(TAG, "OperateCenter, init, onConfigInited: " + sdkConfig);
                // 启动数据收集系统
                mDataCollector.start(sdkConfig);
                // 启动充值系统，请保证网络畅通
                mRechargeHelper.init(sdkConfig);
                // 弹窗模式
                PopWindowAssitant.getInstance().createPopWindow();

                // 检查更新，假定初始化方法一定在aty.onCreate中执行
                UpgradeController.getInstance(context).doCheck();
            }

            // 每次初始化SDK，都会调用该方法。
            @Override
            public void onLoginStateInited(boolean isLogin, User user) {
                // Passes isLogin and user through unchanged to the OnInitGloabListener given to
                // init.
                listener.onInitFinished(isLogin, user);
            }
        });
    }

    /**
     * 设置切换用户监听器
     *
     * @param listener
     */
    public void setSwitchUserAccountListener(OnSwitchUserAccountListener listener) {
        // This listener is not passed to init, so it must be set separately to receive
        // account-switch results.
        GloabListenerProvider.getInstance().setSwitchUserAccountListener(listener);
    }

    /**
     * 检查更新<br>
     * 根据游戏是否适配4399的上传、更新功能，判断是否可以手动更新。
     * 注:无论游戏是否适配自动更新，调用该方法，SDK都会显示提醒（是否需要更新）的对话框。
     *
     * @param context               当前使用的{@link android.app.Activity Activity}。
     * @param checkResponseListener 回调方法,该方法参考{@link cn.m4399.operate.model.callback.Callbacks.OnCheckFinishedListener}。
     */
    public void doCheck(final Context context,
                        final Callbacks.OnCheckFinishedListener checkResponseListener) {
        // If auto update is adapted, the method returns early and checkResponseListener is never
        // called.
        boolean isAutoupdateEnabled = SDKEnvironment.getInstance().getGameInfo().isAutoupdateEnabled();
        // 游戏自动更新已经适配，就不需要进行手动更新。
        if (isAutoupdateEnabled) {
            FtnnLog.i(TAG, "Autoupdae has been adapted, and manual update is forbit.");
            return;
        }
        UpgradeController.getInstance(context).doCheck(checkResponseListener);
    }

    /**
     * 下载更新<br>
     * 根据游戏是否适配4399的上传、更新功能，判断是否可以手动更新。
     * 注：无论游戏是否适配自动更新，只有先调用doCheck，SDK才会显示确定下载的对话框。
     *
     * @param context          当前使用的{@link android.app.Activity Activity}。
     * @param downloadListener 回调方法,该方法参考{@link cn.m4399.operate.model.callback.Callbacks.OnDownloadListener}。
     */
    public void doDownload(final Context context,
                           final Callbacks.OnDownloadListener downloadListener) {
        // Unlike doCheck, there is no auto-update test here; the call is forwarded directly.
        UpgradeController.getInstance(context).doDownload(downloadListener);
    }

    /**
     * 安装更新<br>
     * 根据游戏是否适配4399的上传、更新功能，判断是否可以手动更新。
     * 注：调用doDownload方法后，再调用该方法。
     *
     * @param context 当前使用的{@link android.app.Activity Activity}。
     */
    public void doInstall(final Context context) {
        UpgradeController.getInstance(context).doInstall();
    }

    /**
     * 登陆<br>
     * 在初始化后，调用该方法，强制用户登录。
     * 回调参数说明：用户切换用户的回调需要使用{@link #setSwitchUserAccountListener}。
     *
     * @param context  当前使用的{@link android.app.Activity Activity}。
     * @param listener 登陆状态的监听器。
     */
    public void login(final Context context, final OnLoginFinishedListener listener) {
        // context must be an Activity. Otherwise the cast throws ClassCastException after the
        // login has already been started.
        mAccountManager.login(context, listener);
        // 弹窗模式
        PopWindowAssitant.getInstance().setPopActivity((Activity) context);
    }

    /**
     * 切换用户<br>
     * 在初始化后，调用该方法，强制用户重新登录。
     * 回调参数说明：用户切换用户的回调需要使用{@link #setSwitchUserAccountListener}。
     *
     * @param context  当前使用的{@link android.app.Activity Activity}。
     * @param listener 登陆状态的监听器。
     */
    public void switchAccount(final Context context, final OnLoginFinishedListener listener) {
        // Logout is requested with no listener, and login starts immediately afterwards on the
        // same account center.
        logout(null);
        mAccountManager.login(context, listener);

        PopWindowAssitant.getInstance().setPopActivity((Activity) context);
    }

    /**
     * 也可以在登陆之前设定游戏区服，SDK会在获取用户的区服信息
     *
     * @param serverStr
     */
    public void setServer(String serverStr) {
        // Forwards the server string to the account center; init must have run.
        mAccountManager.setServer(serverStr);
    }

    /**
     * 退出当前账户<br>
     * 仅退出缓存中的账户，不消除用户账户名、用户密码和SessionId的缓存。
     *
     * @param listener 退出完成后执行的回调方法，对应的参数表示是否成功退出。
     */
    public void logout(OnLogoutFinishedListener listener) {
        // A null listener is accepted here, as switchAccount shows.
        mAccountManager.logout(listener);
    }

    /**
     * 获取当前用户<br>
     * 根据用户是否登录，判断是否存在用户。
     * 存在则返回用户的账户名和昵称，否则返回null。
     *
     * @return User, 该类的详细信息参见{@link cn.m4399.operate.User}。
     */
    public User getCurrentAccount() {
        // Returns whatever the account center reports as the current user.
        return mAccountManager.getCurrentAccount();
    }

    /**
     * 删除指定用户的登录缓存<br>
     * 在执行登录操作时，使用指定用户名acountName来验证账户，当成功登录时又会缓存用户信息。
     * 删除acountName对应的缓存。
     *
     * @param acountName 要删除缓存的用户名称。
     */
    public boolean removeCacheAccount(String acountName) {
        // The boolean result comes straight from the account center.
        return mAccountManager.removeCacheAccount(acountName);
    }

    /**
     * 获取缓存中用户的用户名<br>
     * 获取曾经SDK登陆成功记录的用户数据，返回用户的名称。
     * 注：用户登录一次，SDK中便会缓存该用户的登录名称。
     *
     * @return 缓存中用户的用户名。
     */
    public String[] getCacheAccounts() {
        // Returns the account center's cached names unchanged.
        return mAccountManager.getCacheAccounts();
    }

    /**
     * 判断用户登录状态<br>
     *
     * @return 用户登录成功，当前账户存在，返回true。
     */
    public boolean isLogin() {
        // Calls a static method, so unlike the other account methods it does not touch
        // mAccountManager and works before init.
        return AccountCenter.isLogin();
    }

    /**
     * 充值<br>
     * 根据用于生成订单号和计费的关键参数，产生订单。
     *
     * @param context     当前使用的{@link android.app.Activity Activity}。
     * @param money       充值的金额。
     * @param mark        订单标记。
     * @param productName 商品名称。
     * @param listener    充值结果的回调方法。
     */
    public void recharge(final Context context, final String money,
                         final String mark, final String productName,
                         final OnRechargeFinishedListener listener) {
        // money is a String and is forwarded without parsing or checks.
        mRechargeHelper.recharge(context, money, mark, productName, listener);
    }

    /**
     * 获取运行结果描述<br>
     * 程序返回MARCO中定义的错误状态码，调用此方法可以获取对应的描述。
     *
     * @param resultCode Marco中定义。
     * @return
     */
    public static String getResultMsg(int resultCode) {
        // Looks up resultCode in MARCO.eMsgs. If the code has no entry, it falls back to the
        // localized string resource m4399_ope_sdk_unknown_circumstance.
        return MARCO.eMsgs.get(resultCode, FtnnRes.RStringStr("m4399_ope_sdk_unknown_circumstance"));
    }

    /**
     * 获取SDK的集成版本<br>
     * 当使用的SDK有更新时，这里的版本也会更新。
     *
     * @return
     */
    public final static String getVersion() {
        // Fixed literal; nothing is read at run time.
        return "2.1.0.0 beta";
    }

    /**
     * 设置支持多余的金币是否兑换成余额。默认不支持<br>
     * 仅对使用4399通道的用户有效。<br>
     *
     * @param supportExcess
     */
    public void setSupportExcess(boolean supportExcess) {
        // Sets the flag on the recharge helper only; OperateCenterConfig's mSupportExcess is a
        // separate value set through its Builder.
        mRechargeHelper.setSupportExcess(supportExcess);
    }

    /**
     * 初始化 SDK 的回调，该方法在 {@link cn.m4399.operate.OperateCenter#init} 方法中执行
     */
    public interface OnInitGloabListener {

        /**
         * Called from onLoginStateInited in init with the same isLogin and user values.
         */
        abstract void onInitFinished(boolean isLogined, User user);

        abstract void onUserAccountLogout();
    }

    /**
     * 用户切换用户的回调，该方法在 {@link cn.m4399.operate.OperateCenter#init} 方法中执行
     */
    public interface OnSwitchUserAccountListener {

        /**
         * Implementations are registered through setSwitchUserAccountListener.
         */
        abstract void onSwitchUserAccountFinished(User newUser);
    }

    /**
     * 用于处理登陆成功的业务逻辑,paras:{@code flag} 是否成功，
     * {@code user}用户信息，如果失败，用户信息也许是null。
     */
    public interface OnLoginFinishedListener {
        /**
         * The same listener type is used by both login and switchAccount.
         */
        abstract void onLoginFinished(boolean success, int resultCode, User user);
    }

    /**
     * 用于处理用户注销的业务逻辑<br>
     * 参数success :是否成功
     */
    public interface OnLogoutFinishedListener {
        /**
         * logout accepts null for this listener.
         */
        abstract void onLogoutFinished(boolean success, int resultCode);
    }

    /**
     * 处理充值回调<br>
     * {@code isFirstRecharge} : 只有当{@code resultCode}=0时，有效。是否是第一次充值 <br>
     * {@code resultCode} 支付充值状态码 <br>
     * 0，充值成功；1，用户取消；2，支付失败
     */
    public interface OnRechargeFinishedListener {
        /**
         * extInfo carries extra text alongside resultCode.
         */
        public abstract void onRechargeFinished(boolean isFirstRecharge,
                                                int resultCode, String extInfo);
    }

}
