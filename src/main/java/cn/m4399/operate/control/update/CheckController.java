/*
 * Runs an update check on a background thread: it finds the installed APK path from the
 * application info, hashes that file with MD5, picks and creates a download directory, then sends
 * the device description, game version code and hash to the upgrade endpoint. Every outcome,
 * whether a local failure or the server reply, is wrapped in an ApkCheckResult and posted through
 * the given Handler, so the listener runs on that Handler's thread. mApkPath and mDownloadDir are
 * filled in during the check and read back later through the getters, so they stay null until the
 * check has reached those steps.
 */
package cn.m4399.operate.control.update;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.Handler;

import cn.m4399.operate.model.ApkCheckResult;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.operate.utils.MD5;
import cn.m4399.recharge.utils.common.FtnnIOUtils;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.SystemUtils;
import cn.m4399.recharge.utils.common.network.HttpStack;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public class CheckController {
    private static final String TAG = "CheckController";

    protected Context mContext;
    private OnCheckFinishedInternalListener mListener;
    private final HttpStack mNetwork;
    private final Executor mResponsePoster;

    private String mApkMd5;
    private String mApkPath;
    private String mDownloadDir;

    private static final String STORAGE_SUB_DIR = "m4399SDK";


    public interface OnCheckFinishedInternalListener {
        public void onCheckFinished(ApkCheckResult result);
    }

    public CheckController(Context context, OnCheckFinishedInternalListener listener, Handler handler) {
        mContext = context;
        mListener = listener;
        mNetwork = HttpStack.newHttpStack();
        // Wraps the Handler as an Executor so results made on the worker thread reach the listener
        // on the Handler's looper thread; with the main looper, listeners may touch UI.
        mResponsePoster = new Executor() {

            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };
    }

    public void doCheck() {
        // Each call starts a new thread, so file hashing and the network request never block the
        // caller.
        new CheckerThread().start();
    }

    private class CheckerThread extends Thread implements Runnable {

        @Override
        public void run() {
            super.run();

            checkImp();
        }
    }

    /**
     * The order matters: hashing needs the path, and the request needs both the hash and the
     * directory. Any earlier failure posts a storage error and skips the request.
     */
    private void checkImp() {
        // Locate the installed apk and hash it, then make sure a download directory is available
        if (!detectApkPath(mContext) || !calculateApkMd5()) {
            postCheckResult(new ApkCheckResult(ApkCheckResult.APK_CHECK_STORAGE_ERROR, "m4399_ope_check_storage_error"));
            return;
        }

        if (!checkStorage()) {
            postCheckResult(new ApkCheckResult(ApkCheckResult.APK_CHECK_STORAGE_ERROR, "m4399_ope_check_storage_error"));
            return;
        }

        checkApkVersion();
    }

    public String getDownloadDir() {
        return mDownloadDir;
    }

    /**
     * Fails only when SystemUtils returns no ApplicationInfo; the path comes from its sourceDir.
     */
    private boolean detectApkPath(Context context) {
        boolean retVal = false;
        ApplicationInfo appInfo = SystemUtils.getAppInfo(context);
        if (appInfo != null) {
            mApkPath = appInfo.sourceDir;
            retVal = true;
        }
        return retVal;
    }

    /**
     * Reads the whole APK to hash it, so this is the slowest local step. It fails on an empty path
     * or on a file that is missing or unreadable.
     */
    private boolean calculateApkMd5() {
        if (StringUtils.isEmpty(mApkPath)) {
            return false;
        }

        File appFile = new File(mApkPath);

        if (appFile == null || !appFile.exists() || !appFile.canRead()) {
            return false;
        }

        mApkMd5 = MD5.calculateFileMd5(appFile);

        return true;
    }

    /**
     * External storage gets a fixed subdirectory under its root; otherwise the app cache dir is
     * used. mkdir creates only the last level, so its parent must already exist. The result is
     * true when the directory already exists or was just created.
     */
    private boolean checkStorage() {
        if (FtnnIOUtils.checkExternalStorage()) {
            String storageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            mDownloadDir = storageDir + "/" + STORAGE_SUB_DIR;
        } else {
            mDownloadDir = mContext.getCacheDir().getAbsolutePath();
        }


        File dir = new File(mDownloadDir);
        if (dir != null && !dir.exists()) {
            boolean state = dir.mkdir();
            if (state) {
                FtnnLog.v(TAG, "Check Storage finished, patch or new apk storage at " + mDownloadDir);
                return true;
            }
            return false;
        }
        return true;
    }


    private void checkApkVersion() {
        SDKEnvironment env = SDKEnvironment.getInstance();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("device", env.toJSONString());
        params.put("versioncode", String.valueOf(env.getGameInfo().getVersionCode()));
        params.put("md5File", mApkMd5);

        // A null reply is treated as a network failure; otherwise ApkCheckResult builds the result
        // from the JSON together with the download directory.
        JSONObject result = mNetwork.performRequest("https://m.upgrade-api.example/openapi/check-upgrade.html", params);
        FtnnLog.v(TAG, "check update context, params: " + params + ", result: " + result);
        if (result == null) {
            postCheckResult(new ApkCheckResult(ApkCheckResult.APK_CHECK_UNKNOWN_ERROR, "m4399_ope_update_result_network_error"));
        } else {
            postCheckResult(new ApkCheckResult(mDownloadDir, result));
        }
    }

    /**
     * The listener is called on the Handler's thread, not on this worker thread.
     */
    private void postCheckResult(final ApkCheckResult result) {
        mResponsePoster.execute(new Runnable() {

            @Override
            public void run() {
                mListener.onCheckFinished(result);
            }
        });
    }

    public String getApkPath() {
        return mApkPath;
    }
    
    /**
     * Static, so callers can test the flag from the shared SDKEnvironment before creating a
     * controller.
     */
    public static boolean isAutoUpdateEnabled(){
    	return SDKEnvironment.getInstance().getGameInfo().isAutoupdateEnabled();
    }

}
