/*
 * Runs on a fixed schedule and reports the game's lifecycle to the collect endpoint, acting as a
 * small state machine over the static mCurrState. The first run posts the launch action. Later
 * runs either react to SCREEN_OFF or SCREEN_UNLOCK, which the screen receiver writes through
 * setCurrState, or they poll the process importance and post only when the result differs from the
 * stored state. Every post also copies the action into HeartBeat.GameState, which decides whether
 * heartbeats are sent.
 */
package cn.m4399.operate.control.collect;

import android.app.ActivityManager;
import android.content.Context;

import cn.m4399.operate.provider.SDKEnvironment;
import cn.m4399.recharge.utils.common.FtnnLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 游戏状态监测器：
 * 1、主要是监测游戏的启动、前、后台的状态
 * 2、通过进程的importance判断是不是在前台
 * 3、提交方式：openapi/collect.html
 * 4、参数: 
 * 		action = [APP_DID_FINISH_LAUNCHING|APP_WILL_RESIGN_ACTIVE|APP_DID_BECOME_ACTIVE]
 * 		device = {.........}//需要提交的相关信息
 */
public class GameStateWatcher implements Runnable {
	
	protected static final String TAG =  GameStateWatcher.class.getSimpleName();

	public static int GAME_STATE_WATCHER_INTERVAL = 5;// 5 seconds default
	
	/**
	 * Static, so every watcher instance shares one state; it is written from the broadcast thread
	 * and on the watcher pool thread.
	 */
	static String mCurrState = DataCollector.APP_DID_FINISH_LAUNCHING;// 记录当前游戏进程状态，默认启动游戏

	private Context mContext;
	private ActivityManager mAm;
	
	/**
	 * 一个标识，是否锁屏；锁屏了，即便是在前台，也不算处于前台
	 */
	private boolean screenOff;
	
	public GameStateWatcher(Context context) {
		mContext = context;
		mAm = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	}

	public void setCurrState(String state) {
		// This is the same class lock that run takes when it swaps in a polled state.
		synchronized (GameStateWatcher.class) {
			mCurrState = state;
		}
	}

	/**
	 * 获取游戏进程状态
	 */
	private final String getAppState() {
		if (screenOff) {
			return DataCollector.APP_WILL_RESIGN_ACTIVE;
		}

		// Stays 0 when no listed process has the package's name; 0 matches no case, so it falls to
		// the default resign result.
		int appState = 0;
		// getRunningAppProcesses may return null on some devices; that counts as not found.
		List<ActivityManager.RunningAppProcessInfo> appProcesses = mAm.getRunningAppProcesses();
		if (appProcesses == null) {
			appProcesses = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		}
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(mContext.getPackageName())) {
				appState = appProcess.importance;
				break;
			}
		}

		// For example, a process reported as IMPORTANCE_VISIBLE counts as active, while
		// IMPORTANCE_SERVICE counts as resigned.
		switch (appState) {
		case ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
		case ActivityManager.RunningAppProcessInfo.IMPORTANCE_EMPTY:
		case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
			return DataCollector.APP_WILL_RESIGN_ACTIVE;

		case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
		case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
		case ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE:
			return DataCollector.APP_DID_BECOME_ACTIVE;

		default:
			return DataCollector.APP_WILL_RESIGN_ACTIVE;
		}
	}

	
	@Override
	public void run() {
		if (mCurrState.equals(DataCollector.APP_DID_FINISH_LAUNCHING)) {
			notifyLaunchState();
		} else if (mCurrState.equals("SCREEN_OFF")) {
			screenOff = true;
			notifyHaltState();
		} else if (mCurrState.equals("SCREEN_UNLOCK")) {
			screenOff = false;

			// After an unlock the app may still be behind another app, so the foreground is
			// checked before become-active is posted.
			String statusOfUnlocked = getAppState();
			if (statusOfUnlocked.equals(DataCollector.APP_DID_BECOME_ACTIVE)) {
				notifyReactiveState();
			} else {
				// Nothing is posted here; storing resign lets a later poll that finds the app in
				// front post become-active.
				mCurrState = DataCollector.APP_WILL_RESIGN_ACTIVE;
			}
		} else {
			String appState = getAppState();
			String lastState = mCurrState;
			// States are the shared constants, so a poll that matches the stored state sends
			// nothing and only real transitions are posted.
			if (!lastState.equals(appState)) {
				notifyStateChanged(appState);
				synchronized (GameStateWatcher.class) {
					// A state set meanwhile, such as a screen-off, is kept for the next run.
					if (mCurrState == lastState) {
						mCurrState = appState;
					}
				}
			}
		}
	}

	/**
	 * 描述：App启动。
	 */
	private void notifyLaunchState() {
		notifyStateChanged(DataCollector.APP_DID_FINISH_LAUNCHING);
		// Moving to active hands later runs to the polling branch, so the launch action is not
		// posted again on the next run.
		mCurrState = DataCollector.APP_DID_BECOME_ACTIVE;
	}

	/**
	 * 描述：App暂停，挂起。
	 */
	private void notifyHaltState() {
		notifyStateChanged(DataCollector.APP_WILL_RESIGN_ACTIVE);
        mCurrState = DataCollector.APP_WILL_RESIGN_ACTIVE;
	}

	/**
	 *描述：App恢复，激活。
	 */
	private void notifyReactiveState() {
		notifyStateChanged(DataCollector.APP_DID_BECOME_ACTIVE);
		mCurrState = DataCollector.APP_DID_BECOME_ACTIVE;
	}

	/**
	 * 把游戏状态同步给心跳任务
	 * 
	 * @param state
	 */
	private void notifyHeartbeatTask(String state) {
		HeartBeat.GameState = state;
	}

	/**
	 * 通知服务器游戏状态的变化
	 * 
	 * @param state
	 */
	private void notifyStateChanged(String state) {
		// The heartbeat gate is updated before the request, so it follows the new state even when
		// the post fails.
		notifyHeartbeatTask(state);
		
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost("http://collect.example/openapi/collect.html");
		HttpEntity entity;
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("action", state));
			params.add(new BasicNameValuePair("device", SDKEnvironment.getInstance().toJSONString()));// sdkEnvironment数据

			entity = new UrlEncodedFormEntity(params, "UTF-8");
			post.setEntity(entity);

			HttpResponse response = client.execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				// mCurrState still holds the previous state here, because callers update it after
				// this returns, so the log reads old ====> new.
				FtnnLog.v(TAG, mCurrState + "====>" + state + ": " + EntityUtils.toString(response.getEntity()) + " at "
						+ System.currentTimeMillis());
			}
		} catch (Exception e) {
			// Errors are printed and swallowed, because a run that throws would stop
			// scheduleAtFixedRate from running the task again.
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

}
