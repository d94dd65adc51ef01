/*
 * Stand-in for the recharge library's bundled HTTP client: the same API as
 * android-async-http 1.4.6, which does the work.
 */
package cn.m4399.recharge.thirdparty.http;

public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {
}
