package com.evsanor.pressreader.android.core;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the page-view analytics SDK: it sends nothing, it only logs each view with
 * android.util.Log. Views before (or without) start() are logged as untracked and do no harm.
 */
public class GoogleAnalytics {

	private static final String TAG = "Analytics";

	private static String sWebPropertyId;

	public static synchronized void start(Context context, String webPropertyId) {
		sWebPropertyId = webPropertyId;
		Log.i(TAG, "start " + webPropertyId);
	}

	public static synchronized void view(String path) {
		if (sWebPropertyId != null) {
			Log.i(TAG, "view " + path + " (" + sWebPropertyId + ")");
		} else {
			Log.d(TAG, "view " + path + " (not started, not tracked)");
		}
	}
}
