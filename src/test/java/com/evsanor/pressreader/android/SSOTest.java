/*
 * Runs the branded Main, SSORegistrationActivity and SSOAccounts activities with a fake account
 * app that replies to sign-in requests, and checks the Service each flow leaves. Tests call answer
 * on mSamsung with an activity to let the app reply to it. They poll with TestServer.waitFor
 * rather than idling a fixed time, since results appear only after the flows run on.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.samsung.SSOAccount;
import com.evsanor.pressreader.android.samsung.SSOAccounts;
import com.evsanor.pressreader.android.samsung.SSORegistrationActivity;

import contentserver.ContentServer;
import samsungaccount.SamsungAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The branded build with the Samsung account app on the device. SSOAccount decides once, when the
 * class loads, whether SSO is on. The extra instrumented package gives this class a sandbox of its
 * own, so SSOAccount loads afresh here, in setUp, after the account app was made present.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = SamsungAccount.PACKAGE)
public class SSOTest {

	private ContentServer mServer;
	private SamsungAccount mSamsung;

	@Before
	public void setUp() throws Exception {
		mSamsung = SamsungAccount.install(GApp.sInstance, "ann@mail.example");
		AppState.reset();
		// Every test assumes SSO is on, so setup stops here if it is not.
		assertTrue(SSOAccount.isEnabled());
		mServer = TestServer.start();
	}

	@After
	public void tearDown() {
		mServer.stop();
		// The fake account app is stopped along with the server.
		mSamsung.stop();
	}

	@Test
	public void mainSignsInAcceptsTheTermsAndSkippingImportRegistersTheTrial() throws Exception {
		final Main main = Robolectric.buildActivity(com.evsanor.pressreader.android.samsung.Main.class).setup().get();
		// Requires answer to succeed for main, which shows that main contacted the account app.
		assertTrue(mSamsung.answer(main));
		TestServer.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		Intent wizard = shadowOf(main).getNextStartedActivityForResult().intent;
		// The given name and the email from the account app are now stored.
		assertEquals("Ann", SSOAccount.sInstance.givenName);
		assertEquals("ann@mail.example", SSOAccount.getLastAccount().email);

		final SSORegistrationActivity registration = Robolectric.buildActivity(SSORegistrationActivity.class, wizard).setup().get();
		((CheckBox) registration.findViewById(R.id.chkTerms)).setChecked(true);
		// The terms box is checked before btn1 is pressed.
		registration.findViewById(R.id.btn1).performClick();
		final View skip = registration.findViewById(R.id.btn2);
		// The skip button becomes visible only after the terms step has gone through.
		TestServer.waitFor(() -> skip.getVisibility() == View.VISIBLE);
		assertTrue(mSamsung.termsAccepted());
		assertEquals("ann@mail.example", SSOAccount.getLastCreate3rd());
		skip.performClick();
		TestServer.waitFor(() -> registration.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(registration).getResultCode());
		// Skipping the import leaves an implicitly activated service, not an explicit one.
		assertTrue(Service.getActive().isImplicitlyActivated());

		// The wizard's result is handed back to main by hand. Main then finishes and starts
		// MyLibrary.
		shadowOf(main).receiveResult(wizard, Activity.RESULT_OK, null);
		TestServer.waitFor(() -> main.isFinishing());
		assertEquals(MyLibrary.class.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aSignedInDeviceStartsOfflineWithTheStoredAccountUntilItsTokenIsOld() throws Exception {
		TestServer.authorize(mServer);
		final Main first = Robolectric.buildActivity(com.evsanor.pressreader.android.samsung.Main.class).setup().get();
		assertTrue(mSamsung.answer(first));
		TestServer.waitFor(() -> first.isFinishing());

		AppState.reset();
		// There is no active network and no answer call, so the second run can only use the stored
		// account.
		shadowOf((ConnectivityManager) GApp.sInstance.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		final Main second = Robolectric.buildActivity(com.evsanor.pressreader.android.samsung.Main.class).setup().get();
		TestServer.waitFor(() -> second.isFinishing());
		assertEquals(MyLibrary.class.getName(), shadowOf(second).peekNextStartedActivity().getComponent().getClassName());
		assertEquals("Ann", SSOAccount.sInstance.givenName);

		AppState.reset();
		GApp.sInstance.getSharedPreferences("sso", Context.MODE_PRIVATE).edit()
				.putLong("sso_authorization_date", System.currentTimeMillis() - 86400L * 29 * 1000).commit();
		Main third = Robolectric.buildActivity(com.evsanor.pressreader.android.samsung.Main.class).setup().get();
		assertTrue(mSamsung.answer(third));
	}

	private static ListView list(SSOAccounts accounts) {
		ListView list = (ListView) accounts.findViewById(R.id.npdAccountList);
		// populateItems lays out the rows so that getChildAt returns views.
		shadowOf(list).populateItems();
		return list;
	}

	@Test
	public void accountsSignInImportsAnAccountWhichCanBeDeauthorized() throws Exception {
		TestServer.authorize(mServer);
		SSOAccounts accounts = Robolectric.buildActivity(SSOAccounts.class).setup().get();
		ListView list = list(accounts);
		// The first row is the sign-in entry.
		assertEquals(accounts.getString(R.string.sign_in), ((TextView) list.getChildAt(0).findViewById(R.id.pref_title)).getText().toString());
		shadowOf(list).performItemClick(0);

		final SSORegistrationActivity registration = Robolectric.buildActivity(SSORegistrationActivity.class,
				shadowOf(accounts).getNextStartedActivity()).setup().get();
		assertTrue(mSamsung.answer(registration));
		final View root = registration.findViewById(R.id.sso_registration_root);
		TestServer.waitFor(() -> root.getVisibility() == View.VISIBLE);
		registration.findViewById(R.id.btn1).performClick();
		((EditText) registration.findViewById(R.id.authorization_user_name)).setText("reader@news-portal.example");
		((EditText) registration.findViewById(R.id.authorization_password)).setText("4711");
		// btn1 is pressed once before the credentials are typed and once after, to submit them.
		registration.findViewById(R.id.btn1).performClick();
		TestServer.waitFor(() -> registration.isFinishing());
		Service explicit = Service.getActive();
		// Signing in with a name and password adds an explicitly activated service.
		assertTrue(explicit.isExplicitlyActivated());

		accounts = Robolectric.buildActivity(SSOAccounts.class).setup().get();
		assertEquals("ann@mail.example", ((TextView) accounts.findViewById(R.id.txtEmail)).getText().toString());
		list = list(accounts);
		// The test does not fix the row order, so it picks the row whose tag is the explicit
		// service.
		shadowOf(list).performItemClick(list.getChildAt(0).getTag() == explicit ? 0 : 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After confirming, one service remains, and it is the implicit one.
		TestServer.waitFor(() -> Service.getServicesCount() == 1);
		assertTrue(Service.getActive().isImplicitlyActivated());
	}
}
