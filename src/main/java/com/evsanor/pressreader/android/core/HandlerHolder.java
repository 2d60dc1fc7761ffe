package com.evsanor.pressreader.android.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Holds one Handler on the main looper, for posting work to the UI thread from anywhere.
 */
public class HandlerHolder {

	private static Handler sHandler;

	public static synchronized void init() {
		if (sHandler == null) {
			sHandler = new Handler(Looper.getMainLooper());
		}
	}

	public static synchronized Handler getHandler() {
		init();
		return sHandler;
	}
}
