/*
 * Turns an update-check response into a result code, a message and, when an update exists, a
 * GameUpgradeInfo parsed from the "result" object. The JSON constructor maps the server's string
 * codes onto the public APK_CHECK_ constants, and when no update is reported it deletes old patch,
 * APK and metadata files from the storage directory. toUpgradeInfo then flattens the result into
 * the public UpgradeInfo.
 */
package cn.m4399.operate.model;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.io.File;

import org.json.JSONObject;

public class ApkCheckResult {

	/**
	 * 已经获得SDK的服务器端更新返回结果，数据已经被解析到更新信息实体<code>GameUpgradeInfo</code>中
	 */
	public static final int APK_CHECK_NEED_UPDATE = 1;

	/**
	 * 检查没有得到SDK的服务器端的更新结果回应
	 */
	public static final int APK_CHECK_NOT_FINISHED = -1;

	/**
	 * 检查完成，没有更新（也正常的错误返回）
	 */
	public static final int APK_CHECK_NO_UPDATE = 0;

	/**
	 * 检查更新失败，因为传递给服务器端的参数有错误。
	 */
	public static final int APK_CHECK_PARAM_ERROR = 2;

	/**
	 * 检查更新失败，由于存储不正常
	 */
	public static final int APK_CHECK_STORAGE_ERROR = 3;

	/**
	 * 检查到当前下载包的md5
	 */
	public static final int APK_CHECK_APK_MD5 = 4;

	/**
	 * 检查更新失败，因为服务器端错误
	 */
	public static final int APK_CHECK_ERROR = 16;

	/**
	 * 检查更新失败，服务器返回了无法识别的结果
	 */
	public static final int APK_CHECK_UNKNOWN_ERROR = 17;

	private final String EXP_UPDATE_PASS = "101";
	private final String EXP_UPGRADE_SUCCESS = "100";
	private final String EXP_UPGRADE_PARAM_ERROR = "87";
	private final String EXP_UPGRADE_ERROR = "86";

	private int resultCode;
	private String eMsg;
	private GameUpgradeInfo updateInfo;

	/**
	 * Starts as APK_CHECK_NOT_FINISHED with an empty message and no update info, standing for a
	 * check that has no response yet.
	 */
	public ApkCheckResult() {
		resultCode = APK_CHECK_NOT_FINISHED;
		eMsg = "";

		updateInfo = null;
	}

	/**
	 * Builds a result without update info, whose message is the string resource named by msgName.
	 */
	public ApkCheckResult(int rCode, String msgName) {
		resultCode = rCode;
		eMsg = FtnnRes.RStringStr(msgName);
	}

	/**
	 * Any code outside the four expected strings, including a missing code, becomes
	 * APK_CHECK_UNKNOWN_ERROR with a local error message instead of the server's.
	 */
	public ApkCheckResult(String storageDir, JSONObject rjson) {

		String code = rjson.optString("code");
		String msg = rjson.optString("message");
		JSONObject res = rjson.optJSONObject("result");

		if (EXP_UPDATE_PASS.equals(code)) {
			resultCode = APK_CHECK_NO_UPDATE;
			eMsg = msg;

			// no update, so clear history packages
			clearHistorySrc(storageDir);
		} else if (EXP_UPGRADE_SUCCESS.equals(code)) {
			resultCode = APK_CHECK_NEED_UPDATE;
			eMsg = msg;

			updateInfo = new GameUpgradeInfo(storageDir, res);
		} else if (EXP_UPGRADE_PARAM_ERROR.equals(code)) {
			resultCode = APK_CHECK_PARAM_ERROR;
			eMsg = msg;
		} else if (EXP_UPGRADE_ERROR.equals(code)) {
			resultCode = APK_CHECK_ERROR;
			eMsg = msg;

			// The inner message is appended only when present, so "error" plus "bad key" gives
			// "error, bad key".
			if (res != null && !res.isNull("message")) {
				eMsg += ", " + res.optString("message");
			}
		} else {
			resultCode = APK_CHECK_UNKNOWN_ERROR;
			eMsg = FtnnRes.RStringStr("m4399_ope_update_result_check_error");
		}
	}

	/**
	 * Scans only the top level of root and deletes regular files ending in .patch, .apk or meta,
	 * which covers the .upgrade_meta file that UpgradeHelper writes.
	 */
	private void clearHistorySrc(String root) {
		File dir = new File(root);

		File[] files = dir.listFiles();
		// Null when the download directory does not exist yet: nothing to clear.
		if (files == null) {
			return;
		}

		for (int i = 0; i < files.length; i++) {
			File file = files[i];

			if (!file.isFile()) {
				continue;
			}

			String fPath = file.getPath();

			if (!fPath.endsWith(".patch") && !fPath.endsWith(".apk") && !fPath.endsWith("meta")) {
				continue;
			}

			file.delete();
		}
	}

	public int getCode() {
		return resultCode;
	}

	public String getMsg() {
		return eMsg;
	}

	public GameUpgradeInfo getUpgradeInfo() {
		return updateInfo;
	}

	public UpgradeInfo toUpgradeInfo() {
		if (updateInfo == null) {
			return new UpgradeInfo(resultCode, eMsg);
		}

		// The download size is the patch size in patch mode and the full package size otherwise;
		// the full size is also passed separately either way.
		String downSize = updateInfo.isPatchPrimary() ? updateInfo.getPatchSize() : updateInfo.getGameSize();
		boolean isCompel = updateInfo.isCompel();
		boolean haveLocalApk = updateInfo.haveLocalApk();
		return new UpgradeInfo(resultCode, eMsg, updateInfo.getUpgradeType(), updateInfo.getVersion(), String
				.valueOf(updateInfo.getVersionCode()),
				updateInfo.getUpdateMsg(), updateInfo.getDate(), downSize, updateInfo.getGameSize(), isCompel, haveLocalApk);
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		out.append("CheckApkResult: [ ").append(resultCode).append(", ").append(eMsg).append(", ").append(updateInfo).append("]");
		return out.toString();
	}
}
