/*
 * Patch update helper: the downloaded temp file is a binary patch, and the new APK lives at the
 * same path with ".patch" removed. Install either opens an already merged APK when a local source
 * is flagged, or applies the patch to the installed APK on a new thread and then installs the
 * result. Cleanup deletes the patch, the merged APK and the metadata file.
 */
package cn.m4399.operate.control.update.helper;

import android.content.Context;

import cn.m4399.operate.control.update.BSpatch;

import java.io.File;
import java.io.IOException;

public class DeltaUpgradeHelper extends UpgradeHelper {

	public DeltaUpgradeHelper(Context context, String tempDir, String patchFilePath, String patchDownUrl,
			String patchMd5, boolean haveLocalSrc) {
		super(context, tempDir, patchFilePath, patchDownUrl, patchMd5, haveLocalSrc);
	}

	@Override
	public void doInstall(String oldApkAbsPath) {
		if (mHaveLocalSrc) {
			// For example, "/dl/game.apk.patch" becomes "/dl/game.apk"; String.replace removes
			// every occurrence, not only a trailing one.
			String newApkPath = mTempFilePath.replace(".patch", "");
			installApk(newApkPath);
		} else {
			// 依据原始包路径和差量包（mTempFilePath）路径进行差量合成操作
			mergePatch(oldApkAbsPath);
		}
	}

	private void mergePatch(String olderApk) {
		new Thread( new Runnable() {

			@Override
			public void run() {
				String newApkPath = mTempFilePath.replace(".patch", "");

				File newApk = new File(newApkPath);
				if (newApk != null && newApk.exists()) {
					newApk.delete();
				}

				try {
					newApk.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}

				BSpatch spatch = new BSpatch();
				spatch.applyPatch(olderApk, mTempFilePath, newApkPath);

				installApk(newApkPath);

			}
		} ).start();
	}

	@Override
	public void doClean() {
		super.doClean();

		File f = new File(mTempFilePath);
		if (f != null && f.exists()) {
			f.delete();
		}

		File nApk = new File(mTempFilePath.replace(".patch", ""));
		if (nApk != null && nApk.exists()) {
			nApk.delete();
		}
	}

}
