/*
 * Immutable result of an update check. It carries a result code and message and, when an update
 * exists, the new version's type, name, code, description, time, sizes, forced flag and whether a
 * local source package exists. The short constructor sets only the code and message, leaving the
 * other fields at Java defaults: upgradeType 0 (equal to UPGRADE_TYPE_APK), null strings and false
 * flags. There are no setters, so values are fixed at construction.
 */
package cn.m4399.operate;

/**
 * 提供给客户端进行回调时用到的检测更新对象<br>
 */
public final class UpgradeInfo {

    /**
     * 检测APK返回的resultCode，不需要更新
     */
    public static final int APK_CHECK_NO_UPDATE = 0;

    /**
     * 有新的架包或补丁包可以供下载，需要更新
     */
    public static final int APK_CHECK_NEED_UPDATE = 1;

    /**
     * 参数错误
     */
    public static final int APK_CHECK_PARAM_ERROR = 2;

    /**
     * 本地存储空间不足
     */
    public static final int APK_CHECK_STORAGE_ERROR = 3;

    /**
     * 新版本的md5与线上md5不匹配
     */
    public static final int APK_CHECK_APK_MD5 = 4;

    /**
     * Result code 5, a general check error.
     */
    public static final int APK_CHECK_ERROR = 5;

    /**
     * Result code 6, an unclassified error; codes run from 0 to 6.
     */
    public static final int APK_CHECK_UNKNOWN_ERROR = 6;


    /**
     * 升级类型补丁(补丁包更新方式等同）
     */
    public static final int UPGRADE_TYPE_PATCH = 1;

    /**
     * 升级类型APK(全新包更新方式)
     */
    public static final int UPGRADE_TYPE_APK = 0;

    /**
     * 返回的resultCode
     */
    private int resultCode;
    /**
     * Message text paired with resultCode.
     */
    private String resultMsg;

    /**
     * 返回新版本的升级类型
     */
    private int upgradeType;

    /**
     * 返回新版本的版本名
     */
    private String versionName;

    /**
     * 返回新版本的版本号
     */
    private String versionCode;

    /**
     * 返回新版本的描述信息
     */
    private String upgradeMsg;

    /**
     * 返回新版本的更新时间
     */
    private String upgradeTime;

    /**
     * 返回新版本APK的大小，单位为M
     */
    private String newApkSize;

    /**
     * 返回下载补丁包所需要的流量值， 单位为M
     */
    private String upgradeSize;

    /**
     * 返回新版本是否是强制更新
     */
    private boolean isCompel;

    /**
     * 补丁信息, 补丁包合成(全新包合成)所依赖的原包是否存在
     */
    private boolean haveLocalSrc;

    /**
     * Used for results with no version details. upgradeType stays 0, so toString prints "apk" even
     * for error results.
     */
    public UpgradeInfo(int resultCode, String resultMsg) {
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
    }

    /**
     * upgradeSize comes before newApkSize here, the reverse of the field order. Both are Strings,
     * so swapping the arguments compiles and silently mixes the values.
     */
    public UpgradeInfo(int resultCode, String resultMsg, int upgradeType, String versionName,
                       String versionCode, String upgradeMsg, String upgradeTime,
                       String upgradeSize, String newApkSize, boolean isCompel, boolean haveLocalSrc) {
        // Sets the code and message through the short constructor before filling the detail
        // fields.
        this(resultCode, resultMsg);
        this.upgradeType = upgradeType;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.upgradeMsg = upgradeMsg;
        this.upgradeTime = upgradeTime;
        this.upgradeSize = upgradeSize;
        this.newApkSize = newApkSize;
        this.isCompel = isCompel;
        this.haveLocalSrc = haveLocalSrc;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public int getUpgradeType() {
        return upgradeType;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getUpgradeMsg() {
        return upgradeMsg;
    }

    public String getUpgradeTime() {
        return upgradeTime;
    }

    public String getUpgradeSize() {
        return upgradeSize;
    }

    public String getNewApkSize() {
        return newApkSize;
    }

    /**
     * True when the new version is a forced update.
     */
    public boolean isCompel() {
        return isCompel;
    }

    /**
     * True when the source package that a patch or new package is built from is present locally.
     */
    public boolean haveLocalSrc() {
        return haveLocalSrc;
    }

    @Override
    public String toString() {
        // Any upgradeType other than UPGRADE_TYPE_PATCH is printed as "apk", including the default
        // of 0.
        return "Upgrade info : {" + "\nupgradeType: " + (upgradeType == UPGRADE_TYPE_PATCH ? "patch" : "apk")
                + "\nversionName: " + versionName + "\nversionCode: " + versionCode
                + "\nupgradeMsg: " + upgradeMsg + "\nupgradeTime: " + upgradeTime
                + "\nupgradeSize(M): " + upgradeSize + "\nnewApkSize(M): " + newApkSize
                + "\nisCompel: " + isCompel + "\nhaveLocalApk(Patch)" + haveLocalSrc
                + "}";
    }
}
