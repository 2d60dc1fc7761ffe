package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.evsanor.pressreader.android.R;

/**
 * A check run for an activity that ends in a positive or a negative result. Every listener is
 * optional, and all of them are called on the UI thread. After destroy() none is called any more.
 */
public abstract class BaseChecker {
	
	public interface OnPositiveResult {
		void onPositiveResult();
	}
	
	public interface OnNegativeResult {
		void onNegativeResult();
	}
	
	public interface OnDialogDisplayed {
		void onDialogDisplayed();
	}
	
	protected final Activity mActivity;
	protected OnPositiveResult mOnPositiveResult;
	protected OnNegativeResult mOnNegativeResult;
	protected OnDialogDisplayed mOnDialogDisplayed;
	protected String mNegativeResultMessage;
	protected AlertDialog mDialog;
	protected volatile boolean mDestroyed;
	
	public BaseChecker(Activity activity) {
		mActivity = activity;
	}
	
	public BaseChecker setPositiveResult(OnPositiveResult listener) {
		mOnPositiveResult = listener;
		return this;
	}
	
	public BaseChecker setNegativeResult(OnNegativeResult listener) {
		mOnNegativeResult = listener;
		return this;
	}
	
	public BaseChecker setOnDialogDisplayed(OnDialogDisplayed listener) {
		mOnDialogDisplayed = listener;
		return this;
	}
	
	/** Shown in a dialog before the negative result is reported. */
	public BaseChecker setNegativeResultMessage(String message) {
		mNegativeResultMessage = message;
		return this;
	}
	
	public abstract void check();
	
	/** Dismisses the dialog of this checker; no listener is called afterwards. */
	public void destroy() {
		mDestroyed = true;
		dismissDialog();
	}
	
	/** Results of activities this checker started. The base checker starts none, so it ignores them. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	protected void showDialog(AlertDialog dialog) {
		dismissDialog();
		if (mDestroyed || mActivity.isFinishing()) return;
		mDialog = dialog;
		mDialog.show();
	}
	
	protected void dismissDialog() {
		if (mDialog != null) {
			try {
				mDialog.dismiss();
			} catch (Exception e) {
			}
			mDialog = null;
		}
	}
	
	protected void notifyPositiveResult() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!mDestroyed && mOnPositiveResult != null) mOnPositiveResult.onPositiveResult();
			}
		});
	}
	
	protected void notifyDialogDisplayed() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!mDestroyed && mOnDialogDisplayed != null) mOnDialogDisplayed.onDialogDisplayed();
			}
		});
	}
	
	/** Shows the negative result message, if any, and reports the negative result once it closes. */
	protected void notifyNegativeResult() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mDestroyed) return;
				if (mNegativeResultMessage == null || mActivity.isFinishing()) {
					callNegativeResult();
					return;
				}
				AlertDialog dialog = new AlertDialog.Builder(mActivity)
						.setMessage(mNegativeResultMessage)
						.setPositiveButton(R.string.btn_ok, null)
						.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						if (mDialog == d) mDialog = null;
						callNegativeResult();
					}
				});
				showDialog(dialog);
			}
		});
	}
	
	private void callNegativeResult() {
		if (!mDestroyed && mOnNegativeResult != null) mOnNegativeResult.onNegativeResult();
	}
}
