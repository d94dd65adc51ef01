/*
 * Collects the running app's identity for the SDK: name, key, package, version, installed APK
 * path, that APK's MD5, channel, client id and union value, plus forum and feature flags that are
 * set later. initGameInfo fills these in one pass, reading manifest metadata with fallbacks to
 * OperateCenterConfig. It finally writes the key and client id back into SDKEnvironment so other
 * code can read them as properties. Setters only change this object, except setClientId, which
 * also stores the new value.
 */
package cn.m4399.operate.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.operate.utils.MD5;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.SystemUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class GameInfo {

	private String gameName;
	private String pkgName;
	private String versionName;
	private String gameKey;
	private String gameUnion;
	private String channel;
	private int versionCode;

	/**
	 * -1 means no forum; haveForcums is true only for positive ids.
	 */
	private int forumsID = -1;
	private String clientId;
	private boolean autoupdateEnabled;
	private boolean assistantEnabled;

	/**
	 * 运行时才赋值
	 */
	private String srcDir;
	private String fileMD5;

	private static final String TAG = "GameInfo";

	/**
	 * Package fields default to empty strings and 0 so they stay non-null if initGameInfo cannot
	 * read package info; name, key and MD5 remain null until then.
	 */
	public GameInfo() {
		pkgName = "";
		versionName = "";
		versionCode = 0;
		srcDir = "";
	}

	/**
	 * 基本信息初始值
	 */
	public void initGameInfo(Context context) {
		gameName = readGameName(context);
		gameKey = readGameKey(context);

		PackageInfo pkgInfo = SystemUtils.getPkgInfo(context);
		if (pkgInfo != null) {
			pkgName = pkgInfo.packageName;
			versionName = pkgInfo.versionName;
			versionCode = pkgInfo.versionCode;
		}

		// srcDir must be set before the next two calls, since both read the installed APK at that
		// path; if app info is unavailable they get an empty path, which yields a null MD5 and no
		// APK-based channel.
		ApplicationInfo app = SystemUtils.getAppInfo(context);
		if (app != null) {
			srcDir = app.sourceDir;
		}

		fileMD5 = computeSelfMD5(srcDir);
		channel = readGameChannel(context, srcDir);
		clientId = SDKEnvironment.getInstance().getProperty("client_id", "");
		gameUnion = SDKEnvironment.getInstance().getProperty("game_union", "");

		FtnnLog.d(TAG, "GameInfo inited: " + toString());

		saveGameInfo();
	}

	private void saveGameInfo() {
		HashMap<String, String> info = new HashMap<String, String>();
		info.put("GAME_KEY", gameKey);
		info.put("client_id", clientId);
		SDKEnvironment.getInstance().setProperties(info);
	}

	// getters & setters
	public String getName() {
		return gameName;
	}

	public void setName(String name) {
		this.gameName = name;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getVersion() {
		return versionName;
	}

	public void setVersion(String version) {
		this.versionName = version;
	}

	/**
	 * 游戏ID Key
	 * 
	 * @return
	 */
	public String getGameKey() {
		return gameKey;
	}

	public void setGameKey(String key) {
		this.gameKey = key;
	}

	public String getGameUnion() {
		return gameUnion;
	}

	public void setGameUnion(String gameUnion) {
		this.gameUnion = gameUnion;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getFileMD5() {
		return fileMD5;
	}

	public void setFileMD5(String fileMD5) {
		this.fileMD5 = fileMD5;
	}

	public String getSrcDir() {
		return srcDir;
	}

	public void setFilePath(String filePath) {
		this.srcDir = filePath;
	}

	public void setForumsID(int id) {
		FtnnLog.d(TAG, "setForcums ID " + id);
		this.forumsID = id;
	}

	public int getForumsID() {
		return forumsID;
	}

	public boolean haveForcums() {
		if (forumsID > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * client_id
	 * 
	 * @return
	 */
	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
		setProperty("client_id", clientId);
	}

	/**
	 * Returns null when the path is empty, missing or unreadable, so fileMD5 may be null after
	 * initialization.
	 */
	private String computeSelfMD5(String srcDir) {
		if (srcDir == null || "".equals(srcDir)) {
			return null;
		}

		File f = new File(srcDir);
		if (!f.exists() || !f.canRead()) {
			return null;
		}

		return MD5.calculateFileMd5(f);
	}

	public boolean isAutoupdateEnabled() {
		return autoupdateEnabled;
	}

	public void enableAutoupdate(boolean autoupdateEnabled) {
		this.autoupdateEnabled = autoupdateEnabled;
	}

	public boolean isAssistantEnabled() {
		return assistantEnabled;
	}

	public void enableAssistant(boolean assistantEnabled) {
		this.assistantEnabled = assistantEnabled;
	}

	private String getStringMeta(Context context, String name) {
		// Metadata values may be non-String objects such as numbers, so they are converted with
		// toString.
		Object value = SystemUtils.getMetadata(context, name);
		return value == null ? null : value.toString();
	}

	private String readGameKey(Context context) {
		String key = getStringMeta(context, "gamekey");

		// Only a missing key falls back to the config; an empty metadata string is kept.
		key = (key == null ? OperateCenterConfig.getConfig().getGameKey() : key);

		return key;
	}

	private String readGameName(Context context) {
		String name = getStringMeta(context, "name");

		name = (name == null ? OperateCenterConfig.getConfig().getGameName() : name);

		return name;
	}

	/**
	 * Channel priority is the assets subdirectory name inside the APK, then the "channelId"
	 * metadata, then the config value; unlike the key, empty values also fall through to the next
	 * source.
	 */
	private String readGameChannel(Context context, String srcDir) {
		String chn = readChannelDirName(srcDir);
		if (StringUtils.isEmpty(chn)) {
			chn = getStringMeta(context, "channelId");
		}

		chn = (StringUtils.isEmpty(chn) ? OperateCenterConfig.getConfig().getGameChannel() : chn);

		return chn;
	}

	/**
	 * 存储
	 * 
	 * @param key
	 * @param value
	 */
	private void setProperty(String key, String value) {
		SDKEnvironment.getInstance().setProperty(key, value);
	}

	/**
	 * Walks the APK's zip entries and returns the first directory entry whose name contains
	 * "assets", other than "assets/" itself, with the part up to the first slash and the trailing
	 * slash cut off, so "assets/abc/" gives "abc". Returns an empty string when the file is
	 * missing, no such entry exists, or reading fails.
	 */
	private String readChannelDirName(String srcDir) {
		if (srcDir == null || srcDir.equals("") || !new File(srcDir).exists()) {
			return "";
		}

		String name, chn;
		name = chn = "";
		ZipEntry ze;
		ZipInputStream zis = null;
		InputStream is = null;

		try {
			is = new FileInputStream(srcDir);
			zis = new ZipInputStream(new BufferedInputStream(is));

			while ((ze = zis.getNextEntry()) != null) {
				name = ze.getName();

				// zip directory entries end with "/", skip the assets root itself
				if (name.equals("assets/") && ze.isDirectory()) {
					zis.closeEntry();
					continue;
				}

				// A nested path such as "assets/a/b/" yields "a/b", since only the part before the
				// first slash is removed.
				if (name.contains("assets") && ze.isDirectory()) {
					chn = name.substring(name.indexOf("/") + 1, name.length() - 1);

					FtnnLog.d(TAG, "channel name " + chn);
					zis.closeEntry();
					break;
				}
				zis.closeEntry();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (zis != null) {
					zis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return chn;
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		out.append("GameInfo: [").append(gameName).append(", ").append(gameKey).append(", ").append(gameUnion).append(", ").append(channel)
				.append(", ").append(pkgName).append(", ").append(versionName).append(", ").append(versionCode).append(", ").append(srcDir)
				.append(", ").append(forumsID).append(", ").append(fileMD5).append(", ").append(clientId).append("]");

		return out.toString();
	}
}
