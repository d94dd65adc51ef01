/*
 * Starts online sdk setup by calling three services in order: config init, token update and login
 * validation. Their outcomes are forwarded to a single OnSdkInitFinishedListener. Only the order
 * of the calls is fixed here; when each callback fires depends on the services.
 */
package cn.m4399.operate.control.initilize;

import android.content.Context;

import cn.m4399.operate.User;
import cn.m4399.operate.control.accountcenter.LoginValidator;
import cn.m4399.operate.control.accountcenter.TokenExchanger;
import cn.m4399.operate.model.callback.Callbacks;
import cn.m4399.operate.provider.SdkConfigProvider;
import cn.m4399.recharge.utils.common.FtnnLog;

import org.json.JSONObject;

public class OnlineInitilizer {

	protected static final String TAG = "OpeInitilizer";

	/**
	 * Exchange a token for authorization.
	 */
	private TokenExchanger mTokenExchanger;
	/**
	 * Check if the user is logining
	 */
	private LoginValidator mLoginValidator;

	/**
	 * Request the sdk configuration.
	 */
	private SdkConfigProvider mSdkConfigProvider;

	public OnlineInitilizer(Context appContext) {
		mTokenExchanger = new TokenExchanger(appContext);
		mLoginValidator = new LoginValidator();
		mSdkConfigProvider = new SdkConfigProvider(appContext);
	}

	public void onlineInitilize(final Callbacks.OnSdkInitFinishedListener sdkInitedListener) {
		/*
		 * Pre-init the sdk configuration.
		 */
		mSdkConfigProvider.init(true, new SdkConfigProvider.OnSdkConfigInitedListener() {

			@Override
			public void onSuccess(JSONObject sdkConfig) {
				sdkInitedListener.onConfigInited(sdkConfig);
			}

			@Override
			public void onFailure() {
				// A config failure is only logged, so the listener gets no onConfigInited call for
				// it.
				FtnnLog.i(TAG, "Failed to pre-init sdk config...");
			}
		});

		mTokenExchanger.updateToken();

		/*
		 * Validate the login state.
		 */
		mLoginValidator.validate(true, new LoginValidator.OnValidatedListener() {

			@Override
			public void onValidatePass(User user) {
				sdkInitedListener.onLoginStateInited(true, user);
			}

			@Override
			public void onValidateFail(String resultUrl) {
				// The result url is dropped, and the listener receives false with a freshly
				// constructed User.
				sdkInitedListener.onLoginStateInited(false, new User());
			}
		});
	}
}
