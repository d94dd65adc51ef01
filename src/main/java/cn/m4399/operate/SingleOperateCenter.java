/*
 * Console-game counterpart of the SDK entry point, kept as one lazily created shared instance.
 * init marks the shared config as console, initializes SDKEnvironment with the Activity, and
 * builds the initializer plus a recharge helper bound to the game's SingleRechargeListener. When
 * the config arrives, recharge is started and an update check runs. The login-state callback is
 * ignored. Update calls mirror the online class. recharge and setSupportExcess need init first,
 * because mRechargeHelper is null until then. destroy releases the upgrade controller and the
 * recharge helper, then clears the instance.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

import cn.m4399.operate.control.initilize.SingleInitilizer;
import cn.m4399.operate.control.recharge.SingleRechargeHelper;
import cn.m4399.operate.control.update.UpgradeController;
import cn.m4399.operate.model.callback.Callbacks;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.recharge.RechargeOrder;
import cn.m4399.recharge.utils.common.FtnnLog;

import org.json.JSONObject;

/**
 * 处理类：对外开放的方法处理
 */
public class SingleOperateCenter {

    /**
     * Same tag value as OperateCenter, so log lines from both classes share one tag.
     */
    protected static final String TAG = "OperateCenter";
    /**
     * Shared instance: getInstance creates it and destroy clears it.
     */
    private static SingleOperateCenter mInstance;

    /**
     * Both helpers are assigned only in init.
     */
    private SingleInitilizer mInitilizer;
    private SingleRechargeHelper mRechargeHelper;


    /**
     * 单例类，强制使用单例模式
     */
    private SingleOperateCenter() {
    }

