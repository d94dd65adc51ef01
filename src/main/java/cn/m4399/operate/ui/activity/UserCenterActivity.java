/*
 * Shows the account screen and runs its account flows: binding a phone, changing the password,
 * logging out and switching to another account. In onCreate the fragment already in the layout
 * gets the listener below, which swaps a CustomWebFragment into the same container for each web
 * flow and watches each page load for a success marker in the URL. Switching accounts hands off to
 * an external activity through startActivityForResult, and onActivityResult then trades the
 * returned refresh token for user data over HTTP and updates SDKEnvironment. customWebFragment is
 * shared state: each flow sets it when its page opens and nulls it when the page closes, and
 * onKeyDown reads it to route the back key.
 */
package cn.m4399.operate.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Toast;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;
import cn.m4399.operate.control.accountcenter.AccountCenter;
import cn.m4399.operate.control.accountcenter.AccountJsHandler;
import cn.m4399.operate.control.accountcenter.LoginValidator;
import cn.m4399.operate.model.userinfo.OnlineUser;
import cn.m4399.operate.provider.GloabListenerProvider;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.operate.ui.fragment.CustomWebClient;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.UserCenterFragment;
import cn.m4399.operate.ui.widget.DialogCommon;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.ui.widget.MyProgressDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Hosts the user center. A temporary CustomWebFragment is shown over the static UserCenterFragment
 * in the "usercenter_fragment" container. While a web page is shown, customWebFragment is
 * non-null, and the back key uses that.
 */
public class UserCenterActivity extends FragmentActivity {

	private static final String TAG = "UserCenterActivity";
	
	/**
	 * 刷新令牌成功后返回的相应代码
	 */
	public static final String SSO_REFRESH_TOKEN_REQUEST_SUCCESS = "100";

	/** 操作中心操作成功的URL标识 */
	private static final String ACTION_SUCCESS_FLAG = "result=success";

	// 用户中心Fragment
	private UserCenterFragment userCenterFragment = null;
	// 用户中心交互Fragment
	private CustomWebFragment customWebFragment = null;
	
	// 通用型MyProgressDialog
	private MyProgressDialog progressDialog = null;
	
