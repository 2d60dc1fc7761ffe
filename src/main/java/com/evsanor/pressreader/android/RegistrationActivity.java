/*
 * Runs the sign-up wizard for a new account, showing one ViewFlipper page at a time: personal
 * details, plan list, payment (only when the chosen plan has a fee) and summary. The plans are
 * fetched on a background thread when the activity is created, and tapping one both selects it and
 * moves the wizard on. check() validates a page and stores each field's value in its
 * RegistrationFieldData, and register() later builds the request body from those stored values.
 * After the server accepts, authorize() signs this device in with the typed e-mail and password,
 * and the activity finishes once that has run its course.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.sax.StartElementListener;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.evsanor.pressreader.android.core.BaseChecker;
import com.evsanor.pressreader.android.core.DeviceAuthorizationChecker;
import com.evsanor.pressreader.android.core.GeneralInfo;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.RegistrationFieldData;
import com.evsanor.pressreader.android.core.XmlHelper;

import org.xml.sax.Attributes;

import java.util.ArrayList;

/**
 * Registration of a new account: a wizard of personal information, plan, payment (paid plans
 * only) and summary pages. The server creates the account, charging a paid plan's card; the device
 * is then authorized with the new account as an explicit service.
 */
public class RegistrationActivity extends Activity {
	
	/**
	 * These are ViewFlipper child indexes passed to setDisplayedChild, so they must match the
	 * order of the pages in registration_view.
	 */
	private static final int PAGE_PERSONAL = 0;
	private static final int PAGE_PLANS = 1;
	private static final int PAGE_PAYMENT = 2;
	private static final int PAGE_SUMMARY = 3;
	
	/**
	 * check() stops at the first empty required field in array order, so this order is the order
	 * in which errors appear; the confirmation entry has a null XML name, so append() leaves it
	 * out of the request.
	 */
	private final RegistrationFieldData[] mPersonalFields = {
		new RegistrationFieldData(R.id.user_email, R.string.error_empty_email, true, "email"),
		new RegistrationFieldData(R.id.user_pwd, R.string.error_empty_password2, true, "password"),
		new RegistrationFieldData(R.id.user_confrim_pwd, R.string.error_empty_confirm, true, null),
		new RegistrationFieldData(R.id.user_first_name, R.string.error_empty_first_name, true, "first-name"),
		new RegistrationFieldData(R.id.user_last_name, R.string.error_empty_last_name, true, "last-name"),
		new RegistrationFieldData(R.id.user_credit_card_country, 0, false, "country")
	};
	/**
	 * Checked only when leaving the payment page, and sent only when the chosen plan's fee is
	 * above 0.
	 */
	private final RegistrationFieldData[] mPaymentFields = {
		new RegistrationFieldData(R.id.payment_credit_card_type, 0, false, "card-type"),
		new RegistrationFieldData(R.id.payment_credit_card_number, R.string.error_empty_credit_card_number, true, "card-number"),
		new RegistrationFieldData(R.id.payment_credit_cvv, R.string.error_empty_credit_card_cvv, true, "card-cvv"),
		new RegistrationFieldData(R.id.payment_credit_card_expire_month, R.string.error_empty_required, true, "card-expire-month"),
		new RegistrationFieldData(R.id.payment_credit_card_expire_year, R.string.error_empty_required, true, "card-expire-year"),
		new RegistrationFieldData(R.id.payment_credit_card_holder, R.string.error_empty_credit_card_holder, true, "card-holder")
	};
	
