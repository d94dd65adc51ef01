/*
 * Keeps only a uid for a console user, persisted in an external file rather than in SDK
 * properties. initUserInfo reads the uid from that file, and updateUserInfo copies another user's
 * uid and writes it back through saveUserInfo. getServer answers a fixed "0", while most other
 * accessors and setServer throw UnsupportedOperationException, so callers must not treat it like
 * an OnlineUser.
 */
package cn.m4399.operate.model.userinfo;

import cn.m4399.recharge.utils.common.FtnnIOUtils;
import cn.m4399.recharge.utils.common.FtnnLog;

import java.io.File;

/**
 * 代表控制台用户，默认使用UID。
 * 
 */
public class ConsoleUser extends UserInfo {
    private static final String TAG = "ConsoleUser";
    /**
     * File name passed to FtnnIOUtils.getExternalFile; initUserInfo and saveUserInfo both use it,
     * so the read and the write reach the same file.
     */
    private static final String CONSOLE_UID_FILE = ".ftnncuid";

    public ConsoleUser() {
        // Fixed text until initUserInfo replaces it with the file's content.
        uid = "(Console uid)";
    }

    @Override
    public void clearUserInfo() {
        throw new UnsupportedOperationException(
                "ConsoleUser has not implement such method");
    }

    @Override
    public String getAccessToken() {
        throw new UnsupportedOperationException(
                "ConsoleUser has not implement such method");
    }

    @Override
    public String getAccountType() {
        throw new UnsupportedOperationException(
                "ConsoleUser has not implement such method");
    }

    @Override
    public String getAvatar() {
        throw new UnsupportedOperationException(
                "ConsoleUser has not implement such method");
    }

    @Override
    public String getBindedPhone() {
        throw new UnsupportedOperationException(
                "ConsoleUser has not implement such method");
    }

    @Override
    public String getCode() {
        throw new UnsupportedOperationException(
                "ConsoleUser has not implement such method");
    }

    @Override
    public String getName() {
        throw new UnsupportedOperationException(
                "ConsoleUser has not implement such method");
    }

    @Override
    public String getNick() {
        throw new UnsupportedOperationException(
                "ConsoleUser has not implement such method");
    }

    @Override
    public String getServer() {
        // Fixed "0", the same value OnlineUser uses as its default server.
        return "0";
    }

    @Override
    public String getState() {
        throw new UnsupportedOperationException(
                "ConsoleUser has not implement such method");
    }

    @Override
    public void initUserInfo() {
        File cuid = FtnnIOUtils.getExternalFile(CONSOLE_UID_FILE);
        uid = FtnnIOUtils.readFile(cuid);

        FtnnLog.d(TAG, "UserInfo inited: " + toString());
    }

    @Override
    protected void saveUserInfo() {
        File cuid = FtnnIOUtils.getExternalFile(CONSOLE_UID_FILE);
        FtnnIOUtils.writeFile(cuid, uid);
    }

    @Override
    public void setServer(String server) {
        throw new UnsupportedOperationException(
                "ConsoleUser has not implement such method");
    }

    @Override
    public void updateUserInfo(UserInfo updated) {
        // Only the uid is copied; every other field of the given user is ignored, and the file is
        // rewritten at once.
        uid = updated.getUid();
        saveUserInfo();
    }

    @Override
    public String toString() {
        return new StringBuilder().append("ConsoleUserInfo: [").append(uid)
                .append("]").toString();
    }
}
