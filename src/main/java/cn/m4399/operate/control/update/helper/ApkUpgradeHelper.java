/*
 * Full-package update helper: the downloaded temp file is itself the new APK, so install opens it
 * directly and cleanup deletes it after the base metadata cleanup.
 */
package cn.m4399.operate.control.update.helper;

import android.content.Context;

import java.io.File;

public class ApkUpgradeHelper extends UpgradeHelper {

	public ApkUpgradeHelper(Context context, String tempDir, String tempPath, String downUrl, String md5,
			boolean haveLocalSrc) {
		super(context, tempDir, tempPath, downUrl, md5, haveLocalSrc);
	}

	@Override
	public void doInstall(String oldApkAbsPath) {
		installApk(mTempFilePath);
	}

	@Override
	public void doClean() {
		super.doClean();

		File f = new File(mTempFilePath);
		if (f.exists()) {
			f.delete();
		}
	}

}
