package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.sax.StartElementListener;

import org.xml.sax.Attributes;

/** Ordering helpers and the account status of the active service. */
public class AccountController {
	
	public OrderHelper createOrderHelper() {
		return new OrderHelper() {};
	}
	
	public OrderHelper createOrderHelper(OrderHelper.Result result, Activity activity,
			OrderHelper.OnOrderCompleteListener orderListener, OrderHelper.OnAuthorizationListener authorizationListener) {
		return new OrderHelper(result, activity, orderListener, authorizationListener) {};
	}
	
	/** Asks the server; blocks, so call it off the UI thread. Null when the server cannot be asked. */
	public AccountStatus getAccountStatus() {
		final NDWrapper<AccountStatus> status = new NDWrapper<AccountStatus>();
		HttpRequestHelper request = new HttpRequestHelper("get-account-status");
		request.getResponseElement().getChild("account-status").setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				status.value = new AccountStatus("1".equals(attributes.getValue("free-trial")),
						Integer.parseInt(attributes.getValue("credits")),
						Integer.parseInt(attributes.getValue("subscription-status")));
			}
		});
		try {
			request.sendRequest();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return status.value;
	}
}
