/*
 * Drives periodic reporting: start reads two intervals in seconds from the sdk config, runs a
 * HeartBeat and a GameStateWatcher each on its own single-thread scheduler, and registers a screen
 * receiver that feeds screen-off and unlock events into the watcher's shared state. The
 * constructor only builds the two tasks, and nothing runs until start is called. finalize
 * unregisters the receiver if one was registered.
 */
package cn.m4399.operate.control.collect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 负责收集数据的中心模块，当前主要进行游戏心跳检测和游戏状态(前台、后台)监测
 */
public class DataCollector {
	protected static final String TAG = DataCollector.class.getSimpleName();
	
	/**
	 * These action strings are shared by GameStateWatcher and HeartBeat; the watcher stores them
	 * as its state and posts them as the action parameter.
	 */
	final static String APP_DID_FINISH_LAUNCHING = "APP_DID_FINISH_LAUNCHING";//启动游戏
	final static String APP_WILL_RESIGN_ACTIVE = "APP_WILL_RESIGN_ACTIVE";//挂起游戏
	final static String APP_DID_BECOME_ACTIVE = "APP_DID_BECOME_ACTIVE";//切入前台
	final static String APP_HEARTBEAT = "APP_HEARTBEAT";// 心跳

	/**
	 * 用来监听屏幕锁屏解锁的广播接收者
	 */
	private GameStateBroadcastReceiver mReceiver;
	
	// 游戏状态监测器
	GameStateWatcher mGameStateWatcher;
	// 心跳任务
	HeartBeat mHeartBeatTask;
	
	// 游戏状态监测器任务线程池
	ScheduledExecutorService mGSWatchThreadPool;

	// 心跳任务线程池
    ScheduledExecutorService mHeartBeatThreadPool;
	
	// Application上下文引用
	protected Context mAppContext;

	public DataCollector(Context context) {
		mAppContext = context;

		// 游戏状态监视器
		mGameStateWatcher = new GameStateWatcher(mAppContext);
		// 心跳
		mHeartBeatTask = new HeartBeat(mAppContext);
	}
	
	public void start(JSONObject sdkConfig) {
		// 20 and 5 are the fallbacks handed to str2Int for each interval; with heartbeat "30" and
		// interval_time "5", heartbeats fire at 0, 30, 60 s and state checks at 0, 5, 10 s.
		int hbInterval = StringUtils.str2Int(sdkConfig.optString("heartbeat"), 20);
		int scInterval = StringUtils.str2Int(sdkConfig.optString("interval_time"), 5);
		FtnnLog.v(TAG, "hbInterval : " + hbInterval + ", scInterval: " + scInterval);
		
		// 初始线程池
		mGSWatchThreadPool = Executors.newScheduledThreadPool(1);
		mHeartBeatThreadPool = Executors.newScheduledThreadPool(1);
		
		// An initial delay of 0 makes the first state check post the launch action at once. Each
		// task has its own thread, so a slow HTTP post in one does not hold back the other.
		mHeartBeatThreadPool.scheduleAtFixedRate(mHeartBeatTask, 0, hbInterval, TimeUnit.SECONDS);
		// 开启游戏状态定时监测
		mGSWatchThreadPool.scheduleAtFixedRate(mGameStateWatcher, 0, scInterval, TimeUnit.SECONDS);
		// 注册广播接收处理
		registerReceiver();
	}
	
	/**
	 * 析构时注销广播接收器
	 */
	@Override
	public void finalize() {
		if (null != mReceiver) {
			// Unregisters on the application context, where registerReceiver registered it.
			mAppContext.getApplicationContext().unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 屏幕锁定的时候，系统会发送广播 Intent.ACTION_SCREEN_OFF；
	 * 用户唤醒解锁屏幕的时候，系统会发送广播 ACTION_USER_PRESENT
	 * 
	 */
	private void registerReceiver() {
		IntentFilter screenStateFilter = new IntentFilter();
		screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
		screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
		mReceiver = new GameStateBroadcastReceiver();
		if (null != mReceiver) {
			mAppContext.getApplicationContext().registerReceiver(mReceiver, screenStateFilter);
		}
	}
	
	
	public class GameStateBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the two filtered actions change the state, and the watcher acts on the new
			// value on its next scheduled run rather than here.
			String action = intent.getAction();

			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				mGameStateWatcher.setCurrState("SCREEN_OFF");
				FtnnLog.v(TAG, "Screen off...");
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				mGameStateWatcher.setCurrState("SCREEN_UNLOCK");
				FtnnLog.v(TAG, "Unlock keyguard...");
			}
		}
	}
	
}