    /**
     * 销毁和手动回收资源，使用OperateCenter 的Activity 必须要调用
     */
    public void destroy() {
        // UpgradeController is torn down first. If mRechargeHelper is null because init never ran,
        // the resulting exception is caught and mInstance is not cleared.
        try {
            UpgradeController.destroy();
            mRechargeHelper.dispose();
            super.finalize();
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
    public static SingleOperateCenter getInstance() {
        // Same double-use pattern as OperateCenter: a class lock guards creation, and the read
        // happens after the lock.
        synchronized (SingleOperateCenter.class) {
            if (mInstance == null) {
                mInstance = new SingleOperateCenter();
            }
        }
        return mInstance;
    }

    /**
     * 初始化。在游戏启动时，调用该方法
     *
     * @param activity 当前使用的activity
     * @param listener 处理支付结果以供游戏发放道具
     */
    public void init(final Activity activity, SingleRechargeListener listener) {
        // Runs before anything else and overrides any game type a Builder set, so isConsoleGame
        // reports true from here on.
        OperateCenterConfig.getConfig().setGameType(OperateCenterConfig.GAME_TYPE_CONSOLE);
        // Unlike OperateCenter, the Activity itself is passed rather than its application context.
        SDKEnvironment.getInstance().init(activity);
        mInitilizer = new SingleInitilizer(activity);
        // The game's listener goes to the recharge helper, which is where recharge results and
        // deliver-goods requests are sent.
        mRechargeHelper = new SingleRechargeHelper(activity, listener);
        // The config callback starts the recharge helper, then runs an update check with the
        // Activity captured from init. The login-state callback does nothing in console mode.
        mInitilizer.initilize(new Callbacks.OnSdkInitFinishedListener() {

            @Override
            public void onConfigInited(JSONObject sdkConfig) {

                // 启动充值系统，请保证网络畅通
                mRechargeHelper.init(sdkConfig);

                // 检查更新，假定初始化方法一定在aty.onCreate中执行
                UpgradeController.getInstance(activity).doCheck();
            }

            // 每次初始化SDK，都会调用该方法。
            @Override
            public void onLoginStateInited(boolean isLogin, User user) {

            }
        });
    }

    /**
     * 检查更新。<br>
     * 根据游戏是否适配4399的上传、更新功能，判断是否可以手动更新。
     * 注:无论游戏是否适配自动更新，调用该方法，SDK都会显示提醒（是否需要更新）的对话框。
     *
     * @param context               当前使用的activity
     * @param checkResponseListener 处理检查结果的回调函数
     */
    public void doCheck(final Context context,
                        final Callbacks.OnCheckFinishedListener checkResponseListener) {
        // Returns early without calling checkResponseListener when auto update is adapted.
        boolean isAutoupdateEnabled = SDKEnvironment.getInstance().getGameInfo().isAutoupdateEnabled();
        // 游戏自动更新已经适配，就不需要进行手动更新。
        if (isAutoupdateEnabled) {
            FtnnLog.i(TAG, "Autoupdae has been adapted, and manual update is forbit.");
            return;
        }
        UpgradeController.getInstance(context).doCheck(checkResponseListener);
    }

    /**
     * 下载更新。<br>
     * 根据游戏是否适配4399的上传、更新功能，判断是否可以手动更新。
     * 注：无论游戏是否适配自动更新，只有先调用doCheck，SDK才会显示确定下载的对话框。
     *
     * @param context          当前使用的activity
     * @param downloadListener 下载进度的对话框等
     */
    public void doDownload(final Context context,
                           final Callbacks.OnDownloadListener downloadListener) {
        // Forwards directly, with no auto-update test.
        UpgradeController.getInstance(context).doDownload(downloadListener);
    }

    /**
     * 安装更新。<br>
     * 根据游戏是否适配4399的上传、更新功能，判断是否可以手动更新。
     * 注：调用doDownload方法后，再调用该方法。
     *
     * @param context 当前使用的activity
     */
    public void doInstall(final Context context) {
        // Forwards to the upgrade controller.
        UpgradeController.getInstance(context).doInstall();
    }

    /**
     * 充值。<br>
     *
     * @param context     当前使用的activity
     * @param money       充值的金额
     * @param productName 游戏中产品名称
     */
    public void recharge(final Context context, final String money, final String productName) {
        // There is no mark or per-call listener; outcomes reach the SingleRechargeListener given
        // to init.
        mRechargeHelper.recharge(context, money, productName);
    }

    /**
     * 设置支持多余的金币是否兑换成余额。默认不支持。<br>
     * 仅对使用4399通道的用户有效。<br>
     *
     * @param supportExcess true or false
     */
    public void setSupportExcess(boolean supportExcess) {
        // Affects only the recharge helper's flag.
        mRechargeHelper.setSupportExcess(supportExcess);
    }

    /**
     * 获取SDK的集成版本<br>
     * 当使用的SDK有更新时，这里的版本也会更新。
     *
     * @return
     */
    public final static String getVersion() {
        // Fixed literal, separate from OperateCenter.getVersion.
        return "1.0.0.2 beta";
    }

    /**
     * 用于处理充值成功的业务逻辑<br>
     */
    public interface SingleRechargeListener {
        /**
         * 0，充值成功；1，用户取消；2，支付失败，5，订单已提交，最终结果未知
         * 在可重入支付开启时，允许{@code resultCode = 0 || resultCode = 5} 时走充值成功流程。
         * 最终的充值订单状态，请在充值成功后，请使用客户端{@code order }到游戏的服务器去查询 <br>
         *
         * @param resultCode
         * @param extInfo
         */

        abstract void onRechargeFinished(int resultCode, String extInfo);

        /**
         * 充值成功，通知发货。<br>
         * 返回值-true表示发货成功，则sdk通知支付平台订单完成。<br>
         * 返回值-false表示游戏需要暂时延迟发货，sdk通知支付平台延迟订单。<br>
         *
         * @param isFirstRecharge
         * @param order
         * @return
         */
        abstract boolean notifyDeliverGoods(boolean isFirstRecharge, RechargeOrder order);
    }
}