	/**
	 * Every web flow returns to userCenterFragment in the same way: it removes the page and sets
	 * customWebFragment to null. onKeyDown depends on this.
	 */
	private UserCenterFragment.UserCenterFragmentListener userCenterFragmentListener = new UserCenterFragment.UserCenterFragmentListener() {

		@Override
		public void onStartBindPhone(String url) {

			// The field is set before the transaction commits, so the callbacks below can reach
			// this fragment through customWebFragment.
			customWebFragment = new CustomWebFragment();
			customWebFragment.setTitle(FtnnRes.RStringStr("m4399_ope_usercenter_action_bind_phone"));
			customWebFragment.setUrl(url);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(FtnnRes.RId("usercenter_fragment"), customWebFragment).commit();

			// The handler's two callbacks close the page and show a toast, one for a timeout and
			// one for an expired access token.
			AccountJsHandler handler = new AccountJsHandler();
			handler.setListener(new AccountJsHandler.AccountUrlListener() {

				@Override
				public void timeout(String url) {

					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.remove(customWebFragment).commit();
					customWebFragment = null;
					
					Toast.makeText(UserCenterActivity.this, FtnnRes.RStringStr("m4399_ope_usercenter_timeout_warning"), Toast.LENGTH_LONG).show();
				}

				@Override
				public void tokenExpired(String url) {

					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.remove(customWebFragment).commit();
					customWebFragment = null;

					Toast.makeText(UserCenterActivity.this, FtnnRes.RStringStr("m4399_ope_usercenter_access_token_expired"), Toast.LENGTH_LONG).show();
				}
			});

			// Registers the handler under the JavaScript name TimeoutCheck, which the script
			// injected in onPageFinished calls.
			customWebFragment.addJavascriptInterface(handler, "TimeoutCheck");
			customWebFragment.setWebClient(new CustomWebClient() {

				public void onCloseWebView(CustomWebFragment webFragment) {

					super.onCloseWebView(webFragment);

					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.remove(customWebFragment).commit();
					customWebFragment = null;
				}

				@Override
				public void onPageFinished(CustomWebFragment webFragment, WebView view, String url) {

					// Runs after each load and passes the page's body HTML to the TimeoutCheck
					// object, so every page the flow reaches is checked, not only the first.
					view.loadUrl("javascript:window.TimeoutCheck.checkTimeoutResponse(document.body.innerHTML);");

					super.onPageFinished(webFragment, view, url);

					if (url.indexOf(ACTION_SUCCESS_FLAG) > 0) {

						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						ft.remove(customWebFragment).commit();
						customWebFragment = null;
						
						// The page is removed before validation, so the user is back on the user
						// center while the check runs. A pass refreshes the shown user info; a
						// fail only shows a toast.
						LoginValidator loginValidator = new LoginValidator();
						loginValidator.validate(true, new LoginValidator.OnValidatedListener() {
							
							@Override
							public void onValidatePass(User user) {
								
								Toast.makeText(UserCenterActivity.this, FtnnRes.RStringStr("m4399_ope_usercenter_action_bind_phone_success"), Toast.LENGTH_LONG).show();
								userCenterFragment.refreshUserInfo();
							}
							
							@Override
							public void onValidateFail(String resultCode) {
								
								Toast.makeText(UserCenterActivity.this, FtnnRes.RStringStr("m4399_ope_error_unlogin"), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			});
		}

		@Override
		public void onStartChangePassword(String url) {

			// Same steps as the phone binding flow, except that the JavaScript handler is
			// registered before the fragment is committed and the swap uses a fade transition.
			customWebFragment = new CustomWebFragment();
			customWebFragment.setTitle(FtnnRes.RStringStr("m4399_ope_usercenter_action_change_pwd"));
			customWebFragment.setUrl(url);

			AccountJsHandler handler = new AccountJsHandler();
			handler.setListener(new AccountJsHandler.AccountUrlListener() {

				@Override
				public void timeout(String url) {

					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.remove(customWebFragment).commit();
					customWebFragment = null;
					
					Toast.makeText(UserCenterActivity.this, FtnnRes.RStringStr("m4399_ope_usercenter_timeout_warning"), Toast.LENGTH_LONG).show();
				}

				@Override
				public void tokenExpired(String url) {

					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.remove(customWebFragment).commit();
					customWebFragment = null;

					Toast.makeText(UserCenterActivity.this, FtnnRes.RStringStr("m4399_ope_usercenter_access_token_expired"), Toast.LENGTH_LONG).show();
				}
			});
			customWebFragment.addJavascriptInterface(handler, "TimeoutCheck");

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(FtnnRes.RId("usercenter_fragment"), customWebFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();

			customWebFragment.setWebClient(new CustomWebClient() {

				public void onCloseWebView(CustomWebFragment webFragment) {

					super.onCloseWebView(webFragment);

					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.remove(customWebFragment).commit();
					customWebFragment = null;
				}

				@Override
				public void onPageFinished(CustomWebFragment webFragment, WebView view, String url) {

					view.loadUrl("javascript:window.TimeoutCheck.checkTimeoutResponse(document.body.innerHTML);");

					super.onPageFinished(webFragment, view, url);

					// The same success test as in phone binding, but here success leads to a
					// forced logout rather than a refresh.
					if (url.indexOf(ACTION_SUCCESS_FLAG) > 0) {

						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						ft.remove(customWebFragment).commit();
						customWebFragment = null;

						// The dialog has only a confirm button, no negative listener, and can be
						// closed neither by touching outside nor by the back key. After a password
						// change, the user's only way on is onLogoutAction.
						final DialogCommon dialog = new DialogCommon(UserCenterActivity.this);
						DialogCommon.DialogInfo info = new DialogCommon.DialogInfo();
						info.title = FtnnRes.RStringStr("m4399_ope_warnning");
						info.msg = FtnnRes.RStringStr("m4399_ope_usercenter_change_pwd_warnning_msg");
						info.btnRes = new String[] { FtnnRes.RStringStr("m4399_ope_confirm") };
						dialog.buildDialog(info, new DialogCommon.OnPositiveClickListener() {

							@Override
							public void onPositiveClick() {

								dialog.dismiss();

								onLogoutAction();
							}
						}, null);
						dialog.setCanceledOnTouchOutside(false);
						dialog.setCancelable(false);
						dialog.show();
					}
				}
			});
		}

		@Override
		public void onLogout() {

			// Asks before logging out. Cancel only hides the dialog, and confirm runs the same
			// onLogoutAction that the password flow uses.
			final DialogCommon dialog = new DialogCommon(UserCenterActivity.this);
			DialogCommon.DialogInfo info = new DialogCommon.DialogInfo();
			info.title = FtnnRes.RStringStr("m4399_ope_warnning");
			info.msg = FtnnRes.RStringStr("m4399_ope_usercenter_logout_warnning_msg");
			info.btnRes = new String[] { FtnnRes.RStringStr("m4399_ope_cancel"), FtnnRes.RStringStr("m4399_ope_confirm") };
			dialog.buildDialog(info, new DialogCommon.OnPositiveClickListener() {

				@Override
				public void onPositiveClick() {

					dialog.dismiss();

					onLogoutAction();
				}
			}, new DialogCommon.OnNegativeCilckListener() {

				@Override
				public void onNegativeClick() {

					dialog.hide();
				}
			});
			dialog.show();
		}

		// Clears the account in AccountCenter and the user info in SDKEnvironment before finishing
		// the activity and telling the global listener. That way a listener that reads the
		// environment sees no user. If no listener is registered, the logout is silent.
		private void onLogoutAction() {
			
			AccountCenter.clearCurrentAccount();
			SDKEnvironment.getInstance().clearUserInfo();
			
			UserCenterActivity.this.finish();

			OperateCenter.OnInitGloabListener listener = GloabListenerProvider.getInstance().getInitGloabListener();
			if (listener != null) {
				
				listener.onUserAccountLogout();
			}
		}

		@Override
		public void onSwitchUserAccount() {

			Intent intent = new Intent("com.m4399.gamecenter.action.SWITCH_USER");
			// Only the game center may receive the user's uid.
			intent.setPackage("com.m4399.gamecenter");
			// With no matching activity, the user is offered a download instead.
			List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
			// An empty list means nothing in that package handles the switch action.
			if(resolveInfoList.size() == 0) {
				
				showSwitchUserDialog();
			}
			else {
				
				// Both values are read from SDKEnvironment at call time, so a user and game info
				// must be present there. The result comes back to onActivityResult under request
				// code 0.
				intent.putExtra("client_id", SDKEnvironment.getInstance().getGameInfo().getClientId());
				intent.putExtra("uid", SDKEnvironment.getInstance().getUserInfo().getUid());
				startActivityForResult(intent, 0);
			}
		}
		
		// Shown when no switch activity exists; its confirm button opens the game store download
		// page inside this activity.
		private void showSwitchUserDialog() {
			
			final DialogCommon dialog = new DialogCommon(UserCenterActivity.this);
			DialogCommon.DialogInfo info = new DialogCommon.DialogInfo();
			info.title = FtnnRes.RStringStr("m4399_ope_warnning");
			info.msg = FtnnRes.RStringStr("m4399_ope_usercenter_switch_user_warnning_msg");
			info.btnRes = new String[] { FtnnRes.RStringStr("m4399_ope_cancel"), FtnnRes.RStringStr("m4399_ope_to_download") };
			dialog.buildDialog(info, new DialogCommon.OnPositiveClickListener() {
				
				@Override
				public void onPositiveClick() {

					dialog.hide();
					
					// This page has only a close handler, with no TimeoutCheck and no success
					// check, so it ends only through onCloseWebView or the back key.
					customWebFragment = new CustomWebFragment();
					customWebFragment.setTitle(FtnnRes.RStringStr("m4399_ope_game_store"));
					customWebFragment.setUrl(SDKEnvironment.getInstance().getGameStoreDownloadUrl());

					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ft.replace(FtnnRes.RId("usercenter_fragment"), customWebFragment).commit();
					customWebFragment.setWebClient(new CustomWebClient() {

						public void onCloseWebView(CustomWebFragment webFragment) {

							super.onCloseWebView(webFragment);

							FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
							ft.remove(customWebFragment).commit();
							customWebFragment = null;
						}
					});
				}
			}, new DialogCommon.OnNegativeCilckListener() {
				
				@Override
				public void onNegativeClick() {

					dialog.hide();
				}
			});
			dialog.show();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The orientation is set before setContentView, so the layout is built in the orientation
		// chosen in OperateCenterConfig.
		setRequestedOrientation(OperateCenterConfig.getConfig().getOrientation());
		
		setContentView(FtnnRes.RLayout("m4399_ope_activity_usercenter"));
		
		// The fragment is looked up in the inflated layout, so the layout must declare a
		// UserCenterFragment with this id or the cast and the next call fail.
		userCenterFragment = (UserCenterFragment) getSupportFragmentManager().findFragmentById(FtnnRes.RId("usercenter_fragment"));
		userCenterFragment.setUserCenterFragmentListener(userCenterFragmentListener);

		// Created once and reused by showProgress and hideProgress for every refresh request.
		progressDialog = MyProgressDialog.create(this, FtnnRes.RStringStr("m4399_ope_loading_page"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// requestCode is not checked, so any result reaching this activity is treated as a switch
		// result. Only a cancel also hides the progress dialog.
		if(resultCode == Activity.RESULT_CANCELED) {
			
			hideProgress();
			onSwitchUserAccountCanceled();
			return;
		}
		
		if(resultCode != Activity.RESULT_OK) {
			
			onSwitchUserAccountCanceled();
			return;
		}
		
		if(data != null) {
			
			// 取出refresh_token, account_type, uid再刷新一下获取用户信息
			String refreshToken = data.getStringExtra("refresh_token");
			String accountType = data.getStringExtra("account_type");
			// A missing uid becomes 0 and turns into the string "0". A uid of 12345 becomes
			// "12345", which is compared as text with the current user's uid.
			String uid = data.getLongExtra("uid", 0) + "";

			// Picking the account that is already logged in makes no request and leaves the state
			// unchanged.
			if(uid.equals(SDKEnvironment.getInstance().getUserInfo().getUid())) {

				FtnnLog.i(TAG, "Switch the same account, cancel other action.");
				return;
			}
			
			FtnnLog.v(TAG, "SwitchAccount finished: " + data.getExtras());
			onSSOLoginSuccess(refreshToken, uid, accountType);
		}
		else {

			onSwitchUserAccountCanceled();
		}
	}
	
	private void onSwitchUserAccountCanceled() {
		
	}
	
	/**
	 * Posts the refresh token and a device JSON built for the new uid. A reply with code "100"
	 * replaces the current user; any other reply or a failed request leaves the user unchanged and
	 * shows a toast.
	 */
	private void onSSOLoginSuccess(String refreshToken, final String uid, final String accountType) {
		
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.add("refresh_token", refreshToken);
		params.add("device", SDKEnvironment.getInstance().toJSONString(uid));
		client.post("https://api.example/openapi/oauth-getInfoByRefresh.html", params, new JsonHttpResponseHandler() {

			@Override
			public void onStart() {

				// onStart and onFinish bracket the request, so the progress dialog shows while the
				// request runs and closes after a success or a failure.
				showProgress();
				super.onStart();
			}

			@Override
			public void onFinish() {

				hideProgress();
				super.onFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

				// optString gives an empty string when "code" is absent, so the comparison goes to
				// the error branch rather than throwing.
				String code = response.optString("code");
				if (code.equals(SSO_REFRESH_TOKEN_REQUEST_SUCCESS)) {

					// The user is built from the "result" object, and the account type comes from
					// the switch result rather than from this response.
					OnlineUser onlineUser = new OnlineUser(response.optJSONObject("result"), "0");
					onlineUser.setAccountType(accountType);
					FtnnLog.v(TAG, "After Siwtch Account: " + onlineUser);
					
					// The environment is updated before either branch, so the listener or the
					// restarted app sees the new user.
					SDKEnvironment.getInstance().updateUserInfo(onlineUser);
					
					OperateCenter.OnSwitchUserAccountListener listener = GloabListenerProvider.getInstance().getSwitchUserAccountListener();
					// With a listener registered, the game is notified in place and this screen
					// refreshes. Without one, the app's launch activity is started with
					// FLAG_ACTIVITY_CLEAR_TOP so the game starts again from its entry screen.
					if(listener != null) {

						listener.onSwitchUserAccountFinished(onlineUser.getUser());
						userCenterFragment.refreshUserInfo();
					}
					else {
						
						Intent intent = UserCenterActivity.this.getPackageManager().getLaunchIntentForPackage(UserCenterActivity.this.getPackageName());
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}
				}
				else {

					String message = response.optString("message");
					// The server's message is preferred, and the generic failure text is used only
					// when the message is missing or empty.
					if (StringUtils.isEmpty(message)) {

						Toast.makeText(UserCenterActivity.this, FtnnRes.RStringStr("m4399_ope_switch_user_failed_error_known"), Toast.LENGTH_SHORT).show();
					}
					else {
						
						Toast.makeText(UserCenterActivity.this, message, Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

				Toast.makeText(UserCenterActivity.this, FtnnRes.RStringStr("m4399_ope_switch_user_failed_error_known"), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void showProgress() {

		// Both guards make repeated calls harmless: showing a visible dialog or hiding a hidden
		// one does nothing.
		if (progressDialog != null && !progressDialog.isShowing()) {

			progressDialog.show();
		}
	}

	private void hideProgress() {

		if (progressDialog != null && progressDialog.isShowing()) {

			progressDialog.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// While a web page is open, back goes to the page and returns false without reaching
			// super. Closing the page is left to its own handlers, which null the field.
			if (customWebFragment != null) {

				customWebFragment.onKeyCodeBack();

				return false;
			}
			else {

				// With no web page open, back finishes the activity and then still falls through
				// to super.onKeyDown. Other keys go straight to super.
				finish();
			}
			break;
		}

		return super.onKeyDown(keyCode, event);
	}
}
