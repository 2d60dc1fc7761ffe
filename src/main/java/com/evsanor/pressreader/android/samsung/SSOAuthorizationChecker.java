package com.evsanor.pressreader.android.samsung;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.Service;

/**
 * Authorization through the Samsung account. The Samsung account app (started for result on the
 * checker's activity) answers with the signed-in account and an access token; its profile is then
 * loaded and the account stored. check() goes on to the terms and import wizard when no service
 * is active, and is positive once a service is; with one, the stored account serves while its
 * token is valid.
 */
public class SSOAuthorizationChecker extends BaseChecker {
	
	static final String SAC_PKGNAME = "com.osp.app.signin";
	static final String ACTION_REQUEST_ACCESSTOKEN = "com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN";
	private static final int REQUEST_ACCOUNT = 0x5301;
	private static final int REQUEST_REGISTRATION = 0x5302;
	
	/** A request is running; the checks Main makes on every resume wait for it. */
	private volatile boolean mBusy;
	private boolean mLoadOnly;
	
	public SSOAuthorizationChecker(Activity activity) {
		super(activity);
	}
	
	@Override
	public void check() {
		if (mBusy) return;
		SSOAccount last = SSOAccount.sInstance == null && Service.getActive() != null ? SSOAccount.getLastAccount() : null;
		if (last != null && last.containsFullInfo()) SSOAccount.sInstance = last;
		if (SSOAccount.sInstance != null && Service.getActive() != null) {
			notifyPositiveResult();
			return;
		}
		mLoadOnly = false;
		requestAccount();
	}
	
	/** Loads the signed-in account into SSOAccount.sInstance, then reports the positive result. */
	public void loadSSOAccount() {
		mLoadOnly = true;
		requestAccount();
	}
	
	/** Uses an account loaded before instead of loading one. */
	public void setAccount(SSOAccount account) {
		SSOAccount.sInstance = account;
	}
	
	private void requestAccount() {
		mBusy = true;
		Intent request = new Intent(ACTION_REQUEST_ACCESSTOKEN).setPackage(SAC_PKGNAME)
				.putExtra("client_id", SSOAccount.CLIENT_ID)
				.putExtra("client_secret", SSOAccount.CLIENT_SECRET)
				.putExtra("OSP_VER", SSOAccount.OSP_VERSION);
		try {
			mActivity.startActivityForResult(request, REQUEST_ACCOUNT);
		} catch (ActivityNotFoundException e) {
			failed();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_REGISTRATION) {
			mBusy = false;
			if (resultCode == Activity.RESULT_OK) notifyPositiveResult();
			else notifyNegativeResult();
		} else if (requestCode == REQUEST_ACCOUNT) {
			if (resultCode != Activity.RESULT_OK || data == null) {
				failed();
				return;
			}
			final SSOAccount account = new SSOAccount();
			account.email = data.getStringExtra("login_id");
			account.userId = data.getStringExtra("user_id");
			account.setAccessToken(data.getStringExtra("access_token"));
			account.setAuthorizationCode(data.getStringExtra("authcode"));
			SSORequest.setServerUrl(data.getStringExtra("api_server_url"));
			new Thread(new Runnable() {
				public void run() {
					try {
						new SSORequest().loadProfile(account);
					} catch (Exception e) {
						failed();
						return;
					}
					SSOAccount.sInstance = account;
					SSOAccount.saveData(true);
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							loaded();
						}
					});
				}
			}).start();
		}
	}
	
	private void loaded() {
		if (mDestroyed) return;
		if (mLoadOnly || Service.getActive() != null) {
			mBusy = false;
			notifyPositiveResult();
		} else {
			mActivity.startActivityForResult(SSORegistrationActivity.create(SSORegistrationActivity.StateEnum.third_part_condition, false, false),
					REQUEST_REGISTRATION);
		}
	}
	
	private void failed() {
		mBusy = false;
		notifyNegativeResult();
	}
}
