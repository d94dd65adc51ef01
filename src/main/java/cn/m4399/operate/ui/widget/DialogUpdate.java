/*
 * Builds an upgrade prompt from a GameUpgradeInfo. It has an install or update title with the
 * version, the update notes, a left "next time" button, a right confirm button, and an added
 * section with the date, the download size and, for a patch, the full size struck through.
 * setUpgradeInfo must run before either show method. showForceDialog hides the left button and
 * blocks cancelling. On a compulsory upgrade, pressing back twice within two seconds ends the
 * process.
 */
package cn.m4399.operate.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.model.GameUpgradeInfo;
import cn.m4399.recharge.utils.common.FtnnRes;

public class DialogUpdate extends DialogCommon {

	private GameUpgradeInfo mUpgradeInfo;

	private static final long TIME_BACK_CLICK_SHOLD = 2000;

	/**
	 * Counts back presses; the runnable keeps its own count of runs.
	 */
	private int mBackClick = 0;
	Handler mHandler = new Handler();
	/**
	 * Each back press posts one run, two seconds later. A single press gives presses 1 and runs 1,
	 * so nothing happens. A second press inside the window makes presses 2 when the first run
	 * counts 1, and System.exit is called.
	 */
	private Runnable mBackHanlderRunnable = new Runnable() {

		private int mBackClickRun = 0;

		@Override
		public void run() {
			mBackClickRun++;
			if (mBackClick != mBackClickRun) {
				System.exit(0);
			}

		}
	};

	public DialogUpdate(Context context) {
		super(context);
		this.setCanceledOnTouchOutside(false);
	}

	private void parseGameUpgradeInfoToDialog(GameUpgradeInfo info) {

		mUpgradeInfo = info;
		DialogInfo dialogInfo = new DialogInfo();
		String confirmText;
		String titleFormat;
		if (info.haveLocalApk()) {
			confirmText = "m4399_ope_install_now";
			titleFormat = "m4399_ope_dialog_install_title";

		} else {
			confirmText = "m4399_ope_update_now";
			titleFormat = "m4399_ope_dialog_update_title";
		}

		dialogInfo.title = String.format(FtnnRes.RStringStr(titleFormat), info.getVersion());
		dialogInfo.msg = info.getUpdateMsg();
		String updateNow = FtnnRes.RStringStr(confirmText);
		String updateNext = FtnnRes.RStringStr("m4399_ope_action_next_time");

		// Index 0 goes on the left and index 1 on the right, matching configBtn's two-button case.
		// Handlers read the listener fields at tap time, so the setters may be called after this.
		dialogInfo.btnRes = new String[] { updateNext, updateNow };
		buildDialog(dialogInfo);

		LinearLayout dialogContentView = (LinearLayout) mContent.findViewById(FtnnRes.RId("dialog_content"));
		int layoutBottom = FtnnRes.RLayout("m4399_ope_dialog_update_content");
		View bottomBar = LayoutInflater.from(mContext).inflate(layoutBottom, null);
		dialogContentView.addView(bottomBar);

		buildBottomBarContent(bottomBar, info);

	}

	private void buildBottomBarContent(View bottomBar, GameUpgradeInfo info) {

		TextView updateTimeView = (TextView) bottomBar.findViewById(FtnnRes.RId("m4399_ope_dialog_update_time"));
		TextView sizeView = (TextView) bottomBar.findViewById(FtnnRes.RId("dialog_content_size"));
		TextView originalSizeView = (TextView) bottomBar.findViewById(FtnnRes.RId("dialog_content_size_original"));

		CharSequence timeFormat = String.format(FtnnRes.RStringStr("m4399_ope_dialog_update_time"), info.getDate());

		updateTimeView.setText(timeFormat);

		boolean patch = info.isPatchPrimary();

		String tmp = patch ? info.getPatchSize() : info.getGameSize();
		// The size string is parsed as a float; non-numeric text throws NumberFormatException.
		float deltaSize = Float.valueOf(tmp);

		Log.v("DialogUpdate~~~~~~~~~~~~~~~~~~", "~~~~~~" + patch);
		Log.v("DialogUpdate~~~~~~~~~~~~~~~~~~", "~~~~~~getPatchSize() : " + info.getPatchSize());
		Log.v("DialogUpdate~~~~~~~~~~~~~~~~~~", "~~~~~~getGameSize() : " + info.getGameSize());

		if (patch) {
			float norSize = Float.valueOf(info.getGameSize());
			String sizeStr = "(%.1fM)";
			CharSequence originSize = String.format(sizeStr, norSize);

			SpannableString sp = new SpannableString(originSize);
			// Spans from index 1 to length - 1 so only the number and M are struck, leaving the
			// parentheses: "(45.3M)" strikes "45.3M".
			sp.setSpan(new StrikethroughSpan(), 1, originSize.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			originalSizeView.setText(sp);
		}

		String sizeStr = "%.1fM";
		// A fixed note follows the size when the apk is already present locally.
		if (info.haveLocalApk()) {

			sizeStr += "(下载完成)";
		}

		CharSequence deltaFormat = String.format(sizeStr, deltaSize);
		sizeView.setText(deltaFormat);

	}

	public void setUpgradeInfo(GameUpgradeInfo upgradeInfo) {
		parseGameUpgradeInfoToDialog(upgradeInfo);
	}

	public void showForceDialog() {

		mLeftBtn.setVisibility(View.GONE);
		// The dialog is marked non-cancelable, so super.onBackPressed in onBackPressed does not
		// close it.
		this.setCancelable(false);
		show();
	}

	public void showNormalDialog() {
		mLeftBtn.setVisibility(View.VISIBLE);

		show();

	}

	@Override
	public void onBackPressed() {

		// super.onBackPressed still runs every time and closes the dialog only if it is
		// cancelable.
		if (mUpgradeInfo != null && mUpgradeInfo.isCompel()) {
			Toast.makeText(mContext, FtnnRes.RStringStr("m4399_ope_update_force_hint"), Toast.LENGTH_SHORT).show();
			mBackClick++;
			mHandler.postDelayed(mBackHanlderRunnable, TIME_BACK_CLICK_SHOLD);
		}
		super.onBackPressed();
	}
}
