/*
 * Holds the fields of a logged-in account and keeps them in step with SDK properties stored
 * through SDKEnvironment. Data enters from a login JSON response, from stored properties in
 * initUserInfo, from a Parcel, or from another UserInfo in updateUserInfo. The JSON constructor,
 * initUserInfo, clearUserInfo and updateUserInfo each end by calling saveUserInfo, which writes
 * every field back under fixed keys. setServer and setAccountType also write their own property at
 * once, and writeToParcel and the Parcel constructor share one field order.
 */
package cn.m4399.operate.model.userinfo;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import cn.m4399.operate.User;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 代表一个在线的用户。
 * 
 */
public class OnlineUser extends UserInfo implements Parcelable {
    private static final String TAG = "UserInfo";

    /**
     * Account type values; getAccountTypeByString maps any other text, compared in lower case, to
     * ACCOUNT_TYPE_UNKNOW.
     */
    public static final String ACCOUNT_TYPE_4399 = "4399";
    public static final String ACCOUNT_TYPE_QQ = "qq";
    public static final String ACCOUNT_TYPE_SINA_WEIBO = "weibo";
    public static final String ACCOUNT_TYPE_UNKNOW = "unknow";

    private String state;
    private String code;
    private String name;
    private String nick;
    private String bindedPhone;
    private String server;
    private String avatar;
    // 服务器返回回来的登录令牌。
    private String accessToken;

    // 账号类型
    private String accountType;

    /**
     * Defaults also used by clearUserInfo: all text empty, server "0" and type 4399.
     */
    public OnlineUser() {
        state = "";
        code = "";
        name = "";
        nick = "";
        uid = "";
        bindedPhone = "";
        server = "0";
        avatar = "";
        accessToken = "";
        accountType = ACCOUNT_TYPE_4399;
    }

    public OnlineUser(JSONObject jsonObj, String server) {
        state = jsonObj.optString("state");
        code = jsonObj.optString("code");
        // isNull guards turn a JSON null or missing key into "" for these fields, while state,
        // code, uid and access_token use plain optString.
        name = jsonObj.isNull("username") ? "" : jsonObj.optString("username");
        nick = jsonObj.isNull("nick") ? "" : jsonObj.optString("nick", "");
        uid = jsonObj.optString("uid");
        bindedPhone = jsonObj.isNull("bindedphone") ? ""
                : jsonObj.optString("bindedphone");
        avatar = jsonObj.isNull("avatar_middle") ? ""
                : jsonObj.optString("avatar_middle");
        accessToken = jsonObj.optString("access_token");
        // The account type is not taken from the JSON but from the stored "account_type" property,
        // defaulting to 4399.
        accountType = getProperty("account_type", ACCOUNT_TYPE_4399);

        this.server = server;
        // Persists the new login immediately, so the property store matches this object once it is
        // constructed.
        saveUserInfo();
    }

    /**
     * Reads fields in the exact order writeToParcel writes them; changing one order without the
     * other shifts every value.
     */
    public OnlineUser(Parcel in) {
        state = in.readString();
        code = in.readString();
        name = in.readString();
        nick = in.readString();
        uid = in.readString();
        bindedPhone = in.readString();
        server = in.readString();
        avatar = in.readString();
        accessToken = in.readString();
        accountType = in.readString();
    }

    public OnlineUser(String state, String code, String name, String nick,
            String uid, String bindedphone, String server, String avatar,
            String accessToken, String accountType) {
        // Going through the setters means setServer and setAccountType write their properties
        // right away. The other fields are not persisted, because saveUserInfo is not called here.
        this.setState(state);
        this.setCode(code);
        this.setName(name);
        this.setNick(nick);
        this.setUid(uid);
        this.setBindedPhone(bindedphone);
        this.setServer(server);
        this.setAvatar(avatar);
        this.setAccessToken(accessToken);
        this.setAccountType(accountType);
    }

