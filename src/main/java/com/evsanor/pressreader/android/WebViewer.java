/*
 * Shows HTML in a WebView: either a page at a URL passed in the intent, or a raw resource that is
 * read into a string, has its brand text swapped and is loaded from memory. Page loading drives
 * the window's progress bar through the WebViewClient and WebChromeClient. The title and the
 * vertical scroll, kept as a fraction of content height, are saved in onSaveInstanceState and read
 * back in onCreate. When the reloaded page ends up with the same title, a delayed scroll restores
 * the old position.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsanor.pressreader.android.core.GeneralInfo;

import java.io.IOException;
import java.io.InputStreamReader;

public class WebViewer extends Activity {
	
	/**
	 * Int extras: a raw resource id, read only when no URL is given, and a string resource id that
	 * gets the app name as its format argument; 0 means absent for both.
	 */
	public static final String EXTRA_RESOURCE_ID = "WEB_RESOURCE_ID";
	public static final String EXTRA_TITLE_ID    = "WEB_TITLE_ID";
	
	/**
	 * A non-empty URL selects external mode: the toolbar is shown and the page's own title is
	 * used.
	 */
	public static final String EXTRA_URL = "WEB_URL";
	
    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate.
     */
    private static final String TITLE = "Title";
    private static final String PERCENT_OFFSET_Y = "PercentOffsetY";
    private WebView mWebView;

	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.webviewer);
		
		if (!TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_URL))) {
			findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
			
			findViewById(R.id.textview_tbbtn_page).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});		
		} 		

		// Held in finals so the anonymous client below can read them; a fresh start gives an empty
		// title and offset 0.
		final String initialTitle;
		if (null == savedInstanceState){
			initialTitle = "";
		}else{
			initialTitle = savedInstanceState.getString(TITLE);
		}
		
		final double initialPercentY;
		if (null == savedInstanceState){
			initialPercentY = 0;
		}else{
			initialPercentY = savedInstanceState.getDouble(PERCENT_OFFSET_Y);
		}
				
		mWebView = (WebView) findViewById(R.id.web_view);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		mWebView.setHapticFeedbackEnabled(false);
		mWebView.setLongClickable(false);
		// Returning true marks every long press as handled, so the WebView starts no selection or
		// context action.
		mWebView.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		
		mWebView.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				
				// Skips title and scroll work once the activity is closing.
				if (isFinishing()) {
					return;
				}				
								
				setProgressBarVisibility(false);

				String title;

				if (!TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_URL))) {
					title = view.getTitle();
				} else {
					// In resource mode, a missing title id returns here, which also skips the
					// scroll restore and super.onPageFinished.
					int titleId = getIntent().getIntExtra(EXTRA_TITLE_ID, 0);
					
					if (0 == titleId) {
						return;
					}
	
					title = getString(titleId, getString(R.string.app_name));
					
					if (null == title) {
						return;
					}
				}
				
				setTitle(title);
				
				if (title != null){
					// The scroll is restored only when the new title matches the saved one, which
					// is taken as the same page shown before recreation.
					if (title.equals(initialTitle)) {
						// The scroll runs 400 ms later, posted to the view, rather than inside
						// this callback.
						mWebView.postDelayed(new Runnable() {

							@Override
							public void run() {
								int h = mWebView.getContentHeight();
								int maxOffset = Math.max(0, h - mWebView.getHeight());
								// Example: 0.3 of 2000 gives 600. The offset is clamped to content
								// minus view height, so with a 1600-high view the scroll stops at
								// 400; content shorter than the view stays at the top.
								int offset = (int)Math.round(initialPercentY * h);
								if (offset > maxOffset) {
									offset = maxOffset;
								}
								mWebView.scrollTo(0, offset);
							}							
							
						}, 400);
					}					
				}
				
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				setProgressBarVisibility(true);
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// WebChromeClient reports 0 to 100, while the window progress bar runs 0 to 10000;
				// for example, 45 becomes 4500.
				setProgress(newProgress * 100);
			}
		});
		
		// The same URL test as above picks which loader fills the view.
		if (!TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_URL))) {
			loadExternalResource();
		} else {
			loadInternalResource();
		}

		
	}
	
	private void loadExternalResource() {
		mWebView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
	}

	/**
	 * Reads the raw resource fully in 32K-char chunks with the default charset, swaps brand text,
	 * and loads the result with the assets folder as its base URL so relative links resolve to app
	 * assets. A read error is printed, and whatever was buffered still gets loaded.
	 */
	private void loadInternalResource() {
		
		int resId = getIntent().getIntExtra(EXTRA_RESOURCE_ID, 0);
		
		// With no resource id, nothing is loaded and the view stays blank.
		if (0 == resId) {
			return;
		}
		
		
		StringBuilder buffer = new StringBuilder();
		InputStreamReader isr = null;
		try {
		    isr = new InputStreamReader(getResources().openRawResource(resId));
		    char[] chars = new char[32 * 1024];
		    int read;
		    while ((read = isr.read(chars)) != -1) {
		        buffer.append(chars, 0, read);
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		} finally {
		    try {
		        if (isr != null)
		            isr.close();
		    } catch (IOException e) {
		    }
		}

		// Every occurrence is replaced, not just the first.
		String res = buffer.toString().replace("PressReader", getString(R.string.app_name));
		
		if (GeneralInfo.isSmartEdition()) {
			res = res.replace("PressDisplay.com", getString(R.string.smart_edition_name));
		}
		
		mWebView.loadDataWithBaseURL("file:///android_asset/", res, "text/html", "utf-8", null);
	}	
	
	
	/**
	 * Move through the WebView's own back and forward history.
	 */
	public void onShowPrevBtnClicked(View view) {
		mWebView.goBack();
	}

	public void onShowNextBtnClicked(View view) {
		mWebView.goForward();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Scroll is stored as a fraction of content height so it can be reapplied against a
		// different height: scrollY 600 over 2000 gives 0.3.
		final double h = mWebView.getContentHeight();
		final double offset = mWebView.getScrollY();
		final double percentOffsetY = offset / h;
		
		outState.putString(TITLE, getTitle().toString());
		outState.putDouble(PERCENT_OFFSET_Y, percentOffsetY);
		super.onSaveInstanceState(outState);
	}
		
}
