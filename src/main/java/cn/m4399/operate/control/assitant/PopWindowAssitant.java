/*
 * Manages a floating assistant window over a game activity and a menu window shown beside it, and
 * launches the game-center app, the user center or a web download page. One lazily created
 * instance holds the host activity, the floating window, the menu view and the menu window.
 * Callers set the activity with setPopActivity before createPopWindow, because the floating window
 * and the menus use its window token and decor view. dispose closes both windows, while destroy
 * also drops the activity and the shared instance so the next getInstance builds a fresh one.
 */
package cn.m4399.operate.control.assitant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.operate.ui.activity.CustomWebActivity;
import cn.m4399.operate.ui.activity.UserCenterActivity;
import cn.m4399.operate.ui.widget.DialogCommon;
import cn.m4399.operate.ui.widget.DialogCommon.DialogInfo;
import cn.m4399.operate.ui.widget.DialogCommon.OnNegativeCilckListener;
import cn.m4399.operate.ui.widget.DialogCommon.OnPositiveClickListener;
import cn.m4399.operate.ui.widget.SDKPopContentView;
import cn.m4399.operate.ui.widget.SDKPopContentView.DROP_POSITION;
import cn.m4399.operate.ui.widget.SDKPopContentView.STATUS;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

import java.util.List;

public class PopWindowAssitant {
	protected static final String TAG = "PopWindowAssitant";
	/**
	 * Kept statically until destroy sets it back to null.
	 */
	private static PopWindowAssitant sInstance = null;
	/**
	 * Host activity; createPopWindow and startGameCenterByAction check that it is not finishing,
	 * but showPopAtLeft and showPopAtRight use it directly, so it must stay set while menus are
	 * shown.
	 */
	private Activity mGameActivity;

	private FTPopWindow mSDKPopWindow;
	/**
	 * Inflated once by registerExpandView and reused by every menu window, so its click listeners
	 * are attached only once.
	 */
	private View mExpandView;
	/**
	 * The menu window currently shown, or null after dismissExpandView.
	 */
	private PopupWindow mExtendPopWindow;

	/**
	 * Synchronized so that concurrent first calls share a single instance.
	 */
	public static synchronized PopWindowAssitant getInstance() {
		if (sInstance == null) {
			sInstance = new PopWindowAssitant();
		}
		return sInstance;
	}

	/**
	 * 启动圈子详情
	 */
	public void startCircleDetail() {
		startGameCenterByAction("com.m4399.gamecenter.action.FORUMS_DETAILS",
				SDKEnvironment.getInstance().getGameInfo().getForumsID());
	}

	/**
	 * 启动游戏中心
	 */
	public void startGameCenterByAction(String action, int forumsId) {
		// The application context lets this run without a live activity, which is why the launch
		// sets FLAG_ACTIVITY_NEW_TASK.
		final Context context = OperateCenterConfig.getConfig().getAppContext();
		Intent jumpIntent = new Intent(
				"com.m4399.gamecenter.action.FORUMS_DETAILS");
		// Only the game center may receive the user's token and uid.
		jumpIntent.setPackage("com.m4399.gamecenter");
		List<ResolveInfo> resolveInfoList = context.getPackageManager()
				.queryIntentActivities(jumpIntent, PackageManager.GET_INTENT_FILTERS);
		// No matching activity in that package: a live activity gets a dialog offering the
		// download, otherwise the web download page opens directly; the toast shows in both cases
		// and the method returns without sending any extras.
		if (resolveInfoList.size() == 0) {
			if (mGameActivity != null && !mGameActivity.isFinishing()) {
				showHintDownDialog(context);
			} else {
				startWebDownPage(context);
			}
			Toast.makeText(context, "【DEBUG】您还没有安装最新版游戏盒", Toast.LENGTH_LONG)
					.show();
			return;
		}

		SDKEnvironment se = SDKEnvironment.getInstance();

		FtnnLog.d(TAG,
				"Forcums ID " + se.getGameInfo().getForumsID());
		FtnnLog.d(TAG, "uid " + se.getUserInfo().getUid());
		jumpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		jumpIntent.putExtra("forums_id", se.getGameInfo().getForumsID());
		jumpIntent.putExtra("client_id", se.getGameInfo().getClientId());
		jumpIntent.putExtra("uid", se.getUserInfo().getUid());
		jumpIntent.putExtra("access_token", se.getUserInfo()
				.getAccessToken());
		context.startActivity(jumpIntent);
	}

