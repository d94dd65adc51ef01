package cn.m4399.operate.model.callback;

import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.User;

import org.json.JSONObject;

/**
 * Listener contracts shared by SDK init, upgrade checks and the downloader.
 */
public class Callbacks {

    /**
     * The callback which SDK initiate finished.
     * */
    public interface OnSdkInitFinishedListener {
        /**
         * Callback when SDK had inited configuration finished.
         * */
        void onConfigInited(JSONObject config);

        /**
         * Callback when SDK had inited the user's login state finished.
         * 
         * @param isLoggedIn
         *            user has already login or not
         * @param user
         *            the user info when the user has already logged in
         * */
        void onLoginStateInited(boolean isLoggedIn, User user);
    }

    /**
     * The callback when check finished.
     * */
    public interface OnCheckFinishedListener {
        /**
         * 
         * @param upgradeInfo
         *            upgrade info
         * */
        void onCheckResponse(UpgradeInfo upgradeInfo);
    }

    /**
     * The callback of the downloader, it will called when the downloader was
     * starting, in progress or downloaded successfully or failed.
     * */
    public interface OnDownloadListener {
        /**
         * Call when downloader start.
         * */
        void onDownloadStart();

        /**
         * Call while downloader is in progress.
         * 
         * @param downloaded
         *            the bytes has downloaded
         * @param fileSize
         *            the full size of file in bytes
         * */
        void onDownloadProgress(long downloaded, long fileSize);

        /**
         * Call when the file download was done.
         * */
        void onDownloadSuccess();

        /**
         * Call when the file download failed.
         * 
         * @param errorCode
         *            the error code when downloaded
         * @param message
         *            the description of the error
         * */
        void onDownloadFail(int errorCode, String message);
    }
}