    @Override
    public void clearUserInfo() {
        // Overwrites every field with the defaults of a new OnlineUser and saves them, so the
        // stored properties are cleared too.
        updateUserInfo(new OnlineUser());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String getAccountType() {
        // Example: a field holding "" reports "unknow" instead, while the default "4399" is
        // returned unchanged.
        if (StringUtils.isEmpty(accountType)) {
            return ACCOUNT_TYPE_UNKNOW;
        }
        return accountType;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }

    @Override
    public String getBindedPhone() {
        return bindedPhone;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNick() {
        return nick;
    }

    @Override
    public String getServer() {
        return server;
    }

    @Override
    public String getState() {
        return state;
    }

    /**
     * 通过该类在线用户的一些信息，构造一个{@link User}实例。
     * 
     * @return 返回一个{@link User}实例。
     */
    public User getUser() {
        return new User(uid, name, nick, state);
    }

    @Override
    public void initUserInfo() {
        // Keys read here match those written by saveUserInfo, except that bindedphone and
        // access_token are not read back.
        state = getProperty("state", "");
        code = getProperty("code", "");
        name = getProperty("USER_NAME", "");
        nick = getProperty("NICK", "");
        uid = getProperty("UID", "");

        // Not support throght sp so far.
        bindedPhone = "";
        server = getProperty("SERVER_SERIAL", "0");
        avatar = "";
        accessToken = "";
        accountType = getProperty("account_type", ACCOUNT_TYPE_4399);

        FtnnLog.d(TAG, "UserInfo inited: " + toString());
        // Saving writes the empty bindedphone and access_token back, replacing any values stored
        // earlier.
        saveUserInfo();
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setAccountType(String accountType) {
        // The field keeps the normalized type, but the property stores the argument as passed; for
        // example "QQ" becomes "qq" in the field and stays "QQ" in the property.
        this.accountType = getAccountTypeByString(accountType);
        setProperty("account_type", accountType);
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setBindedPhone(String bindedPhone) {
        this.bindedPhone = bindedPhone;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    @Override
    public void setServer(String server) {
        this.server = server;
        // Writes the SERVER_SERIAL property immediately, which initUserInfo reads back with "0" as
        // default.
        setProperty("SERVER_SERIAL", server);
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("OlineUserInfo: [").append(state)
                .append(", ").append(code).append(", ").append(name)
                .append(", ").append(nick).append(", ").append(uid)
                .append(", ").append(bindedPhone).append(", ").append(server)
                .append(", ").append(avatar).append(", ").append(accessToken)
                .append(",").append(accountType).append("]").toString();
    }

    @Override
    public void updateUserInfo(UserInfo updated) {
        // Reads every getter of the source; a ConsoleUser source throws
        // UnsupportedOperationException at getState, before any field changes.
        state = updated.getState();
        code = updated.getCode();
        name = updated.getName();
        nick = updated.getNick();
        uid = updated.getUid();
        bindedPhone = updated.getBindedPhone();
        server = updated.getServer();
        avatar = updated.getAvatar();
        accessToken = updated.getAccessToken();
        // Through OnlineUser.getAccountType, an empty source type arrives here as "unknow" and is
        // stored that way.
        accountType = updated.getAccountType();

        saveUserInfo();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(state);
        dest.writeString(code);
        dest.writeString(name);
        dest.writeString(nick);
        dest.writeString(uid);
        dest.writeString(bindedPhone);
        dest.writeString(server);
        dest.writeString(avatar);
        dest.writeString(accessToken);
        dest.writeString(accountType);
    }

    public static final Parcelable.Creator<OnlineUser> CREATOR = new Creator<OnlineUser>() {
        @Override
        public OnlineUser createFromParcel(Parcel source) {
            return new OnlineUser(source);
        }

        @Override
        public OnlineUser[] newArray(int size) {
            return new OnlineUser[size];
        }
    };

    @Override
    protected void saveUserInfo() {
        HashMap<String, String> userInfoKV = new HashMap<String, String>();
        userInfoKV.put("USER_NAME", name);
        userInfoKV.put("NICK", nick);
        userInfoKV.put("UID", uid);
        userInfoKV.put("access_token", accessToken);
        userInfoKV.put("state", state);
        userInfoKV.put("code", code);
        userInfoKV.put("bindedphone", bindedPhone);
        userInfoKV.put("account_type", accountType);
        userInfoKV.put("SERVER_SERIAL", server);

        // All nine keys are written in one setProperties call.
        SDKEnvironment.getInstance().setProperties(userInfoKV);
    }

    @SuppressLint("DefaultLocale")
    private String getAccountTypeByString(String accountType) {
        // Returns the constant rather than the input, so case variants such as "Weibo" collapse to
        // "weibo".
        if (accountType.toLowerCase().equals(ACCOUNT_TYPE_4399)) {
            return ACCOUNT_TYPE_4399;
        } else if (accountType.toLowerCase().equals(ACCOUNT_TYPE_QQ)) {
            return ACCOUNT_TYPE_QQ;
        } else if (accountType.toLowerCase().equals(ACCOUNT_TYPE_SINA_WEIBO)) {
            return ACCOUNT_TYPE_SINA_WEIBO;
        } else {
            return ACCOUNT_TYPE_UNKNOW;
        }
    }
}