	/**
	 * Uses mGameActivity as the dialog context; the only caller has already checked that it is not
	 * finishing.
	 */
	private void showHintDownDialog(final Context context) {
		final DialogCommon dialog = new DialogCommon(mGameActivity);
		DialogInfo info = new DialogInfo();
		info.title = FtnnRes.RStringStr("m4399_ope_warnning");
		info.msg = FtnnRes.RStringStr("m4399_ope_pop_circle_warnning_msg");
		info.btnRes = new String[] {
				FtnnRes.RStringStr("m4399_ope_cancel"),
				FtnnRes.RStringStr("m4399_ope_to_download") };
		dialog.buildDialog(info, new OnPositiveClickListener() {

			@Override
			public void onPositiveClick() {
				// Opens the download page first, then hides the dialog.
				startWebDownPage(context);
				dialog.hide();
			}
		}, new OnNegativeCilckListener() {

			@Override
			public void onNegativeClick() {
				dialog.hide();
			}
		});
		dialog.show();
	}

	/**
	 * Passes the download URL under the extra key custom.web.url; the new task flag is needed
	 * because the context may be the application context.
	 */
	private void startWebDownPage(Context context) {
		Intent intent = new Intent(context, CustomWebActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("custom.web.url",
				SDKEnvironment.getInstance().getGameStoreDownloadUrl());
		context.startActivity(intent);
	}

	/**
	 * 打开用户中心
	 * 
	 * @param activity
	 */
	public static void startUserCenter(Context activity) {
		// The new task flag lets any Context be passed, such as the menu view's context, which
		// comes from the application context.
		Intent intent = new Intent(activity, UserCenterActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}

	/**
	 * 生成悬浮窗
	 */
	public void createPopWindow() {

		FtnnLog.i(TAG,"createPopWindow ready ");
		boolean showPopWindow = SDKEnvironment.getInstance().getGameInfo().isAssistantEnabled();
		if (!showPopWindow) {
			FtnnLog.d(TAG,
					"createPopWindow fail , beacuse of you have not setShowPopWindow to true");
			return;
		}

		// Skips creation while a floating window is already showing, when the forums ID is -1, or
		// when no user is logged in; each case only logs.
		if ((mSDKPopWindow != null && mSDKPopWindow.isShowing()) 
				|| SDKEnvironment.getInstance().getGameInfo().getForumsID() == -1
				|| !OperateCenter.getInstance().isLogin()) {
			FtnnLog.d(TAG, "createPopWindow params error login "
					+ OperateCenter.getInstance().isLogin() + " , "
					+ "forcumsID "
					+ SDKEnvironment.getInstance().getGameInfo().getForumsID());
			return;
		}

		if (mGameActivity == null || !(mGameActivity instanceof Activity)
				|| mGameActivity.isFinishing()) {
			FtnnLog.d(TAG,
					"show pop window fail beacuse of activity is "
							+ mGameActivity);
			return;
		}

		SDKPopContentView contentExp = (SDKPopContentView) LayoutInflater
				.from(OperateCenterConfig.getConfig().getAppContext()).inflate(
						FtnnRes.RLayout("m4399_ope_assist_left"), null);
		// The content view is given the window it lives in so it can act on that window.
		mSDKPopWindow = new FTPopWindow(contentExp, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		contentExp.setUpdateImpl(mSDKPopWindow);
		int height = SDKEnvironment.getInstance().getDeviceInfo().getHeight();
		IBinder token = mGameActivity.getWindow().getDecorView()
				.getWindowToken();
		// Places the window at the left edge and halfway down the screen: a height of 1920 gives y
		// = 1920 >> 1 = 960.
		mSDKPopWindow.showAtLocation(token, Gravity.NO_GRAVITY, 0, height >> 1);

		FtnnLog.i(TAG,
				"show assitant popwindow " + height / 2);
		FtnnLog.i(TAG,
				"show assitant popwindow contentView "
						+ contentExp.getParent());

	}

	/**
	 * 设置生成悬浮窗所在的Activity。当不生成悬浮窗时，需要调用setPopActivity(null)解除引用
	 * 
	 * @param activity
	 */
	public void setPopActivity(Activity activity) {
		FtnnLog.d(TAG, "setPopActivity "
				+ activity);
		// The reference is kept until setPopActivity(null) or destroy.
		mGameActivity = activity;
	}

	/**
	 * 销毁悬浮窗
	 */
	public void dispose() {
		FtnnLog.i(TAG, "dispose window object "
				+ mSDKPopWindow);
		// The floating window is only dismissed and cleared when it is showing; any open menu
		// window is then closed too.
		if (mSDKPopWindow != null && mSDKPopWindow.isShowing()) {
			mSDKPopWindow.dismiss();
			mSDKPopWindow = null;
			dismissExpandView();
		}
	}

	/**
	 * 生成扩展窗口
	 * 
	 * @param anthor
	 *            控制窗口
	 * @param state
	 *            相对anthor生成窗口的位置
	 */
	public PopupWindow createExpandWindow(View anthor, DROP_POSITION state) {

		// Closes any menu still showing, so that at most one menu window exists at a time.
		dismissExpandView();
		FtnnLog.d(TAG, "createExpandWindow");
		this.registerExpandView();

		// 获取手机分辨率的宽高，根据宽高进行适配
		int screenWidth = SDKEnvironment.getInstance().getDeviceInfo()
				.getWidth();
		int screenHeight = SDKEnvironment.getInstance().getDeviceInfo()
				.getHeight();

		// Measured here so that getMeasuredWidth and getMeasuredHeight are valid for the placement
		// below.
		mExpandView.measure(screenWidth, screenHeight);

		int[] location = new int[2];
		anthor.getLocationOnScreen(location); // 获取控制悬浮窗的左上角坐标

		int x = location[0];// 控制窗口在屏幕的x坐标
		int y = location[1];// 控制窗口在屏幕的y坐标

		int anthorHeight = anthor.getHeight();
		int anthorWidth = anthor.getWidth();
		int expandViewHeight = mExpandView.getMeasuredHeight();
		int expandViewWidth = mExpandView.getMeasuredWidth();
		// Halved when passed on, this splits the screen into left and right halves: a 1080 screen
		// with a 120 anchor gives 960, so the threshold is 480.
		int width = screenWidth - anthor.getWidth();

		switch (state) {
		case BOTTOM:
		case TOP:
			return showPopTopOrBottom(x, y, width / 2, anthorWidth,
					expandViewWidth);

		case LEFT:
			// Centres the menu vertically on the anchor: y 800, anchor height 100 and menu height
			// 300 give 800 + 50 - 150 = 700.
			y = y + anthorHeight / 2; // 改变y
			y = y - expandViewHeight / 2;
			FtnnLog.v(
					TAG,
					"PopupWindow : mExpandViewHeight : "
							+ expandViewHeight + "  anthorWidth  : "
							+ anthorWidth);
			// The menu starts at the anchor's right edge.
			x = x + anthorWidth;
			FtnnLog.v(TAG, "PopupWindow : x : " + x + "  y  : "
					+ y);
			return showPopAtLeft(x, y);

		case RIGHT:
			y = y + anthorHeight / 2; // 改变y
			y = y - expandViewHeight / 2;
			// The menu ends at the anchor's left edge.
			x = x - expandViewWidth;
			return showPopAtRight(x, y);
		}
		return null;
	}

	private void registerExpandView() {

		// Inflates the view and wires its buttons only on the first call.
		if (mExpandView != null) {
			return;
		}

		mExpandView = LayoutInflater.from(
				OperateCenterConfig.getConfig().getAppContext()).inflate(
				FtnnRes.RLayout("m4399_ope_assist_expand"), null);

		mExpandView.findViewById(FtnnRes.RId("pop_window_list_user"))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startUserCenter(mExpandView.getContext());
					}
				});

		boolean haveForums = SDKEnvironment.getInstance().getGameInfo()
				.haveForcums();
		if (!haveForums) { // 没有加入圈子直接不显示该选项
			mExpandView.findViewById(FtnnRes.RId("pop_window_list_circle"))
					.setVisibility(View.GONE);
			mExpandView.findViewById(FtnnRes.RId("pop_window_line"))
					.setVisibility(View.GONE);
		}
		// The listener is attached even when the entry is hidden; a hidden view receives no
		// clicks.
		mExpandView.findViewById(FtnnRes.RId("pop_window_list_circle"))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getInstance().startCircleDetail();
					}
				});

		mExpandView.findViewById(FtnnRes.RId("pop_window_list_hide"))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Hiding sets the floating content to the SLIENT state, closes the menu,
						// and then collapses the floating window that owns this menu.
						FtnnLog.d(TAG, "onClick at pop window hide btn");
						((SDKPopContentView) mSDKPopWindow.getContentView())
								.switchToState(STATUS.SLIENT);
						dismissExpandView();
						mSDKPopWindow.onCollapseView();
					}

				});
	}

	/**
	 * 控制窗口位于TOP或BOTTOM时，根据其在屏幕左半边还是右半边决定扩展窗口的展开方向
	 */
	private PopupWindow showPopTopOrBottom(int x, int y, int width,
			int anthorWidth, int expandViewWidth) {

		// An anchor in the left half opens the menu to its right, and one in the right half opens
		// it to its left: with threshold 480 and anchor width 120, x 100 becomes 220.
		if (x <= width) {
			x = x + anthorWidth;
			return showPopAtLeft(x, y);
		} else if (x > width) {
			x = x - expandViewWidth;
			return showPopAtRight(x, y);
		}

		return null;
	}

	private PopupWindow showPopAtLeft(int x, int y) {
		// The left variant uses the m4399_ope_pop_bg background, and the right variant uses
		// m4399_ope_pop_bg_right.
		mExpandView.setBackgroundResource(FtnnRes.RDrawable("m4399_ope_pop_bg"));
		// A new non-focusable window is built on each call, but it wraps the same shared
		// mExpandView.
		mExtendPopWindow = new PopupWindow(mExpandView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, false);
		mExtendPopWindow.showAtLocation(mGameActivity.getWindow()
				.getDecorView(), Gravity.NO_GRAVITY, x, y);
		return mExtendPopWindow;
	}

	private PopupWindow showPopAtRight(int x, int y) {
		mExpandView.setBackgroundResource(FtnnRes
				.RDrawable("m4399_ope_pop_bg_right"));
		mExtendPopWindow = new PopupWindow(mExpandView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, false);
		mExtendPopWindow.showAtLocation(mGameActivity.getWindow()
				.getDecorView(), Gravity.NO_GRAVITY, x, y);
		return mExtendPopWindow;
	}

	/**
	 * 移除扩展悬浮窗
	 */
	public void dismissExpandView() {
		if (mExtendPopWindow != null && mExtendPopWindow.isShowing()) {
			mExtendPopWindow.dismiss();
			// Cleared so that later checks see no menu showing.
			mExtendPopWindow = null;
		}
	}

	/**
	 * 完全注销掉所有悬浮窗，解除所有引用
	 */
	public void destroy() {
		FtnnLog.i(TAG, "release all popWindows  ");
		// Closes the windows before the activity reference is dropped.
		this.dispose();
		this.mGameActivity = null;
		// Clearing the static field makes the next getInstance call create a new instance.
		sInstance = null;
	}
}
