/*
 * Stand-in for the recharge library's bundled request parameters: android-async-http 1.4.6's.
 */
package cn.m4399.recharge.thirdparty.http;

public class RequestParams extends com.loopj.android.http.RequestParams {
}
