/*
 * Hosts the dialog's web page by inflating its own layout and keeping the web view, a progress
 * view and a root view that callers can reach. A page is loaded either from a URL or absolute file
 * path, or from a raw resource read into a string, and each finished load is reported to the
 * controller through pageLoaded. The controller has to be set before the first load finishes,
 * since onPageFinished calls it. Setting it also turns on JavaScript and exposes the controller to
 * the page as "dialog".
 */
package com.evsanor.pressreader.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.FileUtil;

/** Content of a WebViewDialog: a web view over a root area that takes taps outside the page. */
public class WebViewDialogLayout extends FrameLayout {
	
	View mWebviewDialogLayoutRoot;
	private final WebView mWebView;
	private final View mProgress;
	private WebViewDialogController mController;
	
	public WebViewDialogLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.webview_dialog_layout, this);
		mWebviewDialogLayoutRoot = findViewById(R.id.layout_root);
		mProgress = findViewById(R.id.progress);
		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				mController.pageLoaded();
			}
		});
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	public void setWebViewDialogController(WebViewDialogController controller) {
		mController = controller;
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.addJavascriptInterface(controller, "dialog");
	}
	
	/** A URL, or the path of a downloaded page. */
	public void loadPage(String page) {
		mWebView.loadUrl(page.startsWith("/") ? "file://" + page : page);
	}
	
	public void loadPage(int resourceId) {
		String html = FileUtil.readStream(getResources().openRawResource(resourceId)).toString();
		// The asset base URL lets relative links in the resource's HTML resolve against the app's
		// assets.
		mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
	}
	
	public void release() {
		mWebView.destroy();
	}
	
	public void showProgress(boolean flag) {
		mProgress.setVisibility(flag ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Returns true when the web view took the back step, so the caller needs to handle back itself
	 * only on false.
	 */
	public boolean goBack() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return false;
	}
}
