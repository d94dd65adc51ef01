/*
 * Shows the signed-in user's profile (nickname, account type, user name, avatar and youbi balance)
 * and a three-row action list for binding a phone, changing the password and logging out. Profile
 * data comes from SDKEnvironment's UserInfo. The balance is queried through UserInfoView only
 * while it still holds the "-1" placeholder, and a fetched value is carried across fragment
 * recreation in the saved state. Password change and phone binding each POST the device JSON and
 * the user's state. On a "100" response code they pass the returned URL to the
 * UserCenterFragmentListener, which also receives switch-account and logout requests. A progress
 * dialog is shown while each request runs, and a toast reports failures.
 */
package cn.m4399.operate.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.m4399.operate.model.userinfo.UserInfo;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.operate.ui.widget.NavigationBarView;
import cn.m4399.operate.ui.widget.UserInfoView;
import cn.m4399.recharge.thirdparty.http.AsyncHttpClient;
import cn.m4399.recharge.thirdparty.http.JsonHttpResponseHandler;
import cn.m4399.recharge.thirdparty.http.RequestParams;
import cn.m4399.recharge.thirdparty.imageloader.core.DisplayImageOptions;
import cn.m4399.recharge.thirdparty.imageloader.core.ImageLoader;
import cn.m4399.recharge.thirdparty.imageloader.core.display.RoundedBitmapDisplayer;
import cn.m4399.recharge.ui.widget.InquiryBar;
import cn.m4399.recharge.ui.widget.MyProgressDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterFragment extends Fragment {
	ListView actionListView = null;
	UserInfoView userInfoView = null;

	/**
	 * Row positions in the action list. initActionListView builds rows in this order, so a clicked
	 * position equals one of these values.
	 */
	private static final int ACTION_BIND_PHONE = 0;
	private static final int ACTION_CHANGE_PWD = 1;
	private static final int ACTION_LOGOUT = 2;
	
	private UserCenterFragmentListener mListener = null;
	private NavigationBarView navigationBarView = null;
	private MyProgressDialog progressDialog = null;

	/**
	 * "-1" means no balance has been fetched yet; initUserInfo queries the server only while it
	 * holds this value.
	 */
	private String youbiBalance = "-1";

	/**
	 * Replaced by the user's account type in initUserInfo. "4399" accounts can use both actions,
	 * while "qq", "weibo" and any other type only get a toast.
	 */
	private String accountType = "4399";
	/**
	 * Value of the response "code" field that the change-password and bind-phone requests treat as
	 * success.
	 */
	private static final String REQUEST_SUCCESS = "100";
	/**
	 * Set while the list is built: true only for a "4399" account with a non-empty bound phone
	 * number. In that case a bind-phone click only shows a toast.
	 */
	private Boolean isBindPhone = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A balance saved before the fragment was recreated is shown without a new query.
		if(savedInstanceState != null){
			youbiBalance = savedInstanceState.getString("youbi_balance", youbiBalance);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keeps the balance for the recreated fragment.
		outState.putString("youbi_balance", youbiBalance);
		super.onSaveInstanceState(outState);
	}
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		// Once a balance is known, it overwrites any balance in the bundle before the base class
		// restores view state.
		if(!youbiBalance.equals("-1") && savedInstanceState != null){
			savedInstanceState.remove("youbi_balance");
			savedInstanceState.putString("youbi_balance", youbiBalance);
		}
		super.onViewStateRestored(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(FtnnRes.RLayout("m4399_ope_fragment_usercenter"), container, false);
		navigationBarView = (NavigationBarView)mainView.findViewById(FtnnRes.RId("usercenter_navigation_bar"));
		navigationBarView.setTitle(getString(FtnnRes.RString("m4399_ope_usercenter_nav_title")));
		
		actionListView = (ListView)mainView.findViewById(FtnnRes.RId("usercenter_action_list_view"));
		// The list and the user info view must be found before the init calls below, because each
		// of those calls uses them.
		initActionListView();
		userInfoView = (UserInfoView)mainView.findViewById(FtnnRes.RId("usercenter_userinfo_view"));

		initBackToGameButton();
		initUserInfo(getActivity());
		bindUserInfoListener();

		progressDialog = MyProgressDialog.create(getActivity(),FtnnRes.RStringStr("m4399_ope_loading_page"));
		return mainView;
	}

	private void initUserInfo(Context context) {
		UserInfo userInfo = SDKEnvironment.getInstance().getUserInfo();
		String nick = userInfo.getNick();
		String uname = userInfo.getName();
		// Nickname falls back to the user name when empty. If both are empty, the view's nickname
		// is left unchanged.
		if(!StringUtils.isEmpty(nick)){
			userInfoView.setNickname(nick);
		}else {
			if(!StringUtils.isEmpty(uname)){
				userInfoView.setNickname(uname);
			}
		}
		userInfoView.setAccountType(userInfo.getAccountType());
		accountType = userInfo.getAccountType();
		userInfoView.setUsername(uname);
		// With the placeholder "-1" the balance is fetched from the server; otherwise a saved
		// value such as "150" is shown directly.
		if (youbiBalance.equals("-1")){
			inquiryYoubi();
		}else {
			userInfoView.setYoubiBalance(youbiBalance);
		}
		// Avatar is drawn with RoundedBitmapDisplayer(360). The default avatar appears when the
		// URI is empty or loading fails, and images are cached in memory and on disk.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
    		    .displayer(new RoundedBitmapDisplayer(360))
    		    .showImageForEmptyUri(FtnnRes.RDrawable("m4399_ope_avatar_default"))
    		    .showImageOnFail(FtnnRes.RDrawable("m4399_ope_avatar_default"))
    		    .cacheInMemory(true)
    		.cacheOnDisk(true).build();
		ImageLoader.getInstance().displayImage(userInfo.getAvatar(), userInfoView.getAvatarImageView(), options);
	}

	private void inquiryYoubi() {
		UserInfo userInfo = SDKEnvironment.getInstance().getUserInfo();
		userInfoView.inquiryYoubiBalance(userInfo.getUid(), userInfo.getAccessToken(), SDKEnvironment.getInstance().getGameInfo().getGameUnion(), new InquiryBar.OnInquiryFinihsedListener() {
            @Override
            public void onInquiryFinished(boolean success, String eMsg, String youbi) {
                if(success){
                    // Removes every ".00" in the text, so "150.00" becomes "150" and "150.50"
                    // stays as is. On failure the balance stays "-1", so the next initUserInfo
                    // queries again.
                    youbiBalance = youbi.replace(".00","");
                    userInfoView.setYoubiBalance(youbiBalance);
                }
            }
        });
	}

	private void initBackToGameButton() {
		Button backToGameButton = (Button) navigationBarView.findViewById(FtnnRes.RId("back_to_game"));
		backToGameButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Leaves the user center by finishing the hosting activity.
				UserCenterFragment.this.getActivity().finish();
			}
		});
	}

	private void bindUserInfoListener() {
		if(userInfoView != null){
			userInfoView.setOnUserInfoViewListener(new UserInfoView.OnUserInfoViewListener() {
				
				@Override
				public void OnSwitchUserButtonClick() {
					if(mListener != null){
						mListener.onSwitchUserAccount();
					}
				}
			});
		}
	}
	
	@SuppressLint("NewApi")
	private void initActionListView() {
		// Any account type other than "4399" counts as third-party, and its restricted rows use
		// the gray title.
		Boolean isThirdAccount = !SDKEnvironment.getInstance().getUserInfo().getAccountType().equals("4399");
		List<Map<String, Object>> listItemList = new ArrayList<Map<String,Object>>();

		// One map per row, in position order: i = 0 builds the bind-phone row, 1 the
		// change-password row and 2 the logout row.
		for(int i=0;i<3;i++){
			Map<String, Object> listItem = new HashMap<String, Object>();
			switch (i) {
				case ACTION_BIND_PHONE:
					if(isThirdAccount){
						isBindPhone = false;
						// Third-party rows fill only gray_title, so the normal title and subtitle
						// are set empty.
						listItem.put("gray_title", FtnnRes.RStringStr("m4399_ope_usercenter_action_bind_phone"));
						listItem.put("title","");
						listItem.put("subTitle", "");
					}else{
						listItem.put("title", getString(FtnnRes.RString("m4399_ope_usercenter_action_bind_phone")));
						String phoneNum = SDKEnvironment.getInstance().getUserInfo().getBindedPhone();
						if(phoneNum != null && !phoneNum.equals("")){
							isBindPhone = true;
							listItem.put("subTitle", phoneNum);
						}else{
							isBindPhone = false;
							listItem.put("subTitle", FtnnRes.RStringStr("m4399_ope_usercenter_action_bind_phone_sub_title"));
						}
					}
					break;
				case ACTION_CHANGE_PWD:
					if(isThirdAccount){
						listItem.put("gray_title", FtnnRes.RStringStr("m4399_ope_usercenter_action_change_pwd"));
					}else{
						listItem.put("title", FtnnRes.RStringStr("m4399_ope_usercenter_action_change_pwd"));
					}
					break;
				case ACTION_LOGOUT:					
					listItem.put("title", getString(FtnnRes.RString("m4399_ope_usercenter_action_logout")));
					break;
			}

			listItemList.add(listItem);
		}

		// Each map key is bound to the view id in the same array position: "title", then
		// "gray_title", then "subTitle".
		SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(),
				listItemList, FtnnRes.RLayout("m4399_ope_view_usercenter_action_list"),
				new String[]{"title", "gray_title", "subTitle"},
				new int[]{FtnnRes.RId("usercenter_action_item_title"),
						FtnnRes.RId("usercenter_action_item_gray_title"),
						FtnnRes.RId("usercenter_action_item_sub_title")});
		actionListView.setAdapter(simpleAdapter);
		actionListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		actionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position equals the ACTION constant that was used when the row was built.
				switch (position) {
					case ACTION_LOGOUT:
						if(mListener != null){
							mListener.onLogout();
						}
						break;
					case ACTION_CHANGE_PWD:
						// Only "4399" accounts may change the password; the other types get a
						// toast chosen by account type.
						if(accountType.equals("4399")){
							changePassword();
						}else if(accountType.equals("qq")){
							toastShow(FtnnRes.RStringStr("m4399_ope_usercenter_action_unenable_qq_warning"));
						}else if(accountType.equals("weibo")){
							toastShow(FtnnRes.RStringStr("m4399_ope_usercenter_action_unenable_sina_weibo_warning"));
						}else{
							toastShow(FtnnRes.RStringStr("m4399_ope_usercenter_action_unenable_unknow_account_warning"));
						}
						break;
					case ACTION_BIND_PHONE:
						// A bound phone is checked first. Third-party accounts always have
						// isBindPhone false, so they fall through to the account-type toasts.
						if(isBindPhone){
							toastShow(FtnnRes.RStringStr("m4399_ope_usercenter_action_bind_phone_exist"));
						}else if(accountType.equals("4399")){
							bindPhone();
						}else if(accountType.equals("qq")){
							toastShow(FtnnRes.RStringStr("m4399_ope_usercenter_action_unenable_qq_warning"));
						}else if(accountType.equals("weibo")){
							toastShow(FtnnRes.RStringStr("m4399_ope_usercenter_action_unenable_sina_weibo_warning"));
						}else{
							toastShow(FtnnRes.RStringStr("m4399_ope_usercenter_action_unenable_unknow_account_warning"));
						}
						break;
				}
			}

			// Posts the device JSON and state. On code "100" the "result" URL goes to the
			// listener, and any other code does nothing visible. A response missing "code" or
			// "result" shows an error toast.
			private void changePassword(){
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("device", SDKEnvironment.getInstance().toJSONString());
				params.put("state", SDKEnvironment.getInstance().getUserInfo().getState());
				params.put("topbar", "true");
				client.post("https://m.gameapi.example/openapi/oauth-ChangePassword.html", params,
						new JsonHttpResponseHandler(){

							@Override
							public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
								try {
									String code = response.getString("code");
									if(code.equals(REQUEST_SUCCESS)){
										String url = response.getString("result");
										mListener.onStartChangePassword(url);
									}
								} catch (JSONException e) {
									toastShow(FtnnRes.RStringStr("m4399_ope_error_known"));
								}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
								toastShow(FtnnRes.RStringStr("m4399_ope_error_known"));
							}

							// The progress dialog is shown when the request starts and hidden in
							// onFinish.
							@Override
							public void onStart() {
								super.onStart();
								showProgress();
							}

							@Override
							public void onFinish() {
								hideProgress();
								super.onFinish();
							}
						});

			}

			// Same flow as changePassword, but with the bind-phone address and onStartBindPhone.
			private void bindPhone() {
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("device", SDKEnvironment.getInstance().toJSONString());
				params.put("state", SDKEnvironment.getInstance().getUserInfo().getState());
				params.put("topbar", "true");
				client.post("https://m.gameapi.example/openapi/oauth-BindPhone.html", params,
						new JsonHttpResponseHandler(){

							@Override
							public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
								try {
									String code = response.getString("code");
									if(code.equals(REQUEST_SUCCESS)){
										String url = response.getString("result");
										mListener.onStartBindPhone(url);
									}
								} catch (JSONException e) {
									toastShow(FtnnRes.RStringStr("m4399_ope_error_known"));
								}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
								toastShow(FtnnRes.RStringStr("m4399_ope_error_known"));
							}

							@Override
							public void onStart() {
								super.onStart();
								showProgress();
							}

							@Override
							public void onFinish() {
								hideProgress();
								super.onFinish();
							}
						});
			}
		});
	}

	public void setUserCenterFragmentListener(UserCenterFragmentListener listener){
		this.mListener = listener;
	}
	/**
	 * Rereads the profile, queries the balance and rebuilds the action list, so the bound phone
	 * and isBindPhone reflect the current UserInfo.
	 */
	public void refreshUserInfo(){
		initUserInfo(getActivity());
		inquiryYoubi();
		initActionListView();
	}
	
	/**
	 * Implemented by the host to react to account switching, logout, and the URLs returned for
	 * password change and phone binding.
	 */
	public interface UserCenterFragmentListener{
		void onSwitchUserAccount();
		void onLogout();
		void onStartChangePassword(String url);
		void onStartBindPhone(String url);
	}

	/**
	 * Shows the dialog only when it is not already showing; does nothing before onCreateView has
	 * created it.
	 */
	private void showProgress(){
		if(progressDialog != null){
			if(!progressDialog.isShowing()){
				progressDialog.show();
			}
		}
	}
	private void hideProgress(){
		if(progressDialog != null){
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		}
	}
	/**
	 * Short toast shown on the hosting activity.
	 */
	private void toastShow(String msg){
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

}
