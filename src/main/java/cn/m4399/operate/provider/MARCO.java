/*
 * Gathers the SDK's shared constants: action strings for starting another app's login,
 * account-switch and forum screens; integer result codes for general, login, logout, update and
 * payment outcomes; screen-state strings; a size unit; and a table mapping result codes to display
 * messages. The table is filled once, in the static block, when the class is first used. Callers
 * look up a code's text through eMsgs.
 */
package cn.m4399.operate.provider;

import android.util.SparseArray;

import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 联运 SDK 的常量定义
 * 
 */
public class MARCO {

    public static final String ONLINE_OPERATE_SDK_VERSION = "2.1.0.0 beta";
    public static final String SINGLE_OPERATE_SDK_VERSION = "1.0.0.2 beta";
    // 开发者 login 时需要添加的 action 字符串
    public static final String ACTION_OAUTH2_LOGIN = "com.ftnn.ftnnisdk.OAUTH2_LOGIN";
    // 安装盒子后启动盒子授权 action 字符串
    public static final String ACTION_NAME_GAME_STORE_LOGIN = "com.m4399.gamecenter.action.OAUTH";
    // 游戏已安装盒子后，切换用户 action 字符串
    public static final String ACTION_NAME_GAME_STORE_SWITCH_USER = "com.m4399.gamecenter.action.SWITCH_USER";
    // 启动盒子游戏中心论坛的 action 字符串
    public static final String ACTION_NAME_GAME_STORE_FORUMS_DETAILS = "com.m4399.gamecenter.action.FORUMS_DETAILS";

    /**
     * Generic outcomes: the negative codes are failures and zero is success. Of these three, only
     * NO_NETWORK has a message in eMsgs.
     */
    public static final int NO_NETWORK = -2;

    public static final int FAILED = -1;

    public static final int SUCCESS = 0;

    /**
     * Login codes occupy 16 to 20, and each has a message registered below.
     */
    public static final int LOGIN_SUCCESS = 16;

    public static final int LOGIN_FAILED_UNABLE_ACCESS_OAUTH2 = 17;

    public static final int LOGIN_FAILED_USER_CANCELLED = 18;

    public static final int LOGIN_FAILED_GAME_INFO_ERROR = 19;

    public static final int LOGIN_FAILED_ERROR_UNKNOWN = 20;

    /**
     * Logout codes; each has a message registered below.
     */
    public static final int LOGOUT_SUCCESS = 32;

    public static final int LOGOUT_FAILED_REPEATED = 33;

    public static final int LOGOUT_FAILED_NOT_LOGGING = 2;

    public static final int LOGOUT_FAILED_ERROR_UNKNOWN = 35;

    /**
     * Update outcomes run from 48 to 54, and all have registered messages.
     */
    public static final int UPDATE_SUCCESS = 48;

    /** 当前没有更新 */
    public static final int UPDATE_RESULT_NO_UPDATE = 49;

    /** 用户取消了更新 */
    public static final int UPDATE_RESULT_USER_CANCLLED = 50;

    /** 直接更新 */
    public static final int UPDATE_RESULT_UPDATE_NOW = 51;

    /** 更新包下载成功 */
    public static final int UPDATE_RESULT_DOWNLOAD_SUCCESS = 52;

    /** 版本检测失败 */
    public static final int UPDATE_RESULT_CHECK_ERROR = 53;

    /** 更新包下载失败 */
    public static final int UPDATE_RESULT_DOWNLOAD_ERROR = 54;

    /**
     * Payment failure codes; both are mapped to messages below.
     */
    public static final int PAY_FAILED_INIT_ERROR = 66;

    public static final int PAY_FAILED_FETCH_TOKEN = 68;

    /**
     * String labels, outside both the integer code scheme and eMsgs.
     */
    public static final String SCREEN_OFF = "SCREEN_OFF";

    public static final String SCREEN_UNLOCK = "SCREEN_UNLOCK";

    /**
     * Equals 1024 × 1024 = 1,048,576, so 2 * M is 2,097,152.
     */
    public static final int M = 1024 * 1024;
    /** 错误对应的字符串 */
    public static SparseArray<String> eMsgs = new SparseArray<String>();

    static {
        // Each code is paired with the string FtnnRes.RStringStr returns for the given name, and
        // the returned text, not the name, is stored. SparseArray.get returns null for a code
        // never put here, such as FAILED or SUCCESS, so callers need a fallback. The table is
        // public and mutable, so a later put anywhere changes what every caller sees.
        eMsgs.put(MARCO.NO_NETWORK, FtnnRes.RStringStr("m4399_ope_no_network"));

        eMsgs.put(MARCO.LOGIN_SUCCESS, FtnnRes.RStringStr("m4399_ope_login_success"));
        eMsgs.put(MARCO.LOGIN_FAILED_ERROR_UNKNOWN,
                FtnnRes.RStringStr("m4399_ope_login_failed_error_known"));
        eMsgs.put(MARCO.LOGIN_FAILED_UNABLE_ACCESS_OAUTH2,
                FtnnRes.RStringStr("m4399_ope_sdk_login_failed_unable_access_oauth2"));
        eMsgs.put(MARCO.LOGIN_FAILED_GAME_INFO_ERROR,
                FtnnRes.RStringStr("m4399_ope_login_failed_game_info_error"));
        eMsgs.put(MARCO.LOGIN_FAILED_USER_CANCELLED,
                FtnnRes.RStringStr("m4399_ope_login_failed_user_cancelled"));

        eMsgs.put(MARCO.LOGOUT_SUCCESS, FtnnRes.RStringStr("m4399_ope_logout_success"));
        eMsgs.put(MARCO.LOGOUT_FAILED_REPEATED,
                FtnnRes.RStringStr("m4399_ope_logout_failed_repeated"));
        eMsgs.put(MARCO.LOGOUT_FAILED_NOT_LOGGING,
                FtnnRes.RStringStr("m4399_ope_logout_failed_not_logging"));
        eMsgs.put(MARCO.LOGOUT_FAILED_ERROR_UNKNOWN,
                FtnnRes.RStringStr("m4399_ope_logout_failed_error_unknown"));

        eMsgs.put(MARCO.UPDATE_SUCCESS,
                FtnnRes.RStringStr("m4399_ope_sdk_update_success"));
        eMsgs.put(MARCO.UPDATE_RESULT_NO_UPDATE,
                FtnnRes.RStringStr("m4399_ope_update_result_no_update"));
        eMsgs.put(MARCO.UPDATE_RESULT_USER_CANCLLED,
                FtnnRes.RStringStr("m4399_ope_update_result_user_canclled"));
        eMsgs.put(MARCO.UPDATE_RESULT_UPDATE_NOW,
                FtnnRes.RStringStr("m4399_ope_update_result_update_now"));
        eMsgs.put(MARCO.UPDATE_RESULT_DOWNLOAD_SUCCESS,
                FtnnRes.RStringStr("m4399_ope_update_result_download_success"));
        eMsgs.put(MARCO.UPDATE_RESULT_CHECK_ERROR,
                FtnnRes.RStringStr("m4399_ope_update_result_check_error"));
        eMsgs.put(MARCO.UPDATE_RESULT_DOWNLOAD_ERROR,
                FtnnRes.RStringStr("m4399_ope_update_result_download_error"));

        eMsgs.put(MARCO.PAY_FAILED_INIT_ERROR,
                FtnnRes.RStringStr("m4399_ope_pay_failed_init_error"));
        eMsgs.put(MARCO.PAY_FAILED_FETCH_TOKEN,
                FtnnRes.RStringStr("m4399_ope_pay_failed_fetch_token"));
    }
}
