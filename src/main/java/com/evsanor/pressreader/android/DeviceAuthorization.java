/*
 * Runs a device authorization check as soon as the activity is created and reports the outcome to
 * its caller as the activity result. A positive result returns RESULT_OK and a negative one
 * returns RESULT_CANCELED; either way the activity then finishes. No layout is set.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.os.Bundle;

import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.DeviceAuthorizationChecker;

public class DeviceAuthorization extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new DeviceAuthorizationChecker(this)
		.setPositiveResult(new BaseChecker.OnPositiveResult() {
			@Override
			public void onPositiveResult() {
				setResult(RESULT_OK);
				finish();
			}
		})
		.setNegativeResult(new BaseChecker.OnNegativeResult() {
			@Override
			public void onNegativeResult() {
				setResult(RESULT_CANCELED);
				finish();
			}
		})
		.setNegativeResultMessage(getResources().getString(R.string.dlg_authorization_required))
		.check();
	}
}
