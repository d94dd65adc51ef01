/*
 * Fragment that hosts a WebView with back, forward and close buttons and a titled navigation bar,
 * and passes page events on to a pluggable CustomWebClient. The URL, title, close text and
 * JavaScript interface can be set before the view exists. They are kept in fields and applied in
 * onCreateView, or applied at once when the view is already built. An inner WebViewClient hands
 * sms: links to the system and shows a progress dialog from page start to page finish. It then
 * calls the matching CustomWebClient method when a client is set. Downloads are opened by another
 * app, and the hosting activity is finished.
 */
package cn.m4399.operate.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import cn.m4399.operate.ui.widget.NavigationBarView;
import cn.m4399.recharge.ui.widget.MyProgressDialog;
import cn.m4399.recharge.utils.common.FtnnLog;
import cn.m4399.recharge.utils.common.FtnnRes;

public class CustomWebFragment extends Fragment implements View.OnClickListener {
	static final String TAG = "CustomWebFragment";
	private WebView webView = null;
	private String url = null;
	private CustomWebClient customWebClient = null;
	private MyProgressDialog progressDialog = null;
	private String title = null;
	private NavigationBarView navigationBarView = null;
	/**
	 * Filled only when addJavascriptInterface runs before webView exists; onCreateView registers
	 * the saved object under this name.
	 */
	private String handleName = null;
	private Object handleObj = null;
	/**
	 * Label for the navigation bar's back button; setCloseButtonText replaces it before or after
	 * the view is built.
	 */
	private String closeButtonText = FtnnRes.RStringStr("m4399_ope_close");
	private Button backToGameButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(FtnnRes.RLayout("m4399_ope_fragment_webview"), container, false);
		webView = (WebView)mainView.findViewById(FtnnRes.RId("webview_browser"));

		// A URL stored by setUrl or loadUrl before the view was created is loaded here.
		if(url != null){
			webView.loadUrl(url);
		}
		WebSettings settings = webView.getSettings();

		settings.setJavaScriptEnabled(true);

		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// Page events go through the inner client below, which passes each one on to
		// customWebClient when it is set.
		webView.setWebViewClient(webViewClient);
		webView.setDownloadListener(downloadListener);

		// Registers an interface that addJavascriptInterface saved while webView was still null.
		if(handleName != null){
			webView.addJavascriptInterface(handleObj,handleName);
		}

		mainView.findViewById(FtnnRes.RId("webview_go_back")).setOnClickListener(this);
		mainView.findViewById(FtnnRes.RId("webview_go_forward")).setOnClickListener(this);
		mainView.findViewById(FtnnRes.RId("webview_close")).setOnClickListener(this);

