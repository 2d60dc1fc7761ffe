package com.evsanor.pressreader.android.samsung;

import android.app.Activity;
import android.content.Intent;

import com.evsanor.pressreader.android.core.BaseChecker;

/** Authorization through the Samsung account. */
public class SSOAuthorizationChecker extends BaseChecker {
	
	public SSOAuthorizationChecker(Activity activity) {
		super(activity);
	}
	
	@Override
	public void check() {
		throw new UnsupportedOperationException("issue #12");
	}
	
	public void loadSSOAccount() {
		throw new UnsupportedOperationException("issue #12");
	}
	
	public void setAccount(SSOAccount account) {
		throw new UnsupportedOperationException("issue #12");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		throw new UnsupportedOperationException("issue #12");
	}
}
