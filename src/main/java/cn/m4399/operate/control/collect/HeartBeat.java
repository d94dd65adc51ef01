/*
 * Sends a heartbeat post to the collect endpoint each time the scheduler runs it, but only while
 * the static GameState is the launch or become-active action. GameStateWatcher overwrites that
 * field on every report. The constructor keeps nothing from the context.
 */
package cn.m4399.operate.control.collect;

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

/*
 * 心跳任务：提供心跳数据
 * 1、在游戏启动或处于前台时，按配置的间隔（默认20秒）执行一次，提交于服务器
 * 2、提交方式：openapi/collect.html
 * 3、参数：action = APP_HEARTBEAT
 * 		    device = {...}//需要提交的设备环境信息
 */
public class HeartBeat implements Runnable {
	
	public static final String TAG = HeartBeat.class.getSimpleName();
	
	public static final int HEART_BEAT_INTERVAL = 10;
	/**
	 * Shared with GameStateWatcher, which writes it from its own thread. Starting at the launch
	 * action lets the first heartbeat go out before any state has been reported.
	 */
	public static String GameState = DataCollector.APP_DID_FINISH_LAUNCHING;// 默认游戏启动状态
	
	public HeartBeat(Context context) {
	}
	
	@Override
	public void run() {
		if (GameState.equals(DataCollector.APP_DID_FINISH_LAUNCHING) || GameState.equals(DataCollector.APP_DID_BECOME_ACTIVE)) {
			heartBeat();
		}
	}
	
	private void heartBeat() {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost("http://collect.example/openapi/collect.html");
		HttpEntity entity;
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("action", DataCollector.APP_HEARTBEAT));
			params.add(new BasicNameValuePair("device", SDKEnvironment.getInstance().toJSONString()));// sdkEnvironment数据
			
			entity = new UrlEncodedFormEntity(params, "UTF-8");
			post.setEntity(entity);
			
			HttpResponse response = client.execute(post);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				FtnnLog.v(TAG, EntityUtils.toString(response.getEntity()) + " at: " + System.currentTimeMillis());
			}
		} catch (Exception e) {
			// Failures are printed and swallowed so the scheduled task keeps running; the finally
			// block shuts the client down after success or failure.
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
	
}
