/*
 * Checks for an active network connection and reports the outcome through the positive and
 * negative results of the base checker. When a network is connected, check reports a positive
 * result right away on the calling thread. Otherwise it posts a dialog to the UI thread: Retry
 * runs check again, which either reports a positive result or shows a fresh dialog, while Cancel
 * or dismissing the dialog reports a negative result.
 */
package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

/**
 * Positive result when a network is connected. Otherwise a dialog offers Retry (check again) and
 * Cancel, which gives the negative result.
 */
public class NetworkConnectionChecker extends BaseChecker {
	
	public NetworkConnectionChecker(Activity activity) {
		super(activity);
	}
	
	/** Fast synchronous check without any UI; safe on any thread. */
	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) GApp.sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no connectivity service, the device counts as offline, so check shows the dialog.
		if (cm == null) return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
	
	@Override
	public void check() {
		// The positive result comes on whatever thread called check, which need not be the UI
		// thread.
		if (isNetworkAvailable()) {
			notifyPositiveResult();
			return;
		}
		// Dialogs must be built and shown on the UI thread, so this step is posted there.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showNoConnectivityDialog();
			}
		});
	}
	
	private void showNoConnectivityDialog() {
		// Once destroyed, no dialog is shown and no result is reported at all.
		if (mDestroyed) return;
		// A finishing activity cannot host a dialog, so the outcome is negative at once.
		if (mActivity.isFinishing()) {
			notifyNegativeResult();
			return;
		}
		AlertDialog dialog = new AlertDialog.Builder(mActivity)
				.setMessage(R.string.dlg_no_connectivity)
				.setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// The field is cleared before check runs again, because check may show and
						// store a new dialog.
						mDialog = null;
						check();
					}
				})
				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						mDialog = null;
						notifyNegativeResult();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						mDialog = null;
						notifyNegativeResult();
					}
				})
				.create();
		showDialog(dialog);
	}
}
