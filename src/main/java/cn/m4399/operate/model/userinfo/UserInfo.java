package cn.m4399.operate.model.userinfo;

import cn.m4399.operate.provider.SDKEnvironment;

/**
 * 代表一个用户。
 * 
 */
public abstract class UserInfo {
    /**
     * 获取当前帐号的状态。
     * 
     * @return 返回帐号状态。
     */
    public abstract String getState();

    /**
     * 获取登录码，该值只有在联网的在线用户才可能有。
     * 
     * @return 返回一个登录码。
     */
    public abstract String getCode();

    /**
     * 获取当前登录的用户名,该值只有在联网的在线用户才可能有。
     * 
     * @return 返回用户名。
     */
    public abstract String getName();

    /**
     * 获取当前用户的昵称信息，该值只有在联网的在线用户才可能有。
     * 
     * @return 返回昵称。
     */
    public abstract String getNick();

    /**
     * 获取当前用户的UID。
     * 
     * @return 返回当前用户的UID。
     */
    public String getUid() {
        return uid;
    }

    /**
     * Set user uid.
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * 获取当前登录用户绑定的手机号码，该值只有在联网的在线用户才可能有。
     * 
     * @return 返回当前登录用户绑定的手机号。
     */
    public abstract String getBindedPhone();

    /**
     * 获取当前用户的头像信息。
     * 
     * @return 返回当前用户头像的图路径。
     */
    public abstract String getAvatar();

    /**
     * 获取三方登录后的参数access_token。
     * 
     * @return 返回当前登录用户的access_token.
     */
    public abstract String getAccessToken();

    /**
     * 获取账号类型，该值只有登录用户才可能有。
     * 
     * @return 返回当前登录用户的账号类型,如：{@link OnlineUser#ACCOUNT_TYPE_4399}
     */
    public abstract String getAccountType();

    /**
     * 获取最后一次登录的区服信息。
     * 
     * @return 返回最后一次登录的区服信息。
     */
    public abstract String getServer();

    /**
     * 设置用户服务器信息。
     * 
     * @param serverInfo
     *            服务器信息.
     */
    public abstract void setServer(String serverInfo);

    /**
     * Get user info container inited info from the disk was stored.
     * */
    public abstract void initUserInfo();

    /**
     * Clear all user info.
     * */
    public abstract void clearUserInfo();

    /**
     * Update user info.
     * */
    public abstract void updateUserInfo(UserInfo userInfo);

    /**
     * Store user info attribute must override this method.
     * */
    protected abstract void saveUserInfo();

    /**
     * Both helpers go through the shared SDKEnvironment store, so all user kinds share one key
     * space.
     */
    protected String getProperty(String name, String def) {
        return SDKEnvironment.getInstance().getProperty(name, def);
    }

    protected void setProperty(String name, String value) {
        SDKEnvironment.getInstance().setProperty(name, value);
    }

    /**
     * Kept in the base class so that getUid and setUid work for every user kind.
     */
    protected String uid;
}
