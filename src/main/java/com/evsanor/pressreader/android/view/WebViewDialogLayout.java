package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/** Content of a WebViewDialog: a web view over a root area that takes taps outside the page. */
public class WebViewDialogLayout extends FrameLayout {
	
	View mWebviewDialogLayoutRoot;
	private WebViewDialogController mController;
	
	public WebViewDialogLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mWebviewDialogLayoutRoot = this;
	}
	
	public void setWebViewDialogController(WebViewDialogController controller) {
		mController = controller;
	}
	
	public void loadPage(String page) {
		throw new UnsupportedOperationException("issue #4");
	}
	
	public void loadPage(int resourceId) {
		throw new UnsupportedOperationException("issue #4");
	}
	
	public void release() {
		throw new UnsupportedOperationException("issue #4");
	}
	
	public void showProgress(boolean flag) {
		throw new UnsupportedOperationException("issue #4");
	}
	
	public boolean goBack() {
		throw new UnsupportedOperationException("issue #4");
	}
}
