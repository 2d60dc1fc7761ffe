package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.evsanor.pressreader.android.ResourceUrl;

import java.io.File;

/**
 * Decides what a WebViewDialog shows and lets its page close the dialog: the page calls
 * dialog.close() (this object, added to the web view under the name "dialog").
 */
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
	
	/** Shows the downloaded offline start page, or closes the dialog when there is none. */
	public void startCheck() {
		File page = ResourceUrl.DIALOGS.getStartDocumentOffline();
		if (page.exists()) {
			loadPage(page.getAbsolutePath());
		} else {
			mListener.hide();
		}
	}
	
	public void loadPage(String page) {
		mListener.startProgress(true);
		mListener.loadPage(page);
	}
	
	public void loadPage(int resourceId) {
		mListener.startProgress(true);
		mListener.loadPage(resourceId);
	}
	
	/** Called by the page once it has loaded. */
	public void pageLoaded() {
		mListener.startProgress(false);
	}
	
	/** Called by the page: closes the dialog. */
	@JavascriptInterface
	public void close() {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mListener.hide();
			}
		});
	}
}