	/** A plan the server offers; fee in cents, 0 for a free plan. */
	private static class Plan {
		/**
		 * id goes into the request's plan element; name is the list row text (ArrayAdapter uses
		 * toString) and appears on the summary; feeText is shown as the server formatted it.
		 */
		String id, name, feeText;
		int fee;
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * mRoot and mSwitcher are the same view; mRoot is the root that readFieldValue searches for
	 * the fields.
	 */
	private View mRoot;
	private ViewFlipper mSwitcher;
	/**
	 * Null until a plan is tapped; the payment and summary pages, and so Previous from summary and
	 * register(), are reached only after that.
	 */
	private Plan mPlan;
	/**
	 * Created only once registration succeeds, so onDestroy must allow for null.
	 */
	private DeviceAuthorizationChecker mChecker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.registration);
		setContentView(R.layout.registration_view);
		mRoot = findViewById(R.id.registration_switcher);
		mSwitcher = (ViewFlipper) mRoot;
		findViewById(R.id.registration_next_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Next is shown only on the personal and payment pages; on the plan page the user
				// advances by tapping a plan. A failed check leaves the page as it is, with the
				// error on the field.
				if (mSwitcher.getDisplayedChild() == PAGE_PERSONAL && check(mPersonalFields)) {
					show(PAGE_PLANS);
				} else if (mSwitcher.getDisplayedChild() == PAGE_PAYMENT && check(mPaymentFields)) {
					show(PAGE_SUMMARY);
				}
			}
		});
		findViewById(R.id.registration_previous_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int page = mSwitcher.getDisplayedChild();
				// From summary Previous goes back to payment for a paid plan and to plans for a
				// free one; otherwise it goes one page back, e.g. payment (2) to plans (1).
				show(page == PAGE_SUMMARY && mPlan.fee > 0 ? PAGE_PAYMENT : page == PAGE_SUMMARY ? PAGE_PLANS : page - 1);
			}
		});
		findViewById(R.id.registration_process_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				register();
			}
		});
		((ListView) findViewById(R.id.reg_plan_list_view)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mPlan = (Plan) parent.getItemAtPosition(position);
				// A free plan (fee 0) skips the payment page entirely.
				show(mPlan.fee > 0 ? PAGE_PAYMENT : PAGE_SUMMARY);
			}
		});
		show(PAGE_PERSONAL);
		// The first page is already showing while the plans load.
		loadPlans();
	}
	
	@Override
	protected void onDestroy() {
		if (mChecker != null) mChecker.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Back asks to leave the whole wizard rather than stepping back a page; No just closes the
		// dialog.
		new AlertDialog.Builder(this).setMessage(R.string.exit_registration_confirmation)
			.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setNegativeButton(R.string.btn_no, null)
			.show();
	}
	
	private void show(int page) {
		mSwitcher.setDisplayedChild(page);
		findViewById(R.id.registration_previous_button).setVisibility(page == PAGE_PERSONAL ? View.GONE : View.VISIBLE);
		findViewById(R.id.registration_next_button).setVisibility(page == PAGE_PERSONAL || page == PAGE_PAYMENT ? View.VISIBLE : View.GONE);
		findViewById(R.id.registration_process_button).setVisibility(page == PAGE_SUMMARY ? View.VISIBLE : View.GONE);
		// The summary is refilled on every visit, so it reflects edits made after going back.
		if (page == PAGE_SUMMARY) {
			((TextView) findViewById(R.id.summary_user_email)).setText(text(R.id.user_email));
			((TextView) findViewById(R.id.summary_subscription_plan)).setText(getString(R.string.registration_plan_summary_fee, mPlan.name, mPlan.feeText));
		}
	}
	
	/**
	 * Reads the page's fields into their XML values. The first empty required field, then a wrong
	 * e-mail address or a confirmation unlike the password, gets its error and the focus.
	 */
	private boolean check(RegistrationFieldData[] fields) {
		for (RegistrationFieldData field : fields) {
			// readFieldValue gives no value for the confirmation, which is not sent.
			String value = field.getId() == R.id.user_confrim_pwd ? text(R.id.user_confrim_pwd) : field.readFieldValue(mRoot);
			field.setXmlEntryValue(value);
			// Whitespace-only input counts as empty. The value has already been stored, even when
			// the check fails.
			if (field.isNotEmpty() && (value == null || value.trim().length() == 0)) {
				return error(field.getId(), field.getErrorCode());
			}
		}
		// The array identity selects the personal page; the e-mail and password rules run only
		// once every required field there is filled.
		if (fields == mPersonalFields) {
			// Uses the raw text, so spaces around the address make the match fail.
			if (!Patterns.EMAIL_ADDRESS.matcher(text(R.id.user_email)).matches()) {
				return error(R.id.user_email, R.string.error_invalid_email);
			}
			// Compared exactly, with no trimming.
			if (!text(R.id.user_pwd).equals(text(R.id.user_confrim_pwd))) {
				return error(R.id.user_confrim_pwd, R.string.error_passwords_not_match);
			}
		}
		return true;
	}
	
	/**
	 * Returns false so that check() can return it directly; the id must name an EditText.
	 */
	private boolean error(int id, int message) {
		EditText view = (EditText) findViewById(id);
		view.setError(getString(message));
		view.requestFocus();
		return false;
	}
	
	private String text(int id) {
		return ((TextView) findViewById(id)).getText().toString();
	}
	
	private void loadPlans() {
		final HttpRequestHelper request = new HttpRequestHelper("get-registration-plans");
		final ArrayList<Plan> plans = new ArrayList<Plan>();
		// Each plan element under plans adds one Plan, in document order, read from its id, name,
		// fee and fee-formatted attributes.
		request.getResponseElement().getChild("plans").getChild("plan").setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				Plan plan = new Plan();
				plan.id = attributes.getValue("id");
				plan.name = attributes.getValue("name");
				plan.fee = Integer.parseInt(attributes.getValue("fee"));
				plan.feeText = attributes.getValue("fee-formatted");
				plans.add(plan);
			}
		});
		// The request runs off the UI thread; the list is read only in the runnable posted back
		// with runOnUiThread, after the worker has finished filling it.
		new Thread(new Runnable() {
			public void run() {
				boolean loaded;
				try {
					request.sendRequest(null);
					loaded = true;
				} catch (Exception e) {
					loaded = false;
				}
				final boolean ok = loaded;
				runOnUiThread(new Runnable() {
					public void run() {
						// The activity may have been closed while the request was running.
						if (isFinishing()) return;
						if (!ok) {
							// Without plans the wizard cannot go on, so the activity finishes once
							// the error dialog is dismissed.
							message(getString(R.string.error_connection), true);
							return;
						}
						((ListView) findViewById(R.id.reg_plan_list_view)).setAdapter(new ArrayAdapter<Plan>(RegistrationActivity.this,
								R.layout.registration_plan_item, R.id.reg_plan_item_name, plans) {
							@Override
							public View getView(int position, View convertView, ViewGroup parent) {
								View view = super.getView(position, convertView, parent);
								((TextView) view.findViewById(R.id.reg_plan_item_fee)).setText(getItem(position).feeText);
								return view;
							}
						});
					}
				});
			}
		}).start();
	}
	
	/** Sends the registration; the server refuses a paid plan whose payment the billing service declines. */
	private void register() {
		StringBuilder body = new StringBuilder("<plan>").append(XmlHelper.XmlEncode(mPlan.id)).append("</plan>");
		append(body, mPersonalFields);
		// Payment values left over from an earlier visit to the payment page are ignored once a
		// free plan has been chosen.
		if (mPlan.fee > 0) append(body, mPaymentFields);
		final HttpRequestHelper request = new HttpRequestHelper("register-user");
		request.setRequestBody(body.toString());
		// Dismissed on the UI thread after every outcome, before the isFinishing check.
		final ProgressDialog progress = GApp.sInstance.getUserNotification().showProgressDialog(this, "", getText(R.string.dlg_processing),
				true, false, null);
		new Thread(new Runnable() {
			public void run() {
				String error = null;
				try {
					request.sendRequest(null);
				} catch (HttpRequestHelper.ServerException e) {
					error = e.getMessage();
				} catch (Exception e) {
					error = getString(R.string.error_connection);
				}
				final String refusal = error;
				runOnUiThread(new Runnable() {
					public void run() {
						progress.dismiss();
						if (isFinishing()) return;
						if (refusal != null) {
							// An empty server message falls back to the connection error;
							// finishAfter is false, so the user stays on the summary and can go
							// back, correct fields and retry.
							message(refusal.length() != 0 ? refusal : getString(R.string.error_connection), false);
						} else {
							authorize();
						}
					}
				});
			}
		}).start();
	}
	
	private static void append(StringBuilder body, RegistrationFieldData[] fields) {
		for (RegistrationFieldData field : fields) {
			// Fields with no XML name, such as the confirmation, are not sent.
			if (field.getXmlEntryName() == null) continue;
			body.append('<').append(field.getXmlEntryName()).append('>').append(XmlHelper.XmlEncode(field.getXmlEntryValue()))
				.append("</").append(field.getXmlEntryName()).append('>');
		}
	}
	
	/** Authorizes this device with the new account; the checker shows its own errors. */
	private void authorize() {
		mChecker = new DeviceAuthorizationChecker(this).setAuthorization(new DeviceAuthorizationChecker.OnAuthorization() {
			public void onAuthorization(boolean isAuthorized) {
				// Success shows the account-created message and finishes when it is dismissed;
				// failure, or a negative result, finishes without a further dialog.
				if (isAuthorized) message(getString(R.string.account_created), true);
				else finish();
			}
		});
		mChecker.setNegativeResult(new BaseChecker.OnNegativeResult() {
			public void onNegativeResult() {
				finish();
			}
		});
		// Reads the same e-mail and password views that check() validated.
		mChecker.authorize(text(R.id.user_email), text(R.id.user_pwd), GeneralInfo.getSystemModel(), null);
	}
	
	/**
	 * With finishAfter true the activity ends however the dialog is dismissed, whether by OK, Back
	 * or a touch outside.
	 */
	private void message(String text, final boolean finishAfter) {
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage(text).setPositiveButton(R.string.btn_ok, null).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				if (finishAfter) finish();
			}
		});
		dialog.show();
	}
}
