/*
 * Default set of callbacks that CustomWebFragment passes its WebView events to, along with a
 * reference to itself. Subclasses override them to react to page loads, errors and close requests.
 * These defaults never take over a URL load and cancel any SSL error; the other methods only log.
 */
package cn.m4399.operate.ui.fragment;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import cn.m4399.recharge.utils.common.FtnnLog;

public class CustomWebClient {
	
	private static final String TAG = "CustomWebClient";
	/**
	 * Returning false lets the web view load the URL itself. The fragment uses this value as its
	 * own answer.
	 */
	public boolean shouldOverrideUrlLoading(CustomWebFragment view, WebView webview, String url){
		return false;
	}
	public void onPageStarted(CustomWebFragment view, WebView webview, String url, Bitmap favicon){
		FtnnLog.d(TAG, "onPageStarted:URL="+url);
	}
	public void onPageFinished(CustomWebFragment view, WebView webview, String url){
		FtnnLog.d(TAG, "onPageFinished:URL="+url);
	}
	public void onLoadResource(CustomWebFragment view, WebView webview, String url){
		FtnnLog.d(TAG, "onLoadResource:URL="+url);
	}
	public void onReceivedError(CustomWebFragment view, WebView webview, int errorCode, String description, String failingUrl){
		FtnnLog.d(TAG, "onReceivedError:errorCode="+errorCode+";description="+description+";failingUrl="+failingUrl);
	}
	public void onReceivedSslError(CustomWebFragment view, WebView webview, SslErrorHandler handler, SslError error){
		// Cancelling the handler stops the page load for any certificate error.
		handler.cancel(); 
		FtnnLog.d(TAG, "onReceivedSslError:error="+error.toString());
	}
	/**
	 * Called when the user asks to close the page. This default only logs, so a subclass has to do
	 * the actual closing.
	 */
	public void onCloseWebView(CustomWebFragment view){
		FtnnLog.i(TAG, "onCloseWebView");
	}
}
