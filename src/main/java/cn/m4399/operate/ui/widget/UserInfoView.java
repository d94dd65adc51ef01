/*
 * Inflates a user-information layout into this linear layout and keeps references to its avatar,
 * nickname, username, account-type icon and balance bar. Setters write values straight into those
 * views, and the switch-user button forwards its click to an optional listener. The balance is
 * either shown as a given value or fetched by the bar itself through startInquiry.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.recharge.ui.widget.InquiryBar;
import cn.m4399.recharge.utils.common.FtnnRes;

/**
 * 用户信息界面，包含一个用户的信息内容
 *
 */
public class UserInfoView extends LinearLayout {
	
	private ImageView avatarImageView = null;
	private TextView nickNameTextView = null;
	private TextView userNameTextView = null;
	private ImageView accountTypeImageView = null;
	private InquiryBar youbiInquriyBar = null;
	
	public interface OnUserInfoViewListener {
		void OnSwitchUserButtonClick();
	}

	/**
	 * May stay null, in which case switch-user clicks do nothing.
	 */
	private OnUserInfoViewListener mListener;
	
	public UserInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public UserInfoView(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		// Passing this as the root attaches the inflated children to this view, so the lookups
		// below search its own subtree.
		View mainView = LayoutInflater.from(context).inflate(FtnnRes.RLayout("m4399_ope_view_user_info"), this);
		avatarImageView = (ImageView) mainView.findViewById(FtnnRes.RId("userinfo_avatar"));
		nickNameTextView = (TextView) mainView.findViewById(FtnnRes.RId("userinfo_nickname"));
		userNameTextView = (TextView) mainView.findViewById(FtnnRes.RId("userinfo_username"));
		// Kept as a local because only its click listener is needed after setup.
		Button switchUserButton = (Button) mainView.findViewById(FtnnRes.RId("userinfo_switch_user"));
		accountTypeImageView = (ImageView) mainView.findViewById(FtnnRes.RId("userinfo_account_type"));
		youbiInquriyBar = (InquiryBar) mainView.findViewById(FtnnRes.RId("inquiry_bar"));
		switchUserButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 切换用户
				if (mListener != null) {
					mListener.OnSwitchUserButtonClick();
				}
			}
		});
	}

	public void setNickname(String nickname) {
		if (nickNameTextView != null) {
			nickNameTextView.setText(nickname);
		}
	}
	
	/**
	 * Sets the label prefix and unit suffix before starting, so the fetched balance appears with
	 * both. The result is reported to the given listener.
	 */
	public void inquiryYoubiBalance(String uid, String accessToken, String gameUnion, InquiryBar.OnInquiryFinihsedListener listener) {
		if (youbiInquriyBar != null) {
			youbiInquriyBar.setInquiryPrefix(FtnnRes.RStringStr("m4399_ope_usercenter_youbi_pre_label"));
			youbiInquriyBar.setInquirySuffix(FtnnRes.RStringStr("m4399_ope_usercenter_youbi_unit"));
			youbiInquriyBar.startInquiry(uid, accessToken, gameUnion, listener);
		}
	}
	
	public void setYoubiBalance(String youbiBalance) {
		youbiInquriyBar.setInquiryPrefix(FtnnRes.RStringStr("m4399_ope_usercenter_youbi_pre_label"));
		youbiInquriyBar.setInquirySuffix(FtnnRes.RStringStr("m4399_ope_usercenter_youbi_unit"));
		if (youbiInquriyBar != null) {
			youbiInquriyBar.setYoubiBalance(youbiBalance);
		}
	}
	
	public void setUsername(String username) {
		if (userNameTextView != null) {
			// The label resource is placed directly before the username with no separator.
			userNameTextView.setText(FtnnRes.RStringStr("m4399_ope_usercenter_username_label") + username);
		}
	}
	
	public ImageView getAvatarImageView() {
		return avatarImageView;
	}
	
	public void setOnUserInfoViewListener(OnUserInfoViewListener listener) {
		mListener = listener;
	}

	public void setAccountType(String accountType) {
		// The first literal hides both the username and the account-type icon. The other two
		// literals choose their own icons, and any other value gets the unknown-type icon. A null
		// type throws at equals.
		if (accountType.equals("4399")) {
			userNameTextView.setVisibility(View.GONE);
			accountTypeImageView.setVisibility(View.GONE);
		} else {
			userNameTextView.setVisibility(View.VISIBLE);
			accountTypeImageView.setVisibility(View.VISIBLE);
			if (accountType.equals("qq")) {
				accountTypeImageView.setImageResource(FtnnRes.RDrawable("m4399_ope_account_type_qq"));
			} else if (accountType.equals("weibo")) {
				accountTypeImageView.setImageResource(FtnnRes.RDrawable("m4399_ope_account_type_sina_weibo"));
			} else {
				accountTypeImageView.setImageResource(FtnnRes.RDrawable("m4399_ope_account_type_unknow"));
			}
		}
	}
}
