/*
 * Drives RegistrationActivity against a local ContentServer. fill types the form and presses next,
 * choosePlan picks a plan from the list the server supplies, and process submits the form and
 * returns the message of the dialog that follows the progress dialog. The tests check field
 * errors, the leave confirmation, and the Service and server account that free and paid plans
 * leave behind.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.evsanor.pressreader.android.core.Service;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	private ContentServer mServer;
	private RegistrationActivity mActivity;

	@Before
	public void setUp() throws Exception {
		AppState.reset();
		mServer = TestServer.start();
		// Each test gets a new activity, built from the registration intent after the state reset.
		mActivity = Robolectric.buildActivity(RegistrationActivity.class, GApp.sInstance.getPageController().getRegistration()).setup().get();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private EditText field(int id) {
		return (EditText) mActivity.findViewById(id);
	}

	private void fill(String email, String password, String confirm) {
		field(R.id.user_email).setText(email);
		field(R.id.user_pwd).setText(password);
		field(R.id.user_confrim_pwd).setText(confirm);
		field(R.id.user_first_name).setText("Ann");
		field(R.id.user_last_name).setText("Reader");
		// Pressing next makes the activity validate, so errors can be read from the fields right
		// after fill.
		mActivity.findViewById(R.id.registration_next_button).performClick();
	}

	/** Picks the plan of that name once the server's plans are listed. */
	private void choosePlan(String name) throws Exception {
		final ListView plans = (ListView) mActivity.findViewById(R.id.reg_plan_list_view);
		TestServer.waitFor(() -> plans.getAdapter() != null);
		// Every row whose toString equals name is clicked. A name that is not listed clicks
		// nothing.
		for (int i = 0; i < plans.getAdapter().getCount(); i++) {
			if (plans.getAdapter().getItem(i).toString().equals(name)) shadowOf(plans).performItemClick(i);
		}
	}

	private String process() throws Exception {
		mActivity.findViewById(R.id.registration_process_button).performClick();
		// Waits until the latest dialog is no longer a ProgressDialog, so the message read below
		// comes from the result dialog.
		TestServer.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void emptyOrWrongFieldsShowTheirErrorAndLeavingAsksFirst() {
		// Each fill corrects the previous error so that the next check meets a new one: empty
		// email, then an email without an @, then a mismatched confirmation.
		fill("", "", "");
		assertEquals(mActivity.getString(R.string.error_empty_email), field(R.id.user_email).getError().toString());
		fill("ann.reader", "secret", "secret");
		assertEquals(mActivity.getString(R.string.error_invalid_email), field(R.id.user_email).getError().toString());
		fill("ann@mail.example", "secret", "secrets");
		assertEquals(mActivity.getString(R.string.error_passwords_not_match), field(R.id.user_confrim_pwd).getError().toString());

		mActivity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mActivity.getString(R.string.exit_registration_confirmation), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the finish posted by the positive button.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void aFreePlanRegistrationEndsWithAnAuthorizedExplicitService() throws Exception {
		fill("ann@mail.example", "secret", "secret");
		choosePlan("Basic");
		assertEquals(mActivity.getString(R.string.account_created), process());
		Service service = Service.getActive();
		assertTrue(service.isExplicitlyActivated());
		assertEquals("ann@mail.example", service.getUserName());
		ContentServer.Account account = mServer.getAccount("ann@mail.example");
		// The free plan leaves the server account with no credits, no free trial and subscription
		// status 0.
		assertTrue(account.credits == 0 && !account.freeTrial && account.subscriptionStatus == 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void aPaidPlanIsRefusedUnlessTheBillingServiceWasPaid() throws Exception {
		fill("ann@mail.example", "secret", "secret");
		choosePlan("Premium");
		// Pressing next again with an empty payment form sets the card error.
		mActivity.findViewById(R.id.registration_next_button).performClick();
		assertEquals(mActivity.getString(R.string.error_empty_credit_card_number), field(R.id.payment_credit_card_number).getError().toString());
		field(R.id.payment_credit_card_number).setText("4111111111111111");
		field(R.id.payment_credit_cvv).setText("123");
		field(R.id.payment_credit_card_expire_month).setText("12");
		field(R.id.payment_credit_card_expire_year).setText("2030");
		field(R.id.payment_credit_card_holder).setText("Ann Reader");
		mActivity.findViewById(R.id.registration_next_button).performClick();
		// While billing has not marked the card paid, the decline leaves neither an active service
		// nor a server account.
		assertEquals("The payment was declined", process());
		assertNull(Service.getActive());
		assertNull(mServer.getAccount("ann@mail.example"));

		mServer.billing.markPaid("4111111111111111");
		// The declined dialog is dismissed before retrying with the same form.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertEquals(mActivity.getString(R.string.account_created), process());
		// The paid plan sets subscription status 1, where the free plan left 0.
		assertEquals(1, mServer.getAccount("ann@mail.example").subscriptionStatus);
	}
}
