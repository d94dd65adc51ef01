/*
 * Parses one upgrade entry from a server JSON object and, while constructing, inspects the
 * download directory for files from an earlier download. The constructor picks patch or full-apk
 * mode from whether a patch URL is present, then builds the expected local path from that mode. It
 * then checks for a local apk that already matches the server's version code and md5. When no such
 * apk exists and the meta file's md5 differs from the current source's md5, the local apk or patch
 * and the meta file are deleted; the getters then expose the parsed fields and the results of
 * those checks.
 */
package cn.m4399.operate.model;

import android.content.Context;
import android.content.pm.PackageInfo;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.utils.MD5;
import cn.m4399.recharge.utils.common.FtnnIOUtils;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnTimeUtils;
import cn.m4399.recharge.utils.common.StringUtils;

import java.io.File;
import java.io.Serializable;

import org.json.JSONObject;

/**
 * game upgrade info container.
 * */
public class GameUpgradeInfo implements Serializable {
    private static final String TAG = "GameUpgradeInfo";
    private static final long serialVersionUID = 1L;

    /**
     * Values of upgradeType; checkUpgradeType sets PATCH whenever the JSON carries a non-empty
     * patch URL, and APK otherwise.
     */
    public static final int UPGRADE_PRIMARY_APK = 0;
    public static final int UPGRADE_PRIMARY_PATCH = 1;

    // Name of the meta file in the download dir holding the md5 of the downloaded source.
    public static final String UPGRADE_META_FILE = ".upgrade_meta";

    private String id;
    private String packag;
    private String version;
    private int versionCode;
    private String dateline;
    private int compel;
    private String updateMsg;
    private String apkMd5;
    private String apkSize;
    private long apkSizeByte;
    /**
     * True only when checkHaveLocalApk found a file at the apk path with a matching version code
     * and md5.
     */
    private boolean haveLocalApk;

    private String apkUrl;
    private String patchUrl;
    private String patchSize;
    private String patchMd5;

    // Upgrade meta
    private String downloadDir;
    /**
     * Built as downloadDir + "/" + packag + ".apk" or ".apk.patch", depending on upgradeType.
     */
    private String tempFilePath;
    // Which the upgrade process would be prefered.
    private int upgradeType;

    public GameUpgradeInfo(String downloadDir, JSONObject jsonObj) {
        // optString and optInt give "" and 0 for absent keys instead of throwing, so a sparse
        // response still constructs.
        id = jsonObj.optString("id");
        packag = jsonObj.optString("packag");
        version = jsonObj.optString("version");
        versionCode = jsonObj.optInt("versioncode");

        dateline = FtnnTimeUtils.formatDate(jsonObj.optInt("dateline"));
        compel = jsonObj.optInt("is_compel");
        updateMsg = jsonObj.optString("update_info");

        apkMd5 = jsonObj.optString("md5_file");
        apkSize = jsonObj.optString("size");
        // Read through optInt, so the value stays within int range although the field is long; a
        // missing key gives 0.
        apkSizeByte = jsonObj.optInt("size_byte");
        apkUrl = jsonObj.optString("downurl");

        patchUrl = jsonObj.optString("patch");
        patchSize = jsonObj.optString("patchSize");
        patchMd5 = jsonObj.optString("patchMd5");

        // upgrade
        this.downloadDir = downloadDir;
        // Order matters here. checkUpgradeType must run before buildTempFielPath, because the
        // extension depends on upgradeType. downloadDir must be assigned first, because checkMeta
        // and clearLocalSrc read the field.
        checkUpgradeType();
        buildTempFielPath(this.downloadDir);
        // Example: downloadDir "/sdcard/dl", packag "com.a.b" and a non-empty patch URL give
        // tempFilePath "/sdcard/dl/com.a.b.apk.patch", and the apk checked is
        // "/sdcard/dl/com.a.b.apk".
        if (isPatchPrimary()) {
            checkHaveLocalPatch(this.tempFilePath);
        } else {
            haveLocalApk = checkHaveLocalApk(this.tempFilePath);
            // Local files are kept when the meta file records the same md5 as the current apk;
            // otherwise the apk and the meta file are deleted.
            if (!haveLocalApk && !checkMeta(apkMd5)) {
                clearLocalSrc(this.tempFilePath);
            }
        }
    }

    public int getUpgradeType() {
        return upgradeType;
    }

    public boolean isPatchPrimary() {
        if (upgradeType == UPGRADE_PRIMARY_PATCH) {
            return true;
        }
        return false;
    }

    public final String getId() {
        return id;
    }

    public final String getPkgName() {
        return packag;
    }

    public long getGameSizeByte() {
        return apkSizeByte;
    }

