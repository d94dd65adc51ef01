package cn.m4399.operate.model;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

/**
 * 设备信息：设备标识、屏幕像素、型号、系统版本和网络类型，写入每个设备JSON。
 */
public class DeviceInfo {

	private String networkType;
	private String id;
	private int width;
	private int height;
	private String model;
	private String systemVersion;

	public DeviceInfo() {
		networkType = "";
		model = "";
		systemVersion = "";
	}

	public void initDeviceInfo(Context context) {
		id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		model = Build.MODEL;
		systemVersion = Build.VERSION.RELEASE;
	}

	public String getNetworkType() {
		return networkType;
	}

	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}

	public String getId() {
		return id;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getModel() {
		return model;
	}

	public String getSystemVersion() {
		return systemVersion;
	}

	public static String getPlatformType() {
		return "android";
	}

	@Override
	public String toString() {
		return new StringBuilder().append("DeviceInfo: [").append(id).append(", ")
				.append(width).append("*").append(height).append(", ").append(model)
				.append(", ").append(systemVersion).append(", ").append(networkType)
				.append("]").toString();
	}
}