		navigationBarView = (NavigationBarView)mainView.findViewById(FtnnRes.RId("webview_navigation_bar"));
		navigationBarView.setTitle(title);
		backToGameButton= (Button) navigationBarView.findViewById(FtnnRes.RId("back_to_game"));
		backToGameButton.setText(closeButtonText);
		// The navigation bar's back button does not navigate the page; it reports a close request
		// to the client.
		backToGameButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				customWebClient.onCloseWebView(CustomWebFragment.this);
			}
		});

		// Until this dialog exists, showProgress and hideProgress do nothing.
		progressDialog  = MyProgressDialog.create(getActivity(),FtnnRes.RStringStr("m4399_ope_loading_page"));

		return mainView;
	}
	@Override
	public void onDestroyView() {
		// Dismisses a dialog that is still showing when the view is torn down.
		hideProgress();
		super.onDestroyView();
	}
	/**
	 * Only stores the URL; it is loaded when onCreateView runs.
	 */
	public void setUrl(String url){
		this.url =  url;
	}
	/**
	 * Stores the URL for a later onCreateView and also loads it at once when the web view already
	 * exists.
	 */
	public void loadUrl(String url){
		this.url = url;
		if(webView != null){
			webView.loadUrl(url);
		}
	}
	public void setWebClient(CustomWebClient webClient){
		this.customWebClient = webClient;
	}

	/**
	 * Any download is handed to another app through ACTION_VIEW on its URL. The hosting activity
	 * is then finished, so the page closes once a download starts.
	 */
	private DownloadListener downloadListener = new DownloadListener() {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			FtnnLog.i(TAG, "onDownloadStart:URL="+url);
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW,  uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);				
			getActivity().finish();
		}
	};
	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// sms: links are handed to the system instead of the web view
			if(url != null && url.startsWith("sms:")){
				FtnnLog.i(TAG, "shouldOverrideUrlLoading:SMS-URL="+url);
				view.getContext().startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse(url))
				);
				// True tells the web view not to load the sms: URL itself.
				return true;
			}

			// For other URLs the client decides; without a client the base WebViewClient answer is
			// used.
			if(customWebClient != null){
				return customWebClient.shouldOverrideUrlLoading(CustomWebFragment.this, view, url);
			}else{
				return super.shouldOverrideUrlLoading(view, url);
			}
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// An sms: page that started loading anyway is sent to the system and the web view
			// steps back to the previous page. The progress dialog below is still shown.
			if(url != null && url.startsWith("sms:")){
				FtnnLog.i(TAG, "onPageStarted:SMS-URL="+url);
				view.getContext().startActivity(
						new Intent(Intent.ACTION_VIEW, Uri.parse(url))
				);
				view.goBack();
			}
			showProgress();

			super.onPageStarted(view, url, favicon);
			if(customWebClient != null){
				customWebClient.onPageStarted(CustomWebFragment.this, view, url, favicon);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			FtnnLog.d(TAG, "onPageFinishedURL="+url);
			// Gives the finished page focus and dismisses the dialog shown in onPageStarted.
			view.requestFocus();
			hideProgress();

			if(customWebClient != null){
				customWebClient.onPageFinished(CustomWebFragment.this, view, url);
			}
		}

		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			if(customWebClient!=null){
				customWebClient.onLoadResource(CustomWebFragment.this, view, url);
			}
		}

		public void onReceivedError(WebView view, int errorCode,
									String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			if(customWebClient != null){
				customWebClient.onReceivedError(CustomWebFragment.this, view, errorCode, description, failingUrl);
			}
		};

		public void onReceivedSslError(WebView view, SslErrorHandler handler,
									   SslError error){
			// The base class runs first, and then the client receives the same handler and error.
			super.onReceivedSslError(view, handler, error);
			if(customWebClient != null){
				customWebClient.onReceivedSslError(CustomWebFragment.this, view, handler, error);
			}
		};
	};
	@Override
	public void onClick(View v) {
		// Ids are resolved at run time through FtnnRes, so they are not constants; that is why an
		// if/else chain is used here instead of a switch.
		int id = v.getId();
		if(id == FtnnRes.RId("webview_go_back")){

			if(webView.canGoBack()){
				webView.goBack();
			}

		}else if(id == FtnnRes.RId("webview_go_forward")){

			if(webView.canGoForward()){
				webView.goForward();
			}

		}else if(id == FtnnRes.RId("webview_close")){

			// Closing only notifies the client; the fragment does not remove itself.
			if(customWebClient != null){
				customWebClient.onCloseWebView(CustomWebFragment.this);
			}
		}
	}
	
	/**
	 * Works only after onCreateView has created webView.
	 */
	public WebSettings getSettings(){
		return webView.getSettings();
	}

	/**
	 * Shows the dialog only when it is not already showing, so repeated page starts do not stack
	 * calls.
	 */
	private void showProgress(){
		if(progressDialog != null){
			if(!progressDialog.isShowing()){
				progressDialog.show();
			}
		}
	}
	private void hideProgress(){
		if(progressDialog != null){
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * Back-key handling for the host: steps back in page history, or asks the client to close once
	 * there is no history left.
	 */
	public void onKeyCodeBack(){
		if(webView.canGoBack()){
			webView.goBack();
		}else{
			customWebClient.onCloseWebView(CustomWebFragment.this);
		}
	}

	/**
	 * Stored for onCreateView and also applied at once when the navigation bar already exists.
	 */
	public void setTitle(String title){
		this.title = title;
		if(navigationBarView != null){
			navigationBarView.setTitle(title);
		}
	}

	/**
	 * Stored for onCreateView and also applied at once when the button already exists.
	 */
	public void setCloseButtonText(String buttonText){
		this.closeButtonText = buttonText;
		if (backToGameButton!=null){
			backToGameButton.setText(buttonText);
		}
	}

	/**
	 * Registers the interface now if the web view exists. Otherwise only the latest object and
	 * name are kept, and onCreateView registers them.
	 */
	public void addJavascriptInterface(Object object,String name){
		if (webView!=null){
			webView.addJavascriptInterface(object,name);
		}else{
			this.handleName = name;
			this.handleObj = object;
		}
	}
}
