package com.evsanor.pressreader.android.core;

import android.app.Activity;

/** Ordering helpers and the account status of the active service. */
public class AccountController {
	
	public OrderHelper createOrderHelper() {
		throw new UnsupportedOperationException("issue #6");
	}
	
	public OrderHelper createOrderHelper(OrderHelper.Result result, Activity activity,
			OrderHelper.OnOrderCompleteListener orderListener, OrderHelper.OnAuthorizationListener authorizationListener) {
		throw new UnsupportedOperationException("issue #6");
	}
	
	/** Asks the server; blocks, so call it off the UI thread. */
	public AccountStatus getAccountStatus() {
		throw new UnsupportedOperationException("issue #6");
	}
}
