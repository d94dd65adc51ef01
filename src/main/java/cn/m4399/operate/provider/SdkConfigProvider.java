/*
 * Fetches the game's configuration by POSTing the device snapshot from SDKEnvironment to the
 * config endpoint, then reports the outcome through a listener. An accepted reply has its result
 * block stored locally, its fields copied into SDKEnvironment, and the block handed to onSuccess.
 * Any other reply, or a network error, goes to onInitFail, which outside preload mode falls back
 * to the last stored block. Both paths are driven from the HTTP response callbacks.
 */
package cn.m4399.operate.provider;

import android.content.Context;

import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.PropertyUtils;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <strong>SDK配置信息提供者，负责sdk初始化的网络请求，会先尝试从网络获取配置信息，如果失败则尝试从配置文件中读取。</strong>
 * 
 */
public class SdkConfigProvider {

    protected static final String TAG = "SdkConfigProvider";

    private static final String KEY_ONLINE_CONFIG = "online_config";
    /**
     * Both switches are on only when the config field's text is exactly "1".
     */
    private static final String FLAG_ENABLE_AUTOUPDAT = "1";
    private static final String FLAG_ENABLE_GAME_ASSISTANT = "1";

    private SDKEnvironment mSdkEnv;
    private PropertyUtils mPropUtils;
    /**
     * No-op default so the callbacks can always be invoked. A listener set by one init call stays
     * in place when a later call passes null.
     */
    private OnSdkConfigInitedListener mListener = new OnSdkConfigInitedListener() {
        @Override
        public void onSuccess(JSONObject sdkConfig) {
            // Default
        }

        @Override
        public void onFailure() {
            // Default
        }
    };

    /**
     * The POST body is built from SDKEnvironment.toJSONString, so that singleton's init is
     * expected to have run before init is called here.
     */
    public SdkConfigProvider(Context appContext) {
        this.mSdkEnv = SDKEnvironment.getInstance();
        this.mPropUtils = new PropertyUtils(appContext, "ope_sdk",
                KEY_ONLINE_CONFIG);
    }

