package com.evsanor.pressreader.android.core;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds the progress dialogs of the app. Each one is shown at once and returned, so the caller
 * can dismiss it.
 */
public class UserNotification {

	public ProgressDialog showProgressDialog(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener onCancel) {
		return ProgressDialog.show(context, title, message, indeterminate, cancelable, onCancel);
	}

	/**
	 * An indeterminate dialog without title that the user cannot cancel.
	 */
	public ProgressDialog showProgressDialog(Context context, CharSequence message) {
		return showProgressDialog(context, "", message, true, false, null);
	}
}
