/*
 * Downloads and applies a game update: newInstance picks a patch or full-APK subclass from the
 * update info, doDownload fetches the file into the temp path and checks its MD5, and the
 * subclass's doInstall hands the resulting APK to the system installer. While a download runs, a
 * metadata file in the download directory holds the expected MD5, and doClean removes it.
 */
package cn.m4399.operate.control.update.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.operate.model.callback.Callbacks;
import cn.m4399.operate.utils.MD5;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.RangeFileAsyncHttpResponseHandler;
import cn.m4399.recharge.utils.common.FtnnIOUtils;
import cn.m4399.recharge.utils.common.FtnnLog;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpStatus;

public abstract class UpgradeHelper {

	private static final String TAG = "UpgradeHelper";

	/**
	 * Patch mode is chosen when isPatchPrimary is true; both branches share the same temp path and
	 * download directory and differ only in URL, MD5 and subclass.
	 */
	public static UpgradeHelper newInstance(Context context, GameUpgradeInfo upgradeInfo) {

		boolean haveLocalSrc = upgradeInfo.haveLocalApk();
		String tempPath = upgradeInfo.getTempFilePath();
		String applyMd5;
		String downUrl;

		if (upgradeInfo.isPatchPrimary()) {
			applyMd5 = upgradeInfo.getPatchMd5();
			downUrl = upgradeInfo.getPatchUrl();

			return new DeltaUpgradeHelper(context, upgradeInfo.getDownloadDir(), tempPath, downUrl, applyMd5, haveLocalSrc);
		} else {
			applyMd5 = upgradeInfo.getApkMd5();
			downUrl = upgradeInfo.getDownApkUrl();

			return new ApkUpgradeHelper(context, upgradeInfo.getDownloadDir(), tempPath, downUrl, applyMd5, haveLocalSrc);
		}
	}

	protected Context mContext;
	protected String mDownloadDir;
	protected String mTempFilePath;
	protected String mDownloadUrl;
	protected String mMd5;
	protected boolean mHaveLocalSrc;
	private AsyncHttpClient mDownHttpClient;

	public UpgradeHelper(Context context, String tempDir, String tempPath, String downUrl, String md5,
			boolean haveLocalSrc) {
		mContext = context;
		mTempFilePath = tempPath;
		mDownloadUrl = downUrl;
		mDownloadDir = tempDir;
		mMd5 = md5;
		mHaveLocalSrc = haveLocalSrc;
		mDownHttpClient = new AsyncHttpClient();
	}
	
	public boolean haveLocalSrc(){
		return mHaveLocalSrc;
	}

	/**
	 * Records the expected MD5 in the metadata file first, then creates an empty temp file if none
	 * exists; returns true only when it created the file, and false when one was already there or
	 * creation failed.
	 */
	private boolean preDownload() {
		// save local meta data md5
		saveLocalMd5();

		File f = new File(mTempFilePath);
		boolean ret = false;

		if (f != null && !f.exists()) {
			try {
				ret = f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				ret = false;
			}
		}

		return ret;
	}

	public void doDownload(final Callbacks.OnDownloadListener listener) {

		preDownload();
		mDownHttpClient.clearBasicAuth();

		File file = new File(mTempFilePath);
		final RangeFileAsyncHttpResponseHandler httpHandler = new RangeFileAsyncHttpResponseHandler(file) {

			@Override
			public void onStart() {
				super.onStart();

				FtnnLog.v(TAG, "doDownload, onStart...");

				listener.onDownloadStart();
			}

			@Override
			public void onProgress(int written, int totalSize) {
				super.onProgress(written, totalSize);

				FtnnLog.v(TAG, "doDownload, onProgress, written:total = " + written + ": " + totalSize);

				listener.onDownloadProgress(written, totalSize);
			}

			@Override
			public void onFailure(int httpCode, Header[] headers, Throwable error, File file) {
				FtnnLog.v(TAG, "doDownload, dowload onFailure: " + error.getMessage());

				listener.onDownloadFail(httpCode, error.getLocalizedMessage());
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {

				FtnnLog.d(TAG, "doDownload, download patch(apk) onSuccess " + statusCode);

				// 206 is a resumed partial body, and 416 is what a range request gets when the
				// local file already has every byte, so in all three cases the MD5 check decides
				// whether the file is complete and correct.
				if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT
						|| statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
					if (matchesMd5(new File(mTempFilePath))) {
						listener.onDownloadSuccess();
					} else {
						FtnnLog.v(TAG, "doDownload, md5 of downloaded file does not match");

						listener.onDownloadFail(statusCode, null);
					}
				} else {
					FtnnLog.v(TAG, "doDownload, abnormal circumstance in download progress : {" + statusCode + "}");

					listener.onDownloadFail(statusCode, null);
				}
			}
		};

		FtnnLog.d(TAG, "doDownload, " + mDownloadUrl);
		mDownHttpClient.get(mContext, mDownloadUrl, httpHandler);
	}

	public void doCancel() {
		mDownHttpClient.cancelRequests(mContext, true);
	}

	/**
	 * False when no expected MD5 is set or the path is not a regular file; otherwise compares the
	 * trimmed hex strings ignoring case, so "AB12 " matches "ab12".
	 */
	private boolean matchesMd5(File file) {
		if (mMd5 == null || file == null || !file.isFile()) {
			return false;
		}
		String actual = MD5.calculateFileMd5(file);
		return actual != null && mMd5.trim().equalsIgnoreCase(actual.trim());
	}

	public abstract void doInstall(String oldApkAbsPath);

	/**
	 * 缺省的清理方法
	 */
	public void doClean() {
		clearLocalMd5();
	}

	/**
	 * Returns 0 after starting the installer activity and -1 when the path is not an existing
	 * file; NEW_TASK is needed because mContext need not be an Activity.
	 */
	public int installApk(String newApkPath) {
		int code = -1;
		File f = new File(newApkPath);
		if (f != null && f.exists() && f.isFile()) {
			changeMode(newApkPath);
			Intent intent = new Intent( Intent.ACTION_VIEW );
			intent.setDataAndType(Uri.parse( "file://" + newApkPath ), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);

			code = 0;
		}
		return code;
	}

	/**
	 * Makes the file readable by other apps so the installer can open it: via the File permission
	 * setters on API levels above Gingerbread, otherwise via a chmod shell command.
	 */
	private void changeMode( String newApkPath ) {
		File file = new File(newApkPath);
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			file.setReadable(true, false);
			file.setExecutable(true, false);
		} else {
			try{
				Runtime.getRuntime().exec("chmod 777 " + newApkPath );
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * ApkCheckResult.clearHistorySrc deletes this file along with stale packages, since its name
	 * ends in "meta".
	 */
	private void saveLocalMd5() {
		File md5File = new File(mDownloadDir + "/" + ".upgrade_meta");
		FtnnIOUtils.writeFile(md5File, mMd5);
	}

	private void clearLocalMd5() {
		File md5File = new File(mDownloadDir + "/" + ".upgrade_meta");
		if (md5File != null && md5File.exists()) {
			md5File.delete();
		}
	}

}
