/*
 * Collects a user name, password and device name to authorize this device, and shows as a floating
 * window that closes when the user touches outside it. Tapping the authorize button first runs a
 * network check. If the network is available, authorize() validates the fields and hands them to a
 * DeviceAuthorizationChecker; if not, the screen closes. Whatever the checker reports, finished()
 * closes the screen. It can first open the local store when the starting intent asked for it. The
 * progress dialog's cancel handler cancels the checker stored in mChecker, so the checker must be
 * created before that dialog can be cancelled.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.DeviceAuthorizationChecker;
import com.evsanor.pressreader.android.core.GeneralInfo;
import com.evsanor.pressreader.android.core.GlobalConfiguration;
import com.evsanor.pressreader.android.core.GoogleAnalytics;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;

public class Authorization extends Activity implements View.OnClickListener {
	
	public static final int BACK_TO_STORE = 1;
	
	private static final int DLG_PROGRESS = 1;
	
	/**
	 * Set each time authorize() passes validation; the progress dialog's cancel handler calls
	 * cancel() on it.
	 */
	private DeviceAuthorizationChecker mChecker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GoogleAnalytics.view("/pressreader/settings/authorize");
		setTitle(getString(R.string.menu_authorize));
		setContentView(R.layout.authorization);
		
		// The window is widened only when the API level is above 10 and the screen class is above
		// medium. With a display density of 2.0 it becomes 1200 px wide, with its height wrapping
		// the content.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && GlobalConfiguration.SCREEN_SIZE > GlobalConfiguration.SCREEN_SIZE_MEDIUM) {
			getWindow().setLayout((int) (600 * getResources().getDisplayMetrics().density), LayoutParams.WRAP_CONTENT);
		}
		
		final EditText textView = (EditText) findViewById(R.id.authorization_client_name);
		
		// Prefills the device name with the system model and puts the cursor at its end, so the
		// user can append to it or edit it.
		textView.setText(GeneralInfo.getSystemModel());
		textView.setSelection(textView.getText().length());
		
		findViewById(R.id.authorization_btn_authorize).setOnClickListener(this);
		
		((TextView) findViewById(R.id.authorization_text_view)).setText(String.format(getString(R.string.authorization_text), getString(R.string.service_name)));
		((TextView) findViewById(R.id.authorization_text_view)).setText(String.format(getString(R.string.authorization_text), getString(R.string.smart_edition_name)));
	}
	
    /**
     * Builds the dialog for DLG_PROGRESS only; any other id goes to the platform default. The back
     * key can cancel the dialog, but an outside touch cannot. Cancelling stops the running checker
     * before the dialog is hidden.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case DLG_PROGRESS:
            dialog = GApp.sInstance.getUserNotification().showProgressDialog(this, "", getString(R.string.dlg_processing), false, false, null);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mChecker.cancel();
					hideProgressDialog();
				}
			});
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
	/**
	 * Every touch is still passed on to super. A press that starts outside the window's bounds
	 * also finishes the activity, which makes the floating window close on an outside tap.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Rect dialogBounds = new Rect();
		getWindow().getDecorView().getHitRect(dialogBounds);
		if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				finish();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.authorization_btn_authorize) {
			// On a positive network check the fields are read and sent. On a negative check the
			// screen closes without sending anything.
			new NetworkConnectionChecker(this).setPositiveResult(new BaseChecker.OnPositiveResult() {
				@Override
				public void onPositiveResult() {
					authorize();
				}
			}).setNegativeResult(new BaseChecker.OnNegativeResult() {
				@Override
				public void onNegativeResult() {
					finish();
				}
			}).check();
		}
	}
	
	/**
	 * Returns early if the activity is already finishing, because the network check calls back
	 * asynchronously. The fields are checked in this order: user name, password, device name. The
	 * first empty one shows its error alert and stops, so only one error appears at a time.
	 */
	private void authorize() {
		if (isFinishing()) return;
		final String publicName = ((EditText) findViewById(R.id.authorization_user_name)).getText().toString();
		if (TextUtils.isEmpty(publicName)) {
			showAlertDialog(getString(R.string.error_empty_username));
			return;
		}
		
		final String accessCode = ((EditText) findViewById(R.id.authorization_password)).getText().toString();
		if (TextUtils.isEmpty(accessCode)) {
			showAlertDialog(getString(R.string.error_empty_password));
			return;
		}
		
		final String clientName = ((EditText) findViewById(R.id.authorization_client_name)).getText().toString();
		if (TextUtils.isEmpty(clientName)) {
			showAlertDialog(getString(R.string.error_empty_clientname));
			return;
		}
		
		GoogleAnalytics.view("/pressreader/settings/authorize/authorize_button");
		
		// Both the authorization callback and the negative result lead to finished(), so the
		// screen closes whether or not authorization succeeds.
		mChecker = new DeviceAuthorizationChecker(this).setAuthorization(new DeviceAuthorizationChecker.OnAuthorization() {
			@Override
			public void onAuthorization(boolean isAuthorized) {
				finished();
			}
		});
		mChecker.setNegativeResult(new BaseChecker.OnNegativeResult() {
			@Override
			public void onNegativeResult() {
				finished();
			}
		});
		mChecker.authorize(publicName, accessCode, clientName, null);
	}
	
	/**
	 * Posts its work to the UI thread, so it can start an activity and finish whatever thread the
	 * checker calls back on. The "toLocalStore" extra defaults to false when it is absent.
	 */
	private void finished() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (getIntent().getBooleanExtra("toLocalStore", false)) {
					Intent localstore = GApp.sInstance.getPageController().getLocalStore();
					startActivity(localstore);
				}
				finish();
			}
		});
	}

	/**
	 * Hides any progress dialog first, so the error alert is not shown beneath it. The alert can
	 * only be closed with its OK button.
	 */
	private void showAlertDialog(String message) {
		hideProgressDialog();
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.dlg_title_error).setMessage(message).setCancelable(false)
	    	   .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
	    		   public void onClick(DialogInterface dialog, int id) {
	    			   dialog.dismiss();
	    		   }
	    	   });
	    builder.show();
	}
	
	/**
	 * Activity.dismissDialog throws IllegalArgumentException when no dialog was shown with that
	 * id. The exception is caught and logged, so this method can be called whether or not the
	 * progress dialog is showing.
	 */
	private void hideProgressDialog() {
		try {
			dismissDialog(DLG_PROGRESS);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts registration on top of this screen, leaving this screen open underneath.
	 */
	public void onRegisterBtnClicked(View view) {
		Intent registration = GApp.sInstance.getPageController().getRegistrationIntent();
		startActivity(registration);
	}
}