    public boolean haveLocalApk() {
        return haveLocalApk;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public final String getApkMd5() {
        return apkMd5;
    }

    public final String getPatchMd5() {
        return patchMd5;
    }

    public final String getDownApkUrl() {
        return apkUrl;
    }

    public final String getPatchUrl() {
        return patchUrl;
    }

    public final String getTempFilePath() {
        return tempFilePath;
    }

    public String getDownloadDir() {
        return downloadDir;
    }

    public final String getVersion() {
        return version;
    }

    public final String getDate() {
        return dateline;
    }

    /**
     * Only a value of exactly 1 counts as forced; 0 from a missing key and any other value mean
     * optional.
     */
    public boolean isCompel() {
        if (compel == 1) {
            return true;
        }
        return false;
    }

    public final String getUpdateMsg() {
        return updateMsg;
    }

    public final String getPatchSize() {
        return patchSize;
    }

    public final String getGameSize() {
        return apkSize;
    }

    private void checkUpgradeType() {
        upgradeType = StringUtils.isEmpty(patchUrl) ?
                UPGRADE_PRIMARY_APK : UPGRADE_PRIMARY_PATCH;
    }
    
    private void buildTempFielPath(String downloadDir) {
        String extention = isPatchPrimary() ? ".apk.patch" : ".apk";
        // String.valueOf turns a null directory into the text "null", so a path is still built.
        tempFilePath = new StringBuilder(String.valueOf(downloadDir)).append("/").append(packag)
                .append(extention).toString();
    }

    private boolean checkHaveLocalApk(String localPath) {
        boolean retVal = false;
        File apk = new File(localPath);
        if (apk != null && apk.exists()) {
            Context context = OperateCenterConfig.getConfig().getAppContext();
            // getPackageArchiveInfo returns null for a file that cannot be parsed as a package,
            // which leaves the result false.
            PackageInfo licalPkgInfo = context.getPackageManager()
                    .getPackageArchiveInfo(localPath, 0);

            // Version code is the same
            if (licalPkgInfo != null && licalPkgInfo.versionCode == versionCode) {
                // Compare the local apk's md5 with the server's.
                String localApkMd5 = MD5.calculateFileMd5(apk);
                FtnnLog.v(TAG, "localApkMd5: " + localApkMd5
                        + ", onlineApkMd5: " + apkMd5);
                // Both checks must pass: a same-version file whose md5 differs from the server's
                // still counts as absent.
                if (apkMd5.equals(localApkMd5)) {
                    retVal = true;
                }
            }
        }
        return retVal;
    }

    private void checkHaveLocalPatch(String localPath) {
        // Stripping ".patch" gives the apk path, so a matching apk already at the .apk path counts
        // as present even in patch mode.
        String apkFile = localPath.replace(".patch", "");
        haveLocalApk = checkHaveLocalApk(apkFile);

        // Without a matching local apk, check the meta file against the patch md5.
        if (!haveLocalApk && !checkMeta(patchMd5)) {
            // Clear the old patch or apk file.
            clearLocalSrc(localPath);
            // Both the patch and apk paths are cleared; the meta file is deleted by the first of
            // these calls, so the second only removes the apk.
            clearLocalSrc(apkFile);
        }
    }

    private void clearLocalSrc(String path) {
        final File localFile = new File(path);
        clearLocalSrc(localFile);
    }

    private void clearLocalSrc(final File localFile) {
        if (localFile != null && localFile.exists()) {
            // Wipe off the apk or patch file.
            localFile.delete();
        }

        // Every clear also removes the meta file, so its stored md5 no longer exists for later
        // checks.
        File metaFile = new File(downloadDir + "/" + UPGRADE_META_FILE);
        if (metaFile != null && metaFile.exists()) {
            metaFile.delete();
        }
    }

    private boolean checkMeta(String currentUrlMd5) {
        // A null md5 never matches, which sends the caller on to delete local files.
        if (currentUrlMd5 == null) {
            return false;
        }
        File metaFile = new File(downloadDir + "/" + UPGRADE_META_FILE);
        String metaMd5 = FtnnIOUtils.readFile(metaFile);
        FtnnLog.v(TAG, "md5: localMd5 = " + currentUrlMd5 + ": " + metaMd5);
        // Exact, case-sensitive string comparison against whatever readFile returns for the meta
        // file.
        return currentUrlMd5.equals(metaMd5);
    }

    @Override
    public String toString() {
        return new StringBuilder().append("GameUpgradeInfo: [").append(id)
                .append(", ").append(packag).append(", ").append(version)
                .append(", ").append(versionCode).append(", ").append(dateline)
                .append(", (update info)").append(updateMsg)
                .append(", (isCompel)").append(compel).append(", ")
                .append(apkMd5).append(",").append(apkUrl).append(",")
                .append(apkSize).append(",").append(apkSizeByte)
                .append(", (haveLocalApk)").append(haveLocalApk)
                .append(", ").append(patchMd5).append(",").append(patchSize)
                .append(", ").append(patchUrl).append(", ").append(tempFilePath)
                .append("]").toString();
    }
}
