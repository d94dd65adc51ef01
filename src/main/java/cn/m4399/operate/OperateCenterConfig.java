/*
 * Holds SDK configuration in one static instance that a Builder fills. The Builder constructor
 * sets defaults, hands the Activity to PopWindowAssitant and keeps the application context. Its
 * setters accept only allowed orientation and game-type values. build copies every Builder field
 * into the shared instance obtained from getConfig. setGameType can change the game type after
 * build, as SingleOperateCenter.init does.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import cn.m4399.operate.control.assitant.PopWindowAssitant;
import cn.m4399.recharge.utils.common.FtnnLog;

/**
 * 联网单机、网游的配置文件
 */

public class OperateCenterConfig {
	
	private static final String TAG = "OperateCenterConfig";
	/**
	 * Created by getConfig on first use. Reads made before any build see Java defaults: null
	 * strings, false, 0 and POPLOGOSTYLE_ONE.
	 */
	public static OperateCenterConfig sConfig=null;
	
	/**
	 * These two values are the only ones Builder.setGameType accepts.
	 */
	public final static int GAME_TYPE_CONSOLE = 0;
	public final static int GAME_TYPE_ONLINE = 1;
	
	/**
	 * 是否是debug的状态，true是debug模式，false是release模式
	 */
	private boolean mDebugEnabled;
	private Context mAppContext;
	public boolean isDebugEnabled() {
		return mDebugEnabled;
	}

	public Context getAppContext() {
		return mAppContext;
	}

	/**
	 * Holds one of the ActivityInfo orientation constants let through by Builder.setOrientation.
	 */
	private int mOrientation;
	
	private boolean mSupportExcess;
	
	private String mGameKey;
	private String mGameName;
	private String mGameChannel;
	private int mGameType;
	
	public static enum PopLogoStyle {
		POPLOGOSTYLE_ONE, 
		POPLOGOSTYLE_TWO, 
		POPLOGOSTYLE_THREE,
		POPLOGOSTYLE_FOUR;
	}
	// 金币弹窗的样式
	PopLogoStyle mPopLogoStyle=PopLogoStyle.POPLOGOSTYLE_ONE;

	private OperateCenterConfig() {
	}
	
	/**
	 * Writes to sConfig, not this; build calls it on the result of getConfig, so both refer to the
	 * same object.
	 */
	private void init(Builder builder) {
		sConfig.mAppContext=builder.appContext;		
		sConfig.mDebugEnabled = builder.debugEnabled;
		sConfig.mOrientation = builder.orientation;
		sConfig.mSupportExcess = builder.supportExcess;
		sConfig.mGameKey=builder.gameKey;
		sConfig.mGameName=builder.gameName;
		sConfig.mGameChannel=builder.gameChannel;
		sConfig.mGameType=builder.gameType;
		sConfig.mPopLogoStyle = builder.popLogoStyle;
	}

	/**
	 * The null check and creation are not synchronized.
	 */
	public static OperateCenterConfig getConfig(){
		if(sConfig==null){
			sConfig=new OperateCenterConfig();
		}
		return sConfig;
	}
	
	/**
	 * Maps each style to its position, e.g. POPLOGOSTYLE_THREE gives 2; the trailing return 0 is
	 * reached only if no case matches.
	 */
	public int getPopLogoStyle() {
		FtnnLog.d(TAG, "getPopLogoStyle "+mPopLogoStyle);
		switch (mPopLogoStyle) {
		case POPLOGOSTYLE_ONE:
			return 0;
		case POPLOGOSTYLE_TWO:
			return 1;
		case POPLOGOSTYLE_THREE:
			return 2;
		case POPLOGOSTYLE_FOUR:
			return 3;
		}
		return 0;
	}
	
	public int getOrientation(){
		return mOrientation;
	}
	
	public boolean isSupporExcess(){
		return mSupportExcess;
	}
	
	public String getGameKey() {
		return mGameKey;
	}
	
	public String getGameName() {
		return mGameName;
	}
	
	public String getGameChannel() {
		return mGameChannel;
	}

