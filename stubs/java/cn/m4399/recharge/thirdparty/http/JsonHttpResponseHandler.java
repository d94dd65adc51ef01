/*
 * Stand-in for the recharge library's bundled JSON response handler: android-async-http 1.4.6's.
 */
package cn.m4399.recharge.thirdparty.http;

public class JsonHttpResponseHandler extends com.loopj.android.http.JsonHttpResponseHandler {
}
