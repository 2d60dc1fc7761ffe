package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.os.Bundle;

/** Registers the device as a trial service, or authorizes a user explicitly. */
public class DeviceAuthorizationChecker extends BaseChecker {
	
	public interface OnAuthorization {
		void onAuthorization(boolean isAuthorized);
	}
	
	protected OnAuthorization mOnAuthorization;
	
	public DeviceAuthorizationChecker(Activity activity) {
		super(activity);
	}
	
	public DeviceAuthorizationChecker setAuthorization(OnAuthorization listener) {
		mOnAuthorization = listener;
		return this;
	}
	
	@Override
	public void check() {
		throw new UnsupportedOperationException("issue #4");
	}
	
	public void authorize(String userName, String password, String clientName, Bundle extra) {
		throw new UnsupportedOperationException("issue #4");
	}
	
	public void cancel() {
		throw new UnsupportedOperationException("issue #4");
	}
}
