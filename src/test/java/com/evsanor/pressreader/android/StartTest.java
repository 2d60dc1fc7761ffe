/*
 * Runs the app's start-up, authorization and accounts screens against the content server from
 * TestServer and checks where each one leads. Background requests post their results back to the
 * main looper, so tests poll with TestServer.waitFor instead of idling once. setUp resets AppState
 * and starts a server for each test, and tearDown stops it. Tests that need an unreachable server
 * stop it early, and TestServer.authorize makes a trial service active where a test needs an
 * authorized device. Started activities are read from activity shadows, and dialogs from
 * ShadowDialog and ShadowAlertDialog.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.view.WebViewDialog;
import com.evsanor.pressreader.android.view.WebViewDialogController;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private ContentServer mServer;

	@Before
	public void setUp() throws Exception {
		AppState.reset();
		// TestServer.start also switches the app to debug mode with the local server as current,
		// so the test's requests reach this server.
		mServer = TestServer.start();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private static Intent nextStarted(Activity activity) {
		// Peeking leaves the intent in place, so the lambdas below can test it repeatedly and it
		// can still be asserted afterwards.
		return shadowOf(activity).peekNextStartedActivity();
	}

	@Test
	public void firstStartRegistersTheTrialDeviceAndGoesThroughWelcomeToMyLibrary() throws Exception {
		final Main main = Robolectric.buildActivity(com.evsanor.pressreader.android.samsung.Main.class).setup().get();
		TestServer.waitFor(() -> nextStarted(main) != null);
		assertEquals(Welcome.class.getName(), nextStarted(main).getComponent().getClassName());
		assertTrue(main.isFinishing());
		// No service existed before start, so the active one is the trial service, and the server
		// must hold an account under its user name.
		Service trial = Service.getActive();
		assertTrue(trial.isImplicitlyActivated());
		assertNotNull(mServer.getAccount(trial.getUserName()));
		assertTrue(GApp.sInstance.getResourceUrlDownloader().isDownloadedAll(true));

		// Robolectric records started intents in one list for the whole app, so main's Welcome
		// intent is cleared before welcome's starts are checked.
		shadowOf(main).clearNextStartedActivities();
		Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point make one tap.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			((ViewGroup) welcome.findViewById(android.R.id.content)).getChildAt(0)
					.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
		}
		// one tap opens My Library once
		assertEquals(MyLibrary.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		// Nothing else was started, so the tap opened My Library just once.
		assertNull(nextStarted(welcome));
		assertFalse(GApp.sInstance.getUserSettings().isShowTips("welcome_screen_invisibility"));
	}

	@Test
	public void anAuthorizedDeviceGoesStraightToMyLibrary() throws Exception {
		// With a trial service already active, Main must skip Welcome.
		TestServer.authorize(mServer);
		final Main main = Robolectric.buildActivity(Main.class).setup().get();
		TestServer.waitFor(() -> nextStarted(main) != null);
		assertEquals(MyLibrary.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void offlineFirstStartShowsTheOfflineDialogWhichClosesTheApp() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) GApp.sInstance.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection, so the first start cannot
		// register.
		shadowOf(cm).setActiveNetworkInfo(null);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		TestServer.waitFor(() -> ShadowDialog.getLatestDialog() instanceof WebViewDialog);
		// No service may be created while offline.
		assertNull(Service.getActive());
		WebViewDialog dialog = (WebViewDialog) ShadowDialog.getLatestDialog();
		// The controller is a private field read by reflection, so the test can close the dialog
		// through it.
		WebViewDialogController controller = ReflectionHelpers.getField(dialog, "webViewController");
		controller.close();
		TestServer.waitFor(() -> main.isFinishing());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aServerFailureOffersRetryAndCancel() throws Exception {
		TestServer.authorize(mServer);
		// The service stays active but its server is down, so Main's first request fails with a
		// connection error.
		mServer.stop();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.error_connection), shadowOf(dialog).getMessage().toString());
		assertEquals(main.getString(R.string.btn_retry), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The negative button cancels, and Main must then finish.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		TestServer.waitFor(() -> main.isFinishing());
	}

	@Test
	public void deviceAuthorizationAnswersOkForAnAuthorizedDeviceAndCanceledWithoutTheServer() throws Exception {
		Service service = TestServer.authorize(mServer);
		Activity authorized = Robolectric.buildActivity(DeviceAuthorization.class).setup().get();
		assertTrue(authorized.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(authorized).getResultCode());

		// Deleting the service and stopping the server leave the screen with neither a service nor
		// a server.
		service.delete();
		mServer.stop();
		Activity unreachable = Robolectric.buildActivity(DeviceAuthorization.class).setup().get();
		// the connection error, then the notice that authorization is required
		for (int message : new int[] { R.string.error_connection, R.string.dlg_authorization_required }) {
			// Each wait also needs isShowing, because the first, dismissed dialog stays the latest
			// until the second appears.
			TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			assertEquals(unreachable.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		TestServer.waitFor(() -> unreachable.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(unreachable).getResultCode());
	}

	@Test
	public void mainOpensTheStoreAboveMyLibrary() {
		// Only create runs, not setup, before onNewIntent, which is protected and so is called by
		// reflection.
		Main main = Robolectric.buildActivity(Main.class).create().get();
		ReflectionHelpers.callInstanceMethod(main, "onNewIntent",
				ReflectionHelpers.ClassParameter.from(Intent.class, new Intent().putExtra("tab", Main.ACTIVITY_STORE)));
		// The latest started activity comes first.
		assertEquals(LocalStore.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// My Library was started before LocalStore, so the store sits above it.
		assertEquals(MyLibrary.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	private Authorization fillAuthorization(String user, String code) {
		Authorization authorization = Robolectric.buildActivity(Authorization.class).setup().get();
		((EditText) authorization.findViewById(R.id.authorization_user_name)).setText(user);
		((EditText) authorization.findViewById(R.id.authorization_password)).setText(code);
		authorization.findViewById(R.id.authorization_btn_authorize).performClick();
		return authorization;
	}

	@Test
	public void authorizationRefusesAnEmptyFieldFirst() {
		// The user name is empty and the code is not, so the user-name error is expected.
		fillAuthorization("", "4711");
		// The error dialog is posted, so the looper must run before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GApp.sInstance.getString(R.string.error_empty_username),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void authorizationWithGoodCredentialsCreatesTheExplicitService() throws Exception {
		// The server accepts this pair only if users.txt, or a later registration, lists the name
		// with code 4711.
		final Authorization authorization = fillAuthorization("reader@news-portal.example", "4711");
		TestServer.waitFor(() -> authorization.isFinishing());
		Service service = Service.getActive();
		assertTrue(service.isExplicitlyActivated());
		assertEquals("reader@news-portal.example", service.getUserName());
		// A request with the new service must complete without throwing; its answer is not
		// checked.
		new HttpRequestHelper("get-resource-urls").sendRequest();
	}

	@Test
	public void aWrongAccessCodeIsRefused() throws Exception {
		fillAuthorization("reader@news-portal.example", "1234");
		// ProgressDialog is an AlertDialog, so the wait ends when another alert replaces the
		// progress dialog as the latest.
		TestServer.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		// The server refuses code 1234 with refusal 100, which must appear as
		// error_user_authorization.
		assertEquals(GApp.sInstance.getString(R.string.error_user_authorization),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(Service.getActive());
	}

	@Test
	public void accountsDeauthorizesAnExplicitService() throws Exception {
		// The trial service comes first, so after the explicit login two services exist.
		Service trial = TestServer.authorize(mServer);
		final Authorization authorization = fillAuthorization("reader@news-portal.example", "4711");
		TestServer.waitFor(() -> authorization.isFinishing());
		Service explicit = Service.getActive();
		Accounts accounts = Robolectric.buildActivity(Accounts.class).setup().get();
		ListView list = (ListView) accounts.findViewById(R.id.npdAccountList);
		// populateItems lays out the rows so that getChildAt can reach them.
		shadowOf(list).populateItems();
		// Row order is not assumed: the first row's tag is compared by identity with the explicit
		// service to pick its row.
		int row = list.getChildAt(0).getTag() == explicit ? 0 : 1;
		shadowOf(list).performItemClick(row);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deauthorization ends in the background; once it has, only the trial service is left, and
		// it is active again.
		TestServer.waitFor(() -> Service.getServicesCount() == 1);
		assertEquals(trial.getName(), Service.getActive().getName());
		assertEquals(null, Service.get(explicit.getName()));
	}
}
