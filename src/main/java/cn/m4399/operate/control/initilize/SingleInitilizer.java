/*
 * Initialises only the sdk config and hands the resulting JSON to the listener's onConfigInited;
 * unlike OnlineInitilizer, it neither updates a token nor checks login.
 */
package cn.m4399.operate.control.initilize;

import android.content.Context;

import cn.m4399.operate.model.callback.Callbacks;
import cn.m4399.operate.provider.SdkConfigProvider;
import cn.m4399.recharge.utils.common.FtnnLog;

import org.json.JSONObject;

public class SingleInitilizer {

	protected static final String TAG = "OpeInitilizer";

	/**
	 * Request the sdk configuration.
	 */
	private SdkConfigProvider mSdkConfigProvider;

	public SingleInitilizer(Context appContext) {
		mSdkConfigProvider = new SdkConfigProvider(appContext);
	}

	public void initilize(final Callbacks.OnSdkInitFinishedListener sdkInitedListener) {
		mSdkConfigProvider.init(true, new SdkConfigProvider.OnSdkConfigInitedListener() {

			@Override
			public void onSuccess(JSONObject sdkConfig) {
				sdkInitedListener.onConfigInited(sdkConfig);
			}

			@Override
			public void onFailure() {
				// On failure only a log line is written, so the listener is never told that config
				// init failed.
				FtnnLog.i(TAG, "Failed to pre-init sdk config...");
			}
		});
	}
}
