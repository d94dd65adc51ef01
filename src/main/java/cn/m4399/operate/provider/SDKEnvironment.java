/*
 * Holds the shared device, game and user records and turns them into one JSON snapshot that is
 * sent with server requests, alongside a small persisted key-value store. The three records exist
 * from construction. However, init must run with a Context before toJSONString or getProperty,
 * since the snapshot reads the network type through that context and getProperty uses the store
 * that init creates. The user record's class follows the console-game setting, and init re-creates
 * it. SdkConfigProvider fills in the client id, union key, forum id, switches and download address
 * after fetching configuration.
 */
package cn.m4399.operate.provider;

import android.content.Context;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.model.DeviceInfo;
import cn.m4399.operate.model.GameInfo;
import cn.m4399.operate.model.userinfo.ConsoleUser;
import cn.m4399.operate.model.userinfo.OnlineUser;
import cn.m4399.operate.model.userinfo.UserInfo;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.PropertyUtils;
import cn.m4399.recharge.utils.common.SystemUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <strong>SDK环境提供者</strong>
 * 
 */
public class SDKEnvironment {

    public static final String TAG = "Device";

    static SDKEnvironment mInstance;

    private DeviceInfo mDeviceInfo;

    private GameInfo mGameInfo;

    private UserInfo mUserInfo;

    private Context mAppContext;

    private PropertyUtils mPropUtils;

    private String gameStoreDownloadUrl;

    /**
     * Do NOT instantiate this object.
     */
    private SDKEnvironment() {
        // Built eagerly so the getters never return null, even before init; the user record's
        // class is picked from the config as it stands at this moment.
        mDeviceInfo = new DeviceInfo();

        mGameInfo = new GameInfo();

        mUserInfo = newUserInstance();
    }

    public static SDKEnvironment getInstance() {
        synchronized (SDKEnvironment.class) {
            if (mInstance == null) {
                mInstance = new SDKEnvironment();
            }
        }
        return mInstance;
    }

    public void init(Context appContext) {
        mAppContext = appContext;

        mPropUtils = new PropertyUtils(appContext, "ope_sdk", "device");

        mDeviceInfo.initDeviceInfo(appContext);

        mGameInfo.initGameInfo(appContext);

        // Re-created so that the console setting at init time decides the class. Data held by the
        // earlier user record is not carried over.
        mUserInfo = newUserInstance();
        mUserInfo.initUserInfo();
    }

    private UserInfo newUserInstance() {
        if (OperateCenterConfig.getConfig().isConsoleGame()) {
            return new ConsoleUser();
        }

        return new OnlineUser();
    }

    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public GameInfo getGameInfo() {
        return mGameInfo;
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }

    public String getGameStoreDownloadUrl() {
        return gameStoreDownloadUrl;
    }

    public void setGameStoreDownloadUrl(String gameStoreDownloadUrl) {
        this.gameStoreDownloadUrl = gameStoreDownloadUrl;
    }

    /**
     * Keeps the same record object and hands the new data to its own updateUserInfo, unlike init,
     * which swaps in a new record.
     */
    public void updateUserInfo(UserInfo userInfo) {
        mUserInfo.updateUserInfo(userInfo);
    }

    /**
     * Package-private, so only code in this package, such as SdkConfigProvider after a config
     * download, sets the client id and the union key.
     */
    void setClientId(String clientId) {
        mGameInfo.setClientId(clientId);
    }

    void setGameUnion(String gameUnion) {
        mGameInfo.setGameUnion(gameUnion);
    }

    public void setServer(String server) {
        mUserInfo.setServer(server);
    }

    public void clearUserInfo() {
        mUserInfo.clearUserInfo();
    }

    public String toJSONString() {
        JSONObject json = envToJSON();
        return json.toString();
    }

    public String toJSONString(String uid) {
        JSONObject json = envToJSON();
        try {
            // Replaces the UID taken from the user record with the given value. If the put fails,
            // the snapshot is returned without that override.
            json.put("UID", uid);
        } catch (JSONException e) {
            FtnnLog.e(TAG, "Failed to put new uid into device JSONObject: "
                    + e.getMessage());
        }
        return json.toString();
    }

    private JSONObject envToJSON() {
        JSONObject json = new JSONObject();

        // Refreshed on every snapshot so the network type is current at send time.
        updateNetworkState();

        // 加入debugflag
        boolean debugEnabled = OperateCenterConfig.getConfig().isDebugEnabled();
        // Sent as the text "true" or "false", not as a JSON boolean.
        String debugStr = debugEnabled ? "true" : "false";

        try {
            /** device info */
            json.put("NETWORK_TYPE", mDeviceInfo.getNetworkType());
            json.put("DEVICE_IDENTIFIER", mDeviceInfo.getId());
            // Width and height joined by an asterisk; for example, 1080 and 1920 give "1080*1920".
            json.put(
                    "SCREEN_RESOLUTION",
                    String.valueOf(mDeviceInfo.getWidth()) + "*"
                            + mDeviceInfo.getHeight());
            json.put("DEVICE_MODEL", mDeviceInfo.getModel());
            json.put("SYSTEM_VERSION", mDeviceInfo.getSystemVersion());
            // 平台类型
            json.put("PLATFORM_TYPE", DeviceInfo.getPlatformType());
            json.put("SDK_VERSION", OperateCenter.getVersion());

            /** game info */
            // 游戏标识
            json.put("GAME_KEY", mGameInfo.getGameKey());
            // 渠道标识
            json.put("CANAL_IDENTIFIER", mGameInfo.getChannel());
            // 玩家所在服务器标识符
            json.put("SERVER_SERIAL", mUserInfo.getServer());
            // 游戏版本
            json.put("GAME_VERSION", mGameInfo.getVersion());
            // 包名
            json.put("BID", mGameInfo.getPkgName());

            /** user info 用户id **/
            json.put("UID", mUserInfo.getUid());

            json.put("DEBUG", debugStr);

        } catch (JSONException e) {
            // A failure stops filling at the failing key, so the caller still gets whatever was
            // put before it.
            FtnnLog.e(TAG, "Failed to create device JSONObject: "
                    + e.getMessage());
        }

        return json;
    }

    private void updateNetworkState() {
        String type = SystemUtils.getActiveNetworkType(mAppContext);
        mDeviceInfo.setNetworkType(type);
    }

    /**
     * Requires init, because it uses the store without the null check that the setters make.
     */
    public String getProperty(String key, String defaultValue) {
        return mPropUtils.getProperty(key, defaultValue);
    }

    public void setProperty(String key, String value) {
        // Before init, the value is silently dropped.
        if (mPropUtils != null) {
            mPropUtils.setProperty(key, value);
        }
    }

    public void setProperties(HashMap<String, String> map) {
        if (mPropUtils != null && map != null) {
            mPropUtils.setProperties(map);
        }
    }

    @Override
    public String toString() {
        return new StringBuilder().append("Device: \n")
                .append(getDeviceInfo().toString()).append("\n")
                .append(getGameInfo().toString()).append("\n")
                .append(getUserInfo().toString()).toString();
    }
}
