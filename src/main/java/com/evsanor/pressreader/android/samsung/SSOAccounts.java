/*
 * Screen showing the linked sign-on account and the app's services. Its button opens the system
 * sync settings, for the stored account when one with an email exists, then closes the screen. The
 * list comes from AccountsAdapter. Service rows are tagged with their Service and offer
 * deauthorization after a network check, run on a background task that ends by rebuilding the
 * adapter. With no services, two untagged rows lead to sign-in and registration, and most
 * callbacks check isFinishing so nothing is shown on a closing activity.
 */
package com.evsanor.pressreader.android.samsung;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.DeviceAuthorizationManager;
import com.evsanor.pressreader.android.core.GeneralInfo;
import com.evsanor.pressreader.android.core.GlobalConfiguration;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.Service;

public class SSOAccounts extends Activity {

	/**
	 * Used as the account type of the Account built for the stored email.
	 */
	private static final String SAC_PKGNAME = "com.osp.app.signin";
	/**
	 * Intent action for the sync settings of one account, which travels in the "account" extra.
	 */
	private static final String SAC_SYNC_SETTING = "android.settings.ACCOUNT_SYNC_SETTINGS";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.pref_accounts));
		setContentView(R.layout.samsung_sso_my_page);

		findViewById(R.id.btnAccountSettings).setOnClickListener(
			new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The account is re-read on each click, so changes made since onCreate are seen.
				SSOAccount ssoAccount = SSOAccount.getLastAccount();
				// Without a stored email there is no account to target, so the general sync
				// settings open instead.
				if ( ssoAccount == null || 
					 ssoAccount.email == null || 
					 ssoAccount.email.length() == 0) {
					
					startActivity(new Intent(android.provider.Settings.ACTION_SYNC_SETTINGS));
				}
				else {
					Intent intentSAC = new Intent(SAC_SYNC_SETTING);
					Account account;
					account = new Account(ssoAccount.email, SAC_PKGNAME);
					intentSAC.putExtra("account", account);
					startActivity(intentSAC);
				}
				SSOAccounts.this.finish();
			}
		});

		// The email label keeps its layout text when no account is stored.
		SSOAccount ssoAccount = SSOAccount.getLastAccount();
		if (ssoAccount != null) {
			TextView txtEmail = (TextView) findViewById(R.id.txtEmail);
			txtEmail.setText(ssoAccount.email);
		}
		
		final ListView npdAccountList = (ListView) findViewById(R.id.npdAccountList);
		npdAccountList.setAdapter(new AccountsAdapter());
		npdAccountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only service rows carry a Service tag (getItem always returns null), so the tag
				// tells the row kinds apart.
				if ((view.getTag() != null) && (view.getTag() instanceof Service)) {
					// Shared by both buttons: the first press sets it, so repeated or later
					// presses on either button do nothing.
					final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
					final Service service = (Service) view.getTag();
					// Rows of implicitly activated services ignore clicks, so those services
					// cannot be deauthorized here.
					if (!service.isImplicitlyActivated() && !isFinishing()) {
						new AlertDialog.Builder(SSOAccounts.this)
						.setTitle(service.getName())
						.setMessage(service.getUserName())
						.setPositiveButton(R.string.menu_deauthorize, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, int which) {
								if (!flag.value) {
									flag.value = true;
									dialog.dismiss();
									// Deauthorization starts only after the checker reports a
									// positive result.
									final NetworkConnectionChecker networkConnectionChecker = new NetworkConnectionChecker(SSOAccounts.this);
									networkConnectionChecker.setPositiveResult(new BaseChecker.OnPositiveResult() {
										@Override
										public void onPositiveResult() {
											if (!isFinishing()) {
												final AlertDialog dlg = ProgressDialog.show(SSOAccounts.this, "", getText(R.string.dlg_processing));
												new AsyncTask<Void, Void, Void>() {
													@Override
													protected Void doInBackground(Void... params) {
														// Runs off the UI thread. A failing deauthorize is
														// only printed, and the list is rebuilt anyway.
														service.setActive();
														try {
															DeviceAuthorizationManager.deauthorize();
														} catch (Exception e) {
															e.printStackTrace();
														}
														return null;
													}

													@Override
													protected void onPostExecute(Void result) {
														if (!isFinishing()) {
															// A fresh adapter re-reads the services, so the list
															// shows their new state.
															npdAccountList.setAdapter(new AccountsAdapter());
															if (dlg != null && dlg.isShowing()) {
																dlg.dismiss();
															}
														}
													}
												}.execute();
											}	
										}
									}).check();
								}
							}
						})
						.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (!isFinishing()) {
									if (!flag.value) {
										flag.value = true;
										dialog.dismiss();
									}
								}
							}
						})
						.show();
					}
				} else {
					// Untagged rows exist only when the list has no services. Row 0 starts partner
					// registration (authorization without the Samsung account) and row 1 the
					// general registration screen.
					if (position == 0) {
						startActivity(SSOAccount.isEnabled() ? SSORegistrationActivity.create(SSORegistrationActivity.StateEnum.partner, true, true)
								: GApp.sInstance.getPageController().getAuthorization(false));
					} else {
						startActivity(GApp.sInstance.getPageController().getRegistrationIntent());
					}
					// The screen closes after starting the next one only on large screens from
					// Honeycomb on.
					if ((GlobalConfiguration.SCREEN_SIZE >= GlobalConfiguration.SCREEN_SIZE_LARGE) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
						finish();
					}
				}
			}
		});
	}
	
	private class AccountsAdapter extends BaseAdapter {
		
		private Object[] mServices;
		
		public AccountsAdapter() {
			// The services are read once here, so the list changes only when a new adapter is set.
			mServices = Service.getServices().toArray();
			// A lone implicit service is hidden, giving the same two action rows as no services at
			// all.
			if (mServices.length == 1 && ((Service) mServices[0]).isImplicitlyActivated()) {
				mServices = new Object[0];
			}
		}

		@Override
		public int getCount() {
			// For example, no services give 2 rows at positions 0 and 1, while three services give
			// 3 rows and no action rows.
			return mServices.length == 0 ? 2 : mServices.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are recycled, so the fields that differ between row kinds are set again below.
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(SSOAccounts.this);
				view = inflater.inflate(R.layout.preference, parent, false);
			}

			int total = mServices.length;
			if (position >= total) {
				TextView pref_title = ((TextView)view.findViewById(R.id.pref_title));
				// The position equal to total (0 when action rows show) is the sign-in or
				// authorize row, and the next one is sign-up or register.
				if (SSOAccount.isEnabled()) {
					pref_title.setText(
							getString(position == total ? R.string.sign_in : R.string.sign_up));
				}
				else {
					pref_title.setText(
							getString(position == total ? R.string.menu_authorize : R.string.btn_register));
				}
				((TextView)view.findViewById(R.id.pref_summary)).setText(
						getString(position == total ? R.string.menu_authorize_summary : R.string.menu_register_summary));
				if (GeneralInfo.isSmartEdition()) {
					// These rows show with no service or a lone implicit one, which mServices no
					// longer holds; the rows are enabled in the second case.
					final boolean implicit = Service.getImplicitService() != null;
					view.findViewById(R.id.pref_title).setEnabled(implicit);
					view.setEnabled(implicit);
				}
				// Clearing the tag stops a recycled service row from being taken as a service on
				// click.
				view.setTag(null);
			} else {
				final Service service = (Service) mServices[position];
				TextView pref_title = (TextView)view.findViewById(R.id.pref_title);
				pref_title.setText(service.getName());
				TextView summary = ((TextView)view.findViewById(R.id.pref_summary));
				summary.setText(service.getUserName());
				summary.setVisibility(View.VISIBLE);
				view.setTag(service);
				// Only explicitly activated services render enabled.
				view.setEnabled(service.isExplicitlyActivated());
				if (GeneralInfo.isSmartEdition()) {
					view.findViewById(R.id.pref_title).setEnabled(service.isExplicitlyActivated());
				}
			}
			
			return view;
		}
		
	}

}
