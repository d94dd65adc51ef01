/*
 * Drives the APK upgrade flow as a process-wide singleton: check, prompt, download with retries,
 * then install. doCheck starts a CheckController whose result arrives on the main thread. When an
 * update is needed, that result stores the upgrade info and creates an UpgradeHelper, and the
 * check is then marked done. The no-argument doCheck runs only when auto-update is on, and its
 * default listener shows the update or error dialog. Accepting the update dialog downloads through
 * the default download listener, which shows progress, offers retries up to the RetryPolicy limit
 * and installs on success. doDownload and doInstall need a finished check, because the helper and
 * the CheckController are created there.
 */
package cn.m4399.operate.control.update;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.control.update.helper.UpgradeHelper;
import cn.m4399.operate.model.ApkCheckResult;
import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.operate.model.callback.Callbacks;
import cn.m4399.operate.ui.widget.DialogCommon;
import cn.m4399.operate.ui.widget.DialogErrorMsg;
import cn.m4399.operate.ui.widget.DialogLoading;
import cn.m4399.operate.ui.widget.DialogUpdate;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * APK 升级操作控制类：用于接收和发起“检测”“下载”及“安装”等动作
 */
public class UpgradeController {

    public static final String TAG = "UpgradeController";

    /**
     * Keeps the Context passed when the instance was first created; contexts passed in later calls
     * are ignored.
     */
    private static UpgradeController mInstance = null;

    protected Context mContext;

    private boolean isChecked;

    private boolean isDownload;

    private GameUpgradeInfo mUpgradeInfo;

    private UpgradeHelper mUpgradeHelper;

    private CheckController mCheckHelper;
    
    private DialogLoading mProgressDialog;

    private DialogUpdate mUpgradeDialog;

    private RetryPolicy mRetryPolicy;


    private UpgradeController(Context context) {
        mContext = context;
        isChecked = false;
        isDownload = false;
        mRetryPolicy = new RetryPolicy();
    }

    public static UpgradeController getInstance(Context context) {
        // Locking on the class stops two concurrent first calls from creating two instances.
        synchronized (UpgradeController.class) {
            if (mInstance == null) {
                mInstance = new UpgradeController(context);
            }
            return mInstance;
        }
    }

    /**
     * After this, the next getInstance builds a fresh controller with cleared flags and a new
     * retry count.
     */
    public static void destroy() {
        if (mInstance != null) {
            mInstance = null;
        }
    }

    /**
     * Each call replaces mCheckHelper with a new CheckController. mUpgradeInfo and mUpgradeHelper
     * are replaced only when an update is needed, so other result codes keep any earlier values.
     * isChecked is set only after the caller's listener has run.
     */
    public void doCheck(final Callbacks.OnCheckFinishedListener listener) {
        CheckController.OnCheckFinishedInternalListener internalListener = new CheckController.OnCheckFinishedInternalListener() {

            @Override
            public void onCheckFinished(ApkCheckResult result) {
            	FtnnLog.d(TAG, "Check update context finished, " + result);
            	if (result.getCode() == ApkCheckResult.APK_CHECK_NEED_UPDATE) {
            		mUpgradeInfo = result.getUpgradeInfo();
                    mUpgradeHelper = UpgradeHelper.newInstance(mContext, mUpgradeInfo);
                }
                listener.onCheckResponse(result.toUpgradeInfo());
                isChecked = true;
            }
        };

        mCheckHelper = new CheckController(mContext, internalListener, new Handler(Looper.getMainLooper()));
        mCheckHelper.doCheck();
    }

    public void doCheck() {
        //判断是否开启自动升级
        boolean isAutoupdateEnabled = CheckController.isAutoUpdateEnabled();
        FtnnLog.i(TAG, "Auto check and update APK enabled? : " + isAutoupdateEnabled);
        if (isAutoupdateEnabled) {
            doCheck(defaultCheckListener);
        }
    }
    
    /**
     * Any code other than need-update or no-update shows an error dialog, but only when the
     * context is an Activity that is not finishing.
     */
    private Callbacks.OnCheckFinishedListener defaultCheckListener = new Callbacks.OnCheckFinishedListener() {
        @Override
        public void onCheckResponse(UpgradeInfo upgradeInfo) {
            int code = upgradeInfo.getResultCode();
            if (code == UpgradeInfo.APK_CHECK_NEED_UPDATE) {
                showUpdateInfoDialog();
            }
            else if (code == UpgradeInfo.APK_CHECK_NO_UPDATE) {
            	FtnnLog.i(TAG, upgradeInfo.getResultMsg());
            }
            else if (mContext != null && mContext instanceof Activity){
            	Activity act = (Activity) mContext;
            	//避免BadTokenException提出的再次判断是否finish
            	if (!act.isFinishing()){
            		DialogErrorMsg dialog = new DialogErrorMsg(mContext, code, upgradeInfo.getResultMsg());
            		dialog.show();
            	}
            }
        }
    };