    /**
     * 联网初始化 sdk
     * 
     * @param preload
     *            是否为预加载，预加载失败不读取本地配置
     * @param sdkInitedListener
     *            初始化监听器
     */
    public void init(final boolean preload,
            OnSdkConfigInitedListener sdkInitedListener) {
        if (sdkInitedListener != null) {
            this.mListener = sdkInitedListener;
        }

        // Each call uses a new client, so overlapping init calls are possible. Each one reports to
        // whichever listener is current when its reply arrives.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // 添加设备环境信息
        params.put("device", mSdkEnv.toJSONString());

        FtnnLog.v(TAG, "init sdk config params: [ preload: " + preload
                + ", params: " + params + "]");
        // 发送获取配置信息请求
        // Make sure to use POST method.
        client.post(UrlsProvider.gameConfig_url, params,
                new JsonHttpResponseHandler() {
                    // The reply is accepted only when its "code" reads "100" and it carries a
                    // "result" object. For example, {"code":"100","result":{}} succeeds, while a
                    // different code or a missing result falls back. optString returns an empty
                    // string for a missing code, so no null check is needed there.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        FtnnLog.v(TAG, "onSuccess: [ statusCode=" + statusCode
                                + ", response=" + response + "]");
                        // 配置信息初始化成功
                        // 检测平台可用
                        if (response != null
                                && response.optString("code").equals("100")
                                && response.optJSONObject("result") != null) {
                            onInitSuccess(response);
                        } else {
                            // 配置信息初始化失败
                            onInitFail(preload);
                        }
                    }

                    // Error replies with a JSON body land here and take the same fallback as a
                    // rejected success.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        FtnnLog.v(TAG, "onFailure: [ statusCode="
                                + statusCode + ", errorResponse="
                                + errorResponse + "]");
                        onInitFail(preload);
                    }

                    // Error replies with a non-JSON body land here and also take the fallback.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString,
                                throwable);
                        FtnnLog.v(TAG, "onFailure: [ statusCode="
                                + statusCode + ", responseString="
                                + responseString + "]");
                        onInitFail(preload);
                    }
                });

    }

    /**
     * 初始化成功
     * 
     * @param response
     */
    private void onInitSuccess(JSONObject response) {
        // 拆分信息结构，返回配置信息
        JSONObject result = response.optJSONObject("result");
        // The block is saved before any field is applied, so the local copy always matches the
        // last accepted reply.
        if (result != null) {
            // 存储在本地保存
            storeSDKConfig(result);
        }

        // 获取client_id
        String clientId = result.optString("client_id", "");
        // An empty or missing client_id leaves the previous value in place; the union key below
        // follows the same rule.
        if (!StringUtils.isEmpty(clientId)) {
            mSdkEnv.setClientId(clientId);
        }

        // 获取游戏union标识
        String gameUnion = result.optString("key", "");
        if (!StringUtils.isEmpty(gameUnion)) {
            mSdkEnv.setGameUnion(gameUnion);
        }

        // 获取游戏论坛ID（盒子用）
        int forumId = result.optInt("forums_id", -1);
        // A missing forums_id is recorded as -1.
        mSdkEnv.getGameInfo().setForumsID(forumId);

        // 游戏中心下载地址
        String gameBoxUrl = result.optString("game_store_url");
        // Set unconditionally; a missing game_store_url becomes an empty string.
        mSdkEnv.setGameStoreDownloadUrl(gameBoxUrl);

        // 更新提示开关(1:开)
        boolean enabled = FLAG_ENABLE_AUTOUPDAT.equals(result
                .optString("is_autoupdate"));
        // Any value other than "1", including a missing field or "0", turns the auto-update switch
        // off. The assistant switch below works the same way.
        mSdkEnv.getGameInfo().enableAutoupdate(enabled);

        // 游戏助手开关(1:开)
        boolean show = FLAG_ENABLE_GAME_ASSISTANT.equals(result
                .optString("isShowPopWindow"));
        mSdkEnv.getGameInfo().enableAssistant(show);

        FtnnLog.v(TAG, "After net config loaded: " + mSdkEnv);

        // The listener gets the result block, which has the same shape as the stored copy. It
        // therefore sees one structure whether the data came from the network or from onInitFail.
        mListener.onSuccess(result);
    }

    /**
     * 初始化失败
     * 
     * @param preload
     */
    private void onInitFail(boolean preload) {
        // Preload failures report onFailure straight away. Otherwise the stored block, if it
        // parses, goes to onSuccess without being applied to SDKEnvironment as onInitSuccess does.
        // The catch also wraps the listener calls, so an exception thrown inside them is printed
        // rather than propagated.
        if (!preload) {
            // 尝试读取本地数据
            try {
                JSONObject localConfig = readSDKConfig();
                if (localConfig != null) {
                    // 有本地数据可以使用，直接继续
                    mListener.onSuccess(localConfig);
                } else {
                    mListener.onFailure();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // 预加载时，不进行本地读取
            mListener.onFailure();
        }
    }

    /**
     * 存储在本地，供联网获取失败时读取使用
     * 
     * @param sdkConfig 配置信息
     */
    private void storeSDKConfig(JSONObject sdkConfig) {
        // Overwrites the previous copy with the whole result block as JSON text.
        mPropUtils.setProperty(KEY_ONLINE_CONFIG, sdkConfig.toString());
    }

    /**
     * 本地读取保存的配置信息
     * 
     * @return 保存的SDK配置信息，没有或解析失败时为 null
     */
    private JSONObject readSDKConfig() {
        // Returns null when nothing was stored or the text does not parse, and onInitFail reports
        // that as a failure.
        String sdkConfigStr = mPropUtils.getProperty(KEY_ONLINE_CONFIG, null);
        JSONObject sdkConfig = null;
        try {
            if (sdkConfigStr != null) {
                // 转换为JSONObject
                sdkConfig = new JSONObject(sdkConfigStr);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sdkConfig;
    }

    /**
     * <strong>sdk 初始化监听器</strong>
     * 
     */
    public interface OnSdkConfigInitedListener {

        /**
         * Receives the result block, either fresh from the server or read back from storage.
         */
        void onSuccess(JSONObject sdkConfig);

        void onFailure();

    }

}
