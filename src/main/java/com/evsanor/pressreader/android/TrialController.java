/*
 * Lets listeners hear of connectivity changes on the main thread. Adding the first listener
 * registers a connectivity receiver on the application, and removing the last one unregisters it;
 * both happen under this object's lock. Each broadcast other than the sticky one posts a runnable
 * that copies the listener list under the lock and calls each listener.
 */
package com.evsanor.pressreader.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells its listeners on the main thread when connectivity changes. The receiver is registered on
 * the application while at least one listener is present.
 */
public class TrialController {
	
	public interface TrialListener {
		void onNetworkChanged();
	}
	
	private final List<TrialListener> mListeners = new ArrayList<TrialListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private BroadcastReceiver mReceiver;
	
	public synchronized void addListener(TrialListener listener) {
		// Null and duplicate listeners are ignored, so each listener is called once per change.
		if (listener == null || mListeners.contains(listener)) return;
		mListeners.add(listener);
		if (mReceiver == null) {
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// The sticky broadcast delivered at registration is not a change.
					if (!isInitialStickyBroadcast()) notifyListeners();
				}
			};
			GApp.sInstance.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}
	
	public synchronized void removeListener(TrialListener listener) {
		mListeners.remove(listener);
		if (mListeners.isEmpty() && mReceiver != null) {
			GApp.sInstance.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
	
	private void notifyListeners() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				List<TrialListener> listeners;
				synchronized (TrialController.this) {
					// Callbacks run on the copy, outside the lock, so they can add or remove
					// listeners without disturbing the loop.
					listeners = new ArrayList<TrialListener>(mListeners);
				}
				for (TrialListener listener : listeners) {
					listener.onNetworkChanged();
				}
			}
		});
	}
}
