/*
 * Tests the order screen and the account checks around ordering, each against a ContentServer
 * started and authorized in setUp. open builds NewOrder for an issue id made of a cid and a
 * yyyyMMdd date, after waiting for the active service's catalog, then waits until the screen shows
 * its title. Tests press OK and follow the dialogs that appear, matched by exact message text
 * through dialog(), then check the server's library for the account through library() and the app
 * database through recentItems(). authorizeUser replaces mAccount with a new explicit account and
 * makes a matching service active, so later checks read that account. The history test calls
 * RecentItemsDbAdapter directly with no activity.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.DownloadService;
import com.evsanor.pressreader.android.core.OrderHelper;
import com.evsanor.pressreader.android.core.RecentItem;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.Service.ActivationTypes;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.CatalogBase;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.core.trx.RecentItemsDbAdapter;

import contentserver.ContentServer;
import contentserver.Library;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * NewOrder and the account rules of OrderHelper against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

	/**
	 * Computed once when the class loads, so all tests and their issue ids share one day.
	 */
	private static final LocalDate TODAY = LocalDate.now();

	private ContentServer mServer;
	/**
	 * The account library() reads; authorizeUser swaps it for the explicit account.
	 */
	private ContentServer.Account mAccount;

	@Before
	public void setUp() throws Exception {
		AppState.reset();
		mServer = TestServer.start();
		TestServer.authorize(mServer);
		mAccount = mServer.getAccount("android_test");
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void aFreeTitleOrdersTheChosenDateAtOnceRecordsItAndReturnsTheResult() throws Exception {
		// prco is ordered at once on OK with no dialog; the test expects no credit or purchase
		// step for it.
		NewOrder order = open("prco", TODAY);
		LocalDate day = TODAY.minusDays(1);
		// Yesterday can fall in the previous month, and cell only searches the month on screen, so
		// the calendar is paged back first.
		if (day.getMonthValue() != TODAY.getMonthValue()) {
			order.findViewById(R.id.order_but_prev).performClick();
		}
		cell(order, day).performClick();
		order.findViewById(R.id.order_btn_ok).performClick();
		// The order completes asynchronously and the screen then finishes itself.
		TestServer.waitFor(() -> order.isFinishing());

		assertEquals(NewOrder.RESULT_OK, shadowOf(order).getResultCode());
		Intent result = shadowOf(order).getResultIntent();
		assertEquals("prco", result.getStringExtra(NewOrder.RESULT_CID));
		// The selected date is returned as a Date at local midnight, the form date() builds.
		assertEquals(date(day), result.getSerializableExtra(NewOrder.RESULT_SELECTED_DATE));
		assertEquals(Arrays.asList("prco " + day), library());
		// The recent-items row has a null parent issue because a main issue was ordered, not a
		// supplement.
		assertEquals(Arrays.asList("prco" + day.format(DateTimeFormatter.BASIC_ISO_DATE) + " null"), recentItems());
	}

	@Test
	public void aTrialWithoutCreditsGetsTheEndOfTrialDialogAndNothingIsOrdered() throws Exception {
		// The default test account has no credits here, so OK leads straight to the end-of-trial
		// dialog.
		NewOrder order = open("nled", TODAY);
		order.findViewById(R.id.order_btn_ok).performClick();
		AlertDialog dialog = dialog(order.getString(R.string.dlg_trial_ends));
		assertEquals(order.getString(R.string.menu_authorize), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The registration screen is started from a posted task, so the looper is idled before the
		// started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GApp.sInstance.getPageController().getRegistrationIntent().getComponent(),
				shadowOf(order).getNextStartedActivity().getComponent());
		// The screen stays open and nothing reaches the server's library.
		assertFalse(order.isFinishing());
		assertTrue(library().isEmpty());
	}

	@Test
	public void aGrantedCreditLetsTheTrialConfirmAndOrderOnce() throws Exception {
		mAccount.credits = 1;
		NewOrder order = open("nled", TODAY);
		order.findViewById(R.id.order_btn_ok).performClick();
		// The credit dialog lists the plan and the remaining credits, separated by two tabs and a
		// blank line; the message must match exactly.
		dialog(order.getString(R.string.subscription_plan) + "\t\t" + order.getString(R.string.trial_subscription) + "\n\n"
				+ order.getString(R.string.remaining_credits) + "\t\t1").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestServer.waitFor(() -> order.isFinishing());
		// The order used the single credit: 1 becomes 0.
		assertEquals(0, mAccount.credits);
		assertEquals(Arrays.asList("nled " + TODAY), library());

		NewOrder second = open("nled", TODAY.minusDays(1));
		second.findViewById(R.id.order_btn_ok).performClick();
		// With no credit left, the next order of another issue gets the end-of-trial dialog
		// instead.
		dialog(order.getString(R.string.dlg_trial_ends));
		assertEquals(1, library().size());
	}

	@Test
	public void backOnTheCreditOrEndOfTrialDialogLetsTheNextOrderAskAgain() throws Exception {
		mAccount.credits = 1;
		NewOrder order = open("nled", TODAY);
		String credit = order.getString(R.string.subscription_plan) + "\t\t" + order.getString(R.string.trial_subscription) + "\n\n"
				+ order.getString(R.string.remaining_credits) + "\t\t1";
		order.findViewById(R.id.order_btn_ok).performClick();
		// Back dismisses the dialog without ordering; the next OK must show the same dialog again.
		dialog(credit).onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		order.findViewById(R.id.order_btn_ok).performClick();
		dialog(credit);

		// a helper that took the end-of-trial dialog takes the next order too
		mAccount.credits = 0;
		// A separate helper on the same screen is driven directly, without the OK button.
		OrderHelper helper = GApp.sInstance.getAccountController().createOrderHelper();
		helper.setActivity(order);
		helper.setIssue("nled" + TODAY.format(DateTimeFormatter.BASIC_ISO_DATE));
		helper.confirmOrder();
		dialog(order.getString(R.string.dlg_trial_ends)).onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// After Back on the end-of-trial dialog, a second confirmOrder on the same helper shows it
		// again instead of doing nothing.
		helper.confirmOrder();
		dialog(order.getString(R.string.dlg_trial_ends));
		assertTrue(library().isEmpty());
	}

	@Test
	public void anOrderScreenClosedWhileTheAccountIsAskedGetsNoDialog() throws Exception {
		NewOrder order = open("nled", TODAY);
		order.findViewById(R.id.order_btn_ok).performClick();
		// The progress dialog shown while the account is queried.
		Dialog progress = ShadowDialog.getLatestDialog();
		order.finish();
		TestServer.waitFor(() -> !progress.isShowing());
		// The latest dialog is still that progress dialog, so no alert appeared after the screen
		// finished.
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	@Test
	public void anExplicitAccountWithoutSubscriptionGetsTheInactiveSubscriptionDialog() throws Exception {
		authorizeUser();
		NewOrder order = open("nled", TODAY);
		order.findViewById(R.id.order_btn_ok).performClick();
		// An explicit account with no active subscription is refused; the confirm button leaves
		// the screen open.
		dialog(order.getString(R.string.dlg_inactive_subscription)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(order.isFinishing());
		assertTrue(library().isEmpty());
	}

	@Test
	public void aBackIssueAsksToConfirmThePurchaseAndARefusedPurchaseShowsTheServersMessage() throws Exception {
		authorizeUser();
		// With the subscription active, an issue ten days old is a back issue that has to be
		// bought.
		mAccount.subscriptionStatus = 1;
		LocalDate backIssue = TODAY.minusDays(10);
		NewOrder order = open("nled", backIssue);
		order.findViewById(R.id.order_btn_ok).performClick();
		dialog("This issue costs $1.99. Buy it?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The refusal text comes from the server and is shown as it is.
		dialog("Your balance of $0.00 does not cover the price of this issue ($1.99).");
		assertTrue(library().isEmpty());

		// After the purchase the balance is 500 minus the 199 shown as $1.99, leaving 301.
		mAccount.balance = 500;
		order.findViewById(R.id.order_btn_ok).performClick();
		dialog("This issue costs $1.99. Buy it?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestServer.waitFor(() -> order.isFinishing());
		assertEquals(Arrays.asList("nled " + backIssue), library());
		assertEquals(301, mAccount.balance);
	}

	@Test
	public void favouritesAndSubscriptionsRoundTripThroughTheServer() throws Exception {
		NewOrder order = open("nled", TODAY);
		CheckBox star = (CheckBox) order.findViewById(R.id.star);
		star.performClick();
		// The star change goes to the server, then the app's catalog entry is updated; both sides
		// are checked.
		TestServer.waitFor(() -> Newspaper.getNewspaper(Service.getActive().getId(), "nled").isFavorite());
		assertTrue(mAccount.favorites.contains("nled"));
		star.performClick();
		TestServer.waitFor(() -> !mAccount.favorites.contains("nled"));
		TestServer.waitFor(() -> !Newspaper.getNewspaper(Service.getActive().getId(), "nled").isFavorite());

		order.findViewById(R.id.order_cb_subscribe).performClick();
		TestServer.waitFor(() -> mAccount.subscriptions.contains("nled"));
		// The supplements box is shown only once the title is subscribed.
		assertEquals(View.VISIBLE, order.findViewById(R.id.order_cb_include_supplements).getVisibility());
		order.findViewById(R.id.order_cb_include_supplements).performClick();
		// Including supplements raises the account's subscriptions to three entries.
		TestServer.waitFor(() -> mAccount.subscriptions.size() == 3);

		// The Subscriptions screen binds the download service, so the bind is answered with an
		// in-process service.
		shadowOf(GApp.sInstance).setComponentNameAndServiceForBindService(new ComponentName(GApp.sInstance, DownloadService.class),
				Robolectric.buildService(DownloadService.class).create().get().onBind(null));
		Subscriptions screen = Robolectric.buildActivity(Subscriptions.class, GApp.sInstance.getPageController().getSubscriptions()).setup().get();
		ListView list = screen.getListView();
		// Four rows: the auto-delivery CheckBox at position 0 plus the three subscriptions.
		TestServer.waitFor(() -> list.getAdapter().getCount() == 4);
		((CheckBox) list.getAdapter().getView(0, null, list)).performClick();
		// The click on position 0 leaves auto-delivery off.
		assertFalse(GApp.sInstance.getUserSettings().isAutoDelivery());
		// rows() starts at position 1, so adding 1 to the index gives the adapter position, used
		// here as both position and id.
		int row = 1 + rows(list).indexOf("Northern Ledger");
		list.performItemClick(null, row, row);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestServer.waitFor(() -> mAccount.subscriptions.isEmpty());
		// Once the last subscription is gone the list shows one no-items row after the CheckBox.
		TestServer.waitFor(() -> rows(list).equals(Arrays.asList(screen.getString(R.string.current_subscriptions_noitems))));

		// The listener hears of a failure too, so the progress dialog goes away.
		mServer.stop();
		order.findViewById(R.id.order_cb_subscribe).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		TestServer.waitFor(() -> !progress.isShowing());
	}

	@Test
	public void theHistoryKeepsTheNewestOrdersWithTheirSupplements() {
		for (int day = 1; day <= 12; day++) {
			String issueId = String.format("nled202401%02d", day);
			recentItem(issueId, null, day);
			// Each day adds a main issue and a supplement whose parent is that issue, both with
			// the same order time.
			recentItem("nlwr" + issueId.substring(4), issueId, day);
		}
		// With 24 rows and a limit of 10 orders, the two oldest days' main issues and their
		// supplements go, leaving 20 rows.
		RecentItemsDbAdapter.trimHistory(10);
		List<String> rows = recentItems();
		assertEquals(20, rows.size());
		assertFalse(rows.contains("nled20240102 null"));
		assertFalse(rows.contains("nlwr20240102 nled20240102"));
		assertTrue(rows.contains("nlwr20240103 nled20240103"));
	}

	private static void recentItem(String issueId, String parent, int minute) {
		RecentItem item = new RecentItem();
		item.setIssueId(issueId);
		item.setCID(issueId.substring(0, 4));
		item.setParentIssueId(parent);
		// The order time is the given number of minutes after the epoch, so a higher day number
		// sorts newer.
		item.setOrderDate(new Date(minute * 60000L));
		RecentItemsDbAdapter.insert(item);
	}

	/** A user's account on the server with its service, made active. */
	private void authorizeUser() {
		// The new account replaces mAccount, so library() and the account fields set later refer
		// to it.
		mAccount = mServer.addAccount("reader@news-portal.example", true);
		// The service carries the server's URL and the account's name and activation number with
		// the explicit activation type; setActive makes orders and catalogs use it.
		Service.create("News Portal", "client", mServer.url(), null, mAccount.userName, mAccount.activationNumber,
				ActivationTypes.Explicit, mAccount.activationNumber).setActive();
	}

	/** The order screen of the issue once its data has come, with the active service's catalog loaded. */
	private static NewOrder open(String cid, LocalDate date) throws Exception {
		final CatalogBase catalog = Catalog.getCatalog(Service.getActive());
		// The catalog of the active service must finish updating before the screen opens.
		TestServer.waitFor(() -> !catalog.isUpdating());
		Intent intent = GApp.sInstance.getPageController().getNewOrder()
				.putExtra("new_order_issue", cid + date.format(DateTimeFormatter.BASIC_ISO_DATE));
		final NewOrder order = Robolectric.buildActivity(NewOrder.class, intent).setup().get();
		// A non-empty title shows the issue's data has arrived.
		TestServer.waitFor(() -> ((TextView) order.findViewById(R.id.order_title)).getText().length() > 0);
		return order;
	}

	/** The calendar's cell of that day, which must be enabled. */
	private static View cell(NewOrder order, LocalDate day) {
		// The switcher's current view is the month on screen; its row 0 is not searched.
		ViewGroup table = (ViewGroup) ((ViewSwitcher) order.findViewById(R.id.order_calendar_switcher)).getCurrentView();
		for (int i = 1; i < table.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) table.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				View cell = row.getChildAt(j);
				// A cell's tag is the Date at local midnight of its day; disabled cells are
				// skipped even when the tag matches.
				if (date(day).equals(cell.getTag()) && cell.isEnabled()) {
					return cell;
				}
			}
		}
		throw new AssertionError("no enabled cell for " + day);
	}

	/** Waits for the alert with that message. */
	private static AlertDialog dialog(String message) throws Exception {
		// Dialogs appear after server replies, so this polls; String.valueOf turns a missing
		// message into "null" so equals never gets null.
		TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static Date date(LocalDate day) {
		return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	private List<String> library() {
		List<String> issues = new ArrayList<String>();
		for (Library.Issue issue : mServer.library.issues(mAccount)) {
			// The server keeps dates as yyyyMMdd; LocalDate.toString gives yyyy-MM-dd, the form
			// the tests build from their LocalDate values.
			issues.add(issue.cid + " " + LocalDate.parse(issue.date, DateTimeFormatter.BASIC_ISO_DATE));
		}
		return issues;
	}

	private static List<String> recentItems() {
		List<String> rows = new ArrayList<String>();
		SQLiteDatabase db = DataStorageHelper.getDatabase();
		Cursor cursor = db.rawQuery("SELECT issue_id, parent_issue_id FROM recent_items", null);
		while (cursor.moveToNext()) {
			rows.add(cursor.getString(0) + " " + cursor.getString(1));
		}
		cursor.close();
		// The cursor and the database are closed each call, so the next use opens them fresh.
		DataStorageHelper.closeDatabase();
		return rows;
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		// Position 0 is the auto-delivery CheckBox, so the titles start at 1.
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		}
		return rows;
	}
}