	public int getGameType() {
		return mGameType;
	}
		
	/**
	 * Because an int field defaults to 0, this returns true before any build has set the type.
	 */
	public boolean isConsoleGame() {
		if (mGameType == GAME_TYPE_CONSOLE) {
			return true;
		}
		return false;
	}

	/**
	 * Unlike Builder.setGameType, this stores any value without checking.
	 */
	public void setGameType(int type) {
		this.mGameType = type;
	}

	@Override
	public String toString() {
		// The context and pop logo style are not included in the output.
		return "OperateCenterConfig: " + "{debug: " + mDebugEnabled
				+ ", orientation: " + mOrientation 
				+ ", supportExcess: " + mSupportExcess
				+ ", game key: " + mGameKey
				+ ", game name: " + mGameName
				+ ", game channel: " + mGameChannel
				+ ", game type: " + mGameType
				+ "}";
	}

	/**
	 * 管理该对象
	 */
	public static class Builder {

		/**
		 * 是否是debug的状态，true是debug模式，false是release模式
		 */
		boolean debugEnabled;

		Context appContext;
		
		/**
		 * 0横屏，1竖屏
		 */
		int orientation;
		
		/**
		 * 支持多余的金币是否兑换成账户余额，默认不支持
		 */
		boolean supportExcess;
		
		String gameKey;
		
		String gameName;
		
		String gameChannel;
		
		int gameType;
		
		/**
		 * Default style, used unless setPopLogoStyle is called.
		 */
		PopLogoStyle popLogoStyle=PopLogoStyle.POPLOGOSTYLE_ONE;
		
		public Builder setDebugEnabled(boolean debugEnabled){
			this.debugEnabled=debugEnabled;
			return this;
		}
				
		/**
		 * Only the four landscape and portrait constants are stored. Any other value, such as
		 * SCREEN_ORIENTATION_UNSPECIFIED, is ignored, leaving the earlier value, which defaults to
		 * landscape.
		 */
		public Builder setOrientation(int orientation) {
			switch (orientation) {
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:					
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:					
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
			case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
				this.orientation = orientation;
				break;
			}
			return this;
		}
		
		public Builder setSupportExcess(boolean supporExcess){
			this.supportExcess=supporExcess;
			return this;
		}
		
		public Builder setGameKey(String gameKey){
			this.gameKey=gameKey;
			return this;
		}
		
		public Builder setGameName(String name){
			this.gameName=name;
			return this;
		}
		
		public Builder setGameChannel(String channel){
			this.gameChannel=channel;
			return this;
		}

		public Builder setGameType(int type){
			// Values other than 0 or 1 are ignored, so gameType keeps the default
			// GAME_TYPE_ONLINE.
			if (type == GAME_TYPE_CONSOLE || type == GAME_TYPE_ONLINE) {
				this.gameType = type;
			}
			return this;
		}

		public Builder setPopLogoStyle(PopLogoStyle style){
			this.popLogoStyle = style;
			return this;
		}
		
		/**
		 * Defaults are set first so that later setters override them. context must be an Activity,
		 * or the cast throws ClassCastException.
		 */
		public Builder(Context context) {
			initDefaultValues();
			PopWindowAssitant.getInstance().setPopActivity((Activity) context);
			this.appContext = context.getApplicationContext();
		}

		/**
		 * 创建使用配置.
		 */
		public void build() {
			// Nothing is returned; callers read the result through getConfig. Calling build again
			// overwrites every field.
			OperateCenterConfig config = OperateCenterConfig.getConfig();
			config.init(this);
		}

		/**
		 * 设定默认值
		 */
		private void initDefaultValues() {
			// Defaults are debug off, landscape, no excess exchange, online type, and fixed game
			// key, name and channel strings.
			debugEnabled = false;
			orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			supportExcess = false;
			gameKey="40027";
			gameName="\u6d4b\u8bd5\u6e38\u620f";
			gameChannel="4399\u5e73\u53f0";
			gameType = GAME_TYPE_ONLINE;
		}
	}
	
}