    /**
     * Uses the mUpgradeInfo stored by the check. A compulsory upgrade shows the force dialog with
     * only the positive action; otherwise the negative button just dismisses. Accepting dismisses
     * and starts a download with the default listener.
     */
    private synchronized void showUpdateInfoDialog() {
        mUpgradeDialog = new DialogUpdate(mContext);
        mUpgradeDialog.setPositiveBtnListener(new DialogCommon.OnPositiveClickListener() {
            @Override
            public void onPositiveClick() {
                mUpgradeDialog.dismiss();
                doDownload();
            }
        });
        mUpgradeDialog.setUpgradeInfo(mUpgradeInfo);
        if (mUpgradeInfo.isCompel()) {
        	mUpgradeDialog.showForceDialog();
        } else {
        	 mUpgradeDialog.setNegativeBtnListenner(new DialogCommon.OnNegativeCilckListener() {
                 @Override
                 public void onNegativeClick() {
                	 mUpgradeDialog.dismiss();
                 }
             });
        	 mUpgradeDialog.showNormalDialog();
        }
    }

    /**
     * Only logs unless a check has finished and created a helper. It installs when the helper
     * reports a usable local source and downloads otherwise; isDownload is set in both cases.
     */
    public void doDownload(Callbacks.OnDownloadListener listener) {
        if (!isChecked || mUpgradeHelper == null) {
            FtnnLog.i(TAG, "Have you checked if new version available or have local available source?");
        } else {
            boolean haveLocalSrc = mUpgradeHelper.haveLocalSrc();
            if (isChecked && haveLocalSrc) { //已经检测到，并且目录下有合适的包
                mUpgradeHelper.doInstall(mCheckHelper.getApkPath());
            } else {//没有合适的包，目录为空
                mUpgradeHelper.doDownload(listener);
            }
            isDownload = true;
        }
    }

    private Callbacks.OnDownloadListener defaultUpdateListener = new Callbacks.OnDownloadListener() {
        @Override
        public void onDownloadStart() {
            // The cancel button stops the download. For a compulsory upgrade it reopens the update
            // dialog, so the user cannot skip the upgrade.
            mProgressDialog = new DialogLoading(mContext);
            mProgressDialog.setNegativeBtnListenner(new DialogCommon.OnNegativeCilckListener() {
                @Override
                public void onNegativeClick() {
                    FtnnLog.d(TAG, "cancel request download ");
                    doCancel();
                    mProgressDialog.onProgressFinished();
                    if (mUpgradeInfo.isCompel()) {
                        mUpgradeDialog.show();
                    }
                }
            });
            mProgressDialog.buildDialogInfo(mUpgradeInfo);
            if (mUpgradeInfo.isCompel()) {  //强制升级
                // A compulsory upgrade's progress dialog cannot be dismissed with back or an
                // outside touch.
                mProgressDialog.setCancelable(false);
            }
            mProgressDialog.show();
            mProgressDialog.onProgressStart();
        }

        @Override
        public void onDownloadProgress(long progress, long max) {
            mProgressDialog.onProgressChanged(progress);
        }

        @Override
        public void onDownloadSuccess() {
        	// Closes the progress display only while the dialog is shown, then installs the
        	// downloaded package.
        	if (mProgressDialog != null && mProgressDialog.isShowing()){
                mProgressDialog.onProgressFinished();
        	}
            mUpgradeHelper.doInstall(mCheckHelper.getApkPath());
        }

        @Override
        public void onDownloadFail(int resultCode, String eMsg) {
            Toast.makeText(mContext, eMsg, Toast.LENGTH_SHORT).show();
            // The retry count lives for the whole controller and is never reset here. With the
            // default limit of 20, counts 0 to 19 still offer a retry, so the 21st failure ends
            // the flow.
            if (mRetryPolicy.hasAttemptRemaining()) {
                mRetryPolicy.retry();

                mProgressDialog.showFailForRetry(new DialogLoading.OnRetryClickListener() {
                    @Override
                    public void onRetry() {
                        // Cancels the failed attempt and closes the progress state before a new
                        // download starts with the default listener.
                        doCancel();
                        mProgressDialog.onProgressFinished();
                        doDownload();
                    }
                });
            } else {
                // Gives up: closes both dialogs and lets the helper clean up.
                Toast.makeText(mContext, FtnnRes.RStringStr("m4399_ope_retry_too_many_times"), Toast.LENGTH_SHORT).show();
                mProgressDialog.dismiss();
                mUpgradeDialog.dismiss();
                doClean();
            }
        }
    };

    private void doDownload() {
        this.doDownload(defaultUpdateListener);
    }

    private void doCancel() {
        mUpgradeHelper.doCancel();
    }

    /**
     * The checks only log warnings; the install still runs whenever a helper exists.
     */
    public void doInstall() {
        if (!isChecked){
        	FtnnLog.d(TAG, "You have not check apk upgrade information...");
        }
        if ((mUpgradeHelper == null || !mUpgradeHelper.haveLocalSrc()) && !isDownload){
        	FtnnLog.d(TAG, "You have no downloaded source or local source to install...");
        }
        if (mUpgradeHelper != null) {
            mUpgradeHelper.doInstall(mCheckHelper.getApkPath());
        }
    }

    /**
     * The null check covers calls made before any check has created a helper.
     */
    private void doClean() {
        if (mUpgradeHelper != null) {
            mUpgradeHelper.doClean();
        }
    }
}
