package com.evsanor.pressreader.android;

import android.os.Bundle;
import android.view.View;

import com.evsanor.pressreader.android.samsung.SSOAccounts;

/**
 * The accounts screen when the Samsung account is not used: the services list of SSOAccounts,
 * without the Samsung account header.
 */
public class Accounts extends SSOAccounts {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViewById(R.id.txtEmail).setVisibility(View.GONE);
		findViewById(R.id.btnAccountSettings).setVisibility(View.GONE);
	}
}
