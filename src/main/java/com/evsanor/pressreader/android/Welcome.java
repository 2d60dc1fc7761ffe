/*
 * Shows a welcome page in a full-screen WebView, loaded from a URL resource filled in with the
 * display height, width and a fixed type. Each onResume shows a cancelable progress dialog and
 * reloads the page. The dialog is dismissed when loading finishes or the activity pauses. A touch,
 * a load error or a cancel all lead to finished(), which opens the library; a touch also first
 * stores a settings flag.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Welcome extends Activity {

	/**
	 * Recreated on each onResume; it is dismissed only while it is showing.
	 */
	private Dialog mProgressDialog;
	private WebView mWebView;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mWebView = new WebView(this);		
        WebSettings ws = mWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        setContentView(mWebView);
        mWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // Once the page is loaded, only the dialog is closed; the welcome screen stays
                // until the user touches it.
                if ((isFinishing() == false) && (mProgressDialog != null) && (mProgressDialog.isShowing() == true))
                	mProgressDialog.dismiss();
            }
            // Any load error skips straight to the library.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            	finished();
            }        	
        });
        
		mWebView.setOnTouchListener(new View.OnTouchListener() {		
			public boolean onTouch(View view, MotionEvent event) {
				// Stores the flag under this key before leaving; returning true consumes the
				// touch, so the WebView neither scrolls nor follows links.
				GApp.sInstance.getUserSettings().setShowTips("welcome_screen_invisibility", true);
				finished();
				return true;
			}
		});        
	}
	
	@Override
	protected void onResume() {
		final String DISPLAY_TYPE = "7";
		super.onResume();
		
		// Cancelling the dialog leaves the screen the same way a touch does.
		mProgressDialog = GApp.sInstance.getUserNotification().showProgressDialog(this, 
			"", getText(R.string.dlg_loading), 
			false, true, 
			new DialogInterface.OnCancelListener() {			
				public void onCancel(DialogInterface dialog) {
					finished();				
				}
			}
		);
		
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Height is passed before width into the URL format, together with the fixed type.
        String url = getString(R.string.welcome_img_url, 
        		String.valueOf(display.getHeight()),
        		String.valueOf(display.getWidth()),
        		DISPLAY_TYPE); 
        mWebView.loadUrl(url);
	}

	@Override
	protected void onPause() {
		super.onPause();
        if ((mProgressDialog != null) && (mProgressDialog.isShowing() == true))
        	mProgressDialog.dismiss();        
	}	
	
    /**
     * The library is started and this activity finished, so Back does not return here. Only the
     * first call counts, since a tap's touch events, a load error and a cancel may each call it.
     */
    private void finished() {
        if (isFinishing()) return;
        startActivity(GApp.sInstance.getPageController().getMyLibrary());
        finish();
    }	
}
