package com.evsanor.pressreader.android.view;

import android.app.Activity;

/** Decides what a WebViewDialog shows and lets its page close the dialog. */
public class WebViewDialogController {
	
	public interface WebViewDialogControllerListener {
		void loadPage(String page);
		void loadPage(int resourceId);
		void hide();
		void startProgress(boolean flag);
		void cancelDialog();
	}
	
	private final Activity mActivity;
	private WebViewDialogControllerListener mListener;
	
	public WebViewDialogController(Activity activity) {
		mActivity = activity;
	}
	
	public void setListener(WebViewDialogControllerListener listener) {
		mListener = listener;
	}
	
	public void startCheck() {
		throw new UnsupportedOperationException("issue #4");
	}
	
	public void loadPage(String page) {
		throw new UnsupportedOperationException("issue #4");
	}
	
	public void loadPage(int resourceId) {
		throw new UnsupportedOperationException("issue #4");
	}
}
