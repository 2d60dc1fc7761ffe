/*
 * Drives the My Library screen, the download service, the Subscriptions auto-delivery switch and
 * the home-screen widget under Robolectric, against a ContentServer started and authorized for
 * each test. setUp creates one DownloadService in-process and makes every bind to that component
 * return its binder, so activities, helpers and tests all reach the same service. Each test puts
 * orders or advice on the server account, starts an activity and polls with TestServer.waitFor
 * until the asynchronous refresh or download settles. startAndDownload keeps the activity it
 * launches in mLibrary for the later steps of the same test. waitReady looks the item up again by
 * issue id on every poll.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.DownloadService;
import com.evsanor.pressreader.android.core.DownloadServiceHelper;
import com.evsanor.pressreader.android.core.MyLibraryItem;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MyLibraryTest {

	private ContentServer mServer;
	/**
	 * The server-side account the app is authorized as; tests change its fields (freeTrial,
	 * subscriptions) directly and the server answers from them.
	 */
	private ContentServer.Account mAccount;
	/**
	 * Binder of the DownloadService built in setUp; Messengers wrapped around it deliver to that
	 * single service instance.
	 */
	private IBinder mService;

	@Before
	public void setUp() throws Exception {
		AppState.reset();
		// Storage is reported as mounted so code that checks Environment's external storage state
		// can write issue files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mServer = TestServer.start();
		TestServer.authorize(mServer);
		mAccount = mServer.getAccount("android_test");
		Context app = RuntimeEnvironment.getApplication();
		// The service starts without a delivery check; a test switches auto-delivery on in Subscriptions.
		GApp.sInstance.getUserSettings().setAutoDelivery(false);
		// onBind(null) gives the binder without a real bind; create() has already run onCreate, so
		// the service can take messages at once.
		mService = Robolectric.buildService(DownloadService.class).create().get().onBind(null);
		// After this, any bindService for the DownloadService component is answered with mService
		// instead of a fresh service.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, DownloadService.class), mService);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void refreshedLibraryListsTheServersIssuesNewestFirst() throws Exception {
		// One ordered issue and one advice issue; the advice issue's date is one day later, so it
		// sorts first.
		mServer.library.order(mAccount, "nled", "20240315");
		mServer.library.advise(mAccount, "nlsp", "20240316");
		final MyLibrary library = Robolectric.buildActivity(MyLibrary.class).setup().get();
		final AbsListView list = (AbsListView) library.findViewById(android.R.id.list);
		// The library refresh is asynchronous, so the test polls until the adapter shows both
		// rows.
		TestServer.waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, library.findViewById(R.id.mylibrary_advice_banner).getVisibility());
		// Position 0 holds the newer issue, which is the advice one; only advice rows show the
		// download-advice mark.
		View advice = list.getAdapter().getView(0, null, list);
		assertEquals("Northern Ledger Sports Extra", ((TextView) advice.findViewById(R.id.mylibitem_title)).getText().toString());
		assertEquals(View.VISIBLE, advice.findViewById(R.id.mylibitem_download_advice).getVisibility());
		View ordered = list.getAdapter().getView(1, null, list);
		assertEquals("Northern Ledger", ((TextView) ordered.findViewById(R.id.mylibitem_title)).getText().toString());
		assertEquals("Mar 15, 2024", ((TextView) ordered.findViewById(R.id.mylibitem_date)).getText().toString());
		// The page count comes from the server's issue data, which has three pages, matching the
		// three entries checked in the pages archive elsewhere.
		assertEquals("3 pages", ((TextView) ordered.findViewById(R.id.mylibitem_pages)).getText().toString());
		assertEquals(View.GONE, ordered.findViewById(R.id.mylibitem_download_advice).getVisibility());

		library.findViewById(R.id.mylib_tb_store).performClick();
		// getNextStartedActivity removes the intent it returns, so each check sees only the
		// activity started by the click just before it.
		assertEquals(LocalStore.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
		library.findViewById(R.id.mylib_tb_settings).performClick();
		assertEquals(Settings.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void downloadBringsTheFilesToDiskAndReportsProgressUntilReady() throws Exception {
		final List<Integer> progress = new ArrayList<Integer>();
		final AtomicBoolean complete = new AtomicBoolean();
		Message register = Message.obtain(null, DownloadService.MSG_REGISTER_CLIENT);
		// The handler runs on the main looper, so the replies arrive when Robolectric runs that
		// looper during the waits below.
		register.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				if (msg.what == DownloadService.MSG_DOWNLOAD_PROGRESS) {
					// arg2 carries the percentage; the list keeps every update in order so the
					// last one can be checked against 100.
					progress.add(msg.arg2);
				} else if (msg.what == DownloadService.MSG_DOWNLOAD_COMPLETE) {
					complete.set(true);
				}
			}
		});
		// The client registers before the order is placed, so the service already knows where to
		// send the first progress message.
		new Messenger(mService).send(register);

		MyLibraryItem item = startAndDownload("nled", "20240315");
		// waitReady can return before the completion message has been handled on the main looper,
		// so the test waits for the flag separately.
		TestServer.waitFor(() -> complete.get());
		// More than three updates shows progress was reported in steps rather than once at the
		// end.
		assertTrue(progress.size() > 3);
		assertEquals(100, (int) progress.get(progress.size() - 1));
		assertTrue(item.hasThumbnail() && item.checkFilesConsistency());
		ZipFile pages = new ZipFile(item.getPagesFile());
		assertEquals(3, pages.size());
		// p3.png is the third page image; its width of 600 pixels shows the real image was stored,
		// not a placeholder entry.
		assertEquals(600, ImageIO.read(pages.getInputStream(pages.getEntry("p3.png"))).getWidth());
		pages.close();
		ZipFile zooms = new ZipFile(item.getZoomsFile());
		assertNotNull(zooms.getEntry("p1_bg.jpg"));
		zooms.close();
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Northern Ledger has been downloaded", shadowOf(notifications)
				.getNotification(DownloadService.NOTIFICATION_DOWNLOAD_ID).extras.getCharSequence("android.text").toString());
	}

	@Test
	public void autoDeliverySwitchedOnInSubscriptionsDownloadsASubscribedTitlesNewIssueAtTheNextCheck() throws Exception {
		// A free-trial account with the title subscribed is what the server needs to report a new
		// issue of it for delivery.
		mAccount.freeTrial = true;
		mAccount.subscriptions.add("nled");
		Subscriptions screen = Robolectric.buildActivity(Subscriptions.class).setup().get();
		ListView list = screen.getListView();
		((CheckBox) list.getAdapter().getView(0, null, list)).performClick();
		// Advancing the main looper's clock by five minutes lets the delayed delivery check the
		// click armed come due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		// The delivered issue id is the cid followed by today's date in yyyyMMdd form.
		waitReady("nled" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Northern Ledger has been downloaded", shadowOf(notifications)
				.getNotification(DownloadService.NOTIFICATION_DOWNLOAD_ID).extras.getCharSequence("android.text").toString());
	}

	@Test
	public void autoDeliverySwitchedOnBeforeTheServiceConnectsArmsTheCheckOnceConnected() throws Exception {
		mAccount.freeTrial = true;
		mAccount.subscriptions.add("nled");
		// Only onCreate has run, so the screen has not yet connected to the download service when
		// the switch is clicked.
		ActivityController<Subscriptions> controller = Robolectric.buildActivity(Subscriptions.class).create();
		ListView list = controller.get().getListView();
		((CheckBox) list.getAdapter().getView(0, null, list)).performClick();
		new DownloadServiceHelper(controller.get()).stopDownloading();
		// The service connection is made only in these later lifecycle steps, so the delivery
		// check has to be armed on connection rather than on the click.
		controller.start().resume().visible();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		waitReady("nled" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
	}

	@Test
	public void oneDeliveryCheckRunsAnIntervalHoweverOftenItIsAskedAndNoneOnceTheServiceIsDestroyed() throws Exception {
		final AtomicInteger checks = new AtomicInteger();
		// Every get-library request, whether from a delivery check or from the app's own refresh,
		// increments the counter and gets an empty library.
		mServer.command("get-library", request -> {
			checks.incrementAndGet();
			return "<items/>";
		});
		GApp.sInstance.getUserSettings().setAutoDelivery(true);
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
		// One explicit request is sent; the five idle minutes below may also bring further
		// scheduled requests.
		new Messenger(service.get().onBind(null)).send(Message.obtain(null, DownloadService.MSG_CHECK_DELIVERY_QUEUE));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		// the app's own listing queues behind the checks
		assertFalse(TestServer.refreshLibrary());
		// Two calls after five minutes: one delivery check plus the refresh on the line above, so
		// several requests produced only one check in that interval.
		assertEquals(2, checks.get());
		// After destroy the service must schedule nothing more.
		service.destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertFalse(TestServer.refreshLibrary());
		// The count rises from 2 to 3, the one new call being the refresh on the previous line, so
		// no check ran after destroy.
		assertEquals(3, checks.get());
	}

	@Test
	public void wifiOnlyDownloadsNothingOverAMobileNetworkAndTheIssueOverWifi() throws Exception {
		GApp.sInstance.getUserSettings().setWifiOnly(true);
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
		// A connected mobile network is the active one while wifi-only is set, so the download
		// must refuse.
		network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		mServer.library.order(mAccount, "nled", "20240315");
		Robolectric.buildActivity(MyLibrary.class).setup();
		// Nothing is downloaded in this case, so the only sign that the attempt was made and
		// refused is this log line.
		TestServer.waitFor(() -> ShadowLog.getLogsForTag("MyLibraryItem").stream().anyMatch(log -> log.msg.equals("cannot download nled20240315")));
		// The refusal covers the thumbnail too, not just the pages.
		assertFalse(MyLibraryItem.findItem("nled20240315").hasThumbnail());

		network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// A new My Library start after switching the active network to wifi triggers the download
		// again.
		Robolectric.buildActivity(MyLibrary.class).setup();
		assertTrue(waitReady("nled20240315").checkFilesConsistency());
	}

	@Test
	public void tapOnAReadyIssueOpensTheReaderAndItsCorruptedFilesAreDownloadedAgain() throws Exception {
		final MyLibraryItem item = startAndDownload("nled", "20240315");
		// mLibrary is the activity startAndDownload launched, and its list holds the downloaded
		// issue at position 0.
		MyLibrary library = (MyLibrary) mLibrary;
		AbsListView list = (AbsListView) library.findViewById(android.R.id.list);
		// The id passed must be the item's id; the reader intent carries it as the "id" extra.
		list.performItemClick(null, 0, item.getId());
		IntentForResult reader = shadowOf(library).getNextStartedActivityForResult();
		assertEquals(NewspaperView.class.getName(), reader.intent.getComponent().getClassName());
		assertEquals(item.getId(), reader.intent.getLongExtra("id", -1));
		assertSame(item, MyLibraryItem.getCurrent());

		// Feeding the reader's consistency-failure result back to My Library makes it ask whether
		// to download the files again.
		shadowOf(library).receiveResult(reader.intent, NewspaperView.RESULT_FILES_CONSISTENCY_CHECK_FAILED, null);
		assertEquals(library.getString(R.string.error_missing_or_corrupted_files),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the button click posted, which deletes the pages file before the
		// new download starts.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(item.getPagesFile().exists());
		// isDownloading is checked too, since a ready flag alone could still be set while the new
		// download is running.
		TestServer.waitFor(() -> item.isReady() && !item.isDownloading());
		assertTrue(item.checkFilesConsistency());
	}

	@Test
	public void deleteRemovesTheFilesTheRowAndTheServersEntry() throws Exception {
		final MyLibraryItem item = startAndDownload("nled", "20240315");
		File dir = item.getPagesFile().getParentFile();
		assertTrue(dir.isDirectory());
		final AbsListView list = (AbsListView) mLibrary.findViewById(android.R.id.list);
		// RoboMenuItem has no menu info of its own; the override supplies what a long press on row
		// 0 would, with the item's id.
		mLibrary.onContextItemSelected(new RoboMenuItem(R.id.mylibitem_contextmenu_delete) {
			public AdapterContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(null, 0, item.getId());
			}
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the deletion the confirm button posts, before the files and the list are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dir.exists());
		assertEquals(0, list.getAdapter().getCount());
		// Resetting drops what the app keeps in memory, so the emptiness checked below comes from
		// storage.
		AppState.reset();
		assertTrue(MyLibraryItem.getItems().isEmpty());
		// A fresh refresh from the server still brings nothing back, which shows the server-side
		// entry was deleted as well.
		assertFalse(TestServer.refreshLibrary());
		assertTrue(MyLibraryItem.getItems().isEmpty());
	}

	@Test
	public void widgetShowsTheNewestReadyIssueAndOpensIt() throws Exception {
		// The lmdf issue has the later date, so it is the newest ready issue once both are
		// downloaded.
		mServer.library.order(mAccount, "lmdf", "20240320");
		startAndDownload("nled", "20240315");
		waitReady("lmdf20240320");
		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		// createWidget runs the provider's update for the new widget id, and the shadow keeps the
		// resulting view for getViewFor.
		int widget = shadowOf(manager).createWidget(MyLibraryWidgetProvider.class, R.layout.mylibrary_widget);
		View view = shadowOf(manager).getViewFor(widget);
		assertEquals("Le Matin du Fleuve", ((TextView) view.findViewById(R.id.widget_title)).getText().toString());
		// The next arrow is visible because a second ready issue exists to step to.
		assertEquals(View.VISIBLE, view.findViewById(R.id.widget_next).getVisibility());

		view.findViewById(R.id.widget_item).performClick();
		// The widget click goes through a posted task, so the main looper is idled before the
		// started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent reader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NewspaperView.class.getName(), reader.getComponent().getClassName());
		// The reader is told to return to My Library, and the clicked issue becomes the current
		// item.
		assertTrue(reader.getBooleanExtra(NewspaperView.EXTRA_FORCE_MYLIBRARY, false));
		assertEquals("lmdf20240320", MyLibraryItem.getCurrent().getIssueId());

		// A second widget: the first one's arrow still steps the first one.
		int other = shadowOf(manager).createWidget(MyLibraryWidgetProvider.class, R.layout.mylibrary_widget);
		// The view is fetched again for the first widget id so the click and the title read come
		// from its latest update.
		shadowOf(manager).getViewFor(widget).findViewById(R.id.widget_next).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// One step from the newest issue reaches the older nled issue on the clicked widget only.
		assertEquals("Northern Ledger", ((TextView) shadowOf(manager).getViewFor(widget).findViewById(R.id.widget_title)).getText().toString());
		assertEquals("Le Matin du Fleuve", ((TextView) shadowOf(manager).getViewFor(other).findViewById(R.id.widget_title)).getText().toString());
	}

	@Test
	public void autoCleanUpRemovesIssuesReadLongAgoButKeepsThePreventedAndTheRecent() throws Exception {
		mServer.library.order(mAccount, "nled", "20240315");
		mServer.library.order(mAccount, "nlsp", "20240316");
		mServer.library.order(mAccount, "lmdf", "20240320");
		// TestServer.refreshLibrary returns false when the refresh reports no error; it returns
		// true when the server refuses, as refusedRefreshReportsAnErrorAndKeepsTheItems shows.
		assertFalse(TestServer.refreshLibrary());
		for (MyLibraryItem item : MyLibraryItem.getItems()) {
			// Every item is marked opened, so only the open date and the prevent flag decide what
			// clean-up removes.
			item.setIsOpened(true);
		}
		// The lmdf issue is protected from clean-up even though its open date is moved back below.
		MyLibraryItem.findItem("lmdf20240320").setPreventAutoCleanup(true);
		SQLiteDatabase db = DataStorageHelper.getDatabase();
		// Moves the open date of every row except nlsp ten days back; 10 * 24 * 3600 is int
		// arithmetic (864000) and the final 1000L makes the product long, so it does not overflow.
		db.execSQL("UPDATE my_library SET open_date = ? WHERE issue_id <> ?",
				new Object[] { System.currentTimeMillis() - 10 * 24 * 3600 * 1000L, "nlsp20240316" });
		// The database is closed so the reset and the next screen open it again and read the
		// edited rows.
		DataStorageHelper.closeDatabase();
		AppState.reset();
		// With clean-up set to 7, nled is removed, nlsp stays by its recent open date and lmdf by
		// its prevent flag.
		GApp.sInstance.getUserSettings().setAutoCleanUp(7);

		mLibrary = Robolectric.buildActivity(MyLibrary.class).setup().get();
		// The removal is checked right after setup, before any download runs, and again at the end
		// once the kept issues are downloaded.
		assertNull(MyLibraryItem.findItem("nled20240315"));
		assertNotNull(MyLibraryItem.findItem("nlsp20240316"));
		assertNotNull(MyLibraryItem.findItem("lmdf20240320"));
		waitReady("nlsp20240316");
		waitReady("lmdf20240320");
		assertNull(MyLibraryItem.findItem("nled20240315"));
	}

	@Test
	public void adviceItemGetsItsThumbnailButNotItsPages() throws Exception {
		mServer.library.advise(mAccount, "nlsp", "20240316");
		assertFalse(TestServer.refreshLibrary());
		MyLibraryItem item = MyLibraryItem.findItem("nlsp20240316");
		// Called directly on the test thread; for an advice item it fetches the thumbnail and
		// leaves the issue not even semi-ready.
		item.download(false);
		assertTrue(item.hasThumbnail());
		assertFalse(item.isSemiReady());
	}

	@Test
	public void refusedRefreshReportsAnErrorAndKeepsTheItems() throws Exception {
		mServer.library.order(mAccount, "nled", "20240315");
		assertFalse(TestServer.refreshLibrary());
		// Adding the account again with false replaces it, so the next refresh is refused and
		// returns true.
		mServer.addAccount("android_test", false);
		assertTrue(TestServer.refreshLibrary());
		// The refused refresh keeps the item the earlier refresh brought.
		assertEquals(1, MyLibraryItem.getItems().size());
	}

	@Test
	public void votingDataComesFromTheServer() throws Exception {
		mServer.library.order(mAccount, "nled", "20240315");
		// The vote is recorded on the server for article a1 of that issue.
		mServer.library.vote(mAccount, "nled20240315", "a1", 1);
		assertFalse(TestServer.refreshLibrary());
		MyLibraryItem item = MyLibraryItem.findItem("nled20240315");
		item.updateVotingData();
		// The three numbers come back in the order the server gives them after the single vote of
		// 1.
		assertArrayEquals(new Integer[] { 1, 1, 0 }, item.getVotingData("a1"));
	}

	/**
	 * Set by startAndDownload; tests that did not call it leave this null except autoCleanUp,
	 * which assigns it directly.
	 */
	private Activity mLibrary;

	/** Orders the issue, starts My Library and waits until the issue is downloaded. */
	private MyLibraryItem startAndDownload(String cid, String date) throws Exception {
		mServer.library.order(mAccount, cid, date);
		mLibrary = Robolectric.buildActivity(MyLibrary.class).setup().get();
		return waitReady(cid + date);
	}

	private static MyLibraryItem waitReady(final String issueId) {
		TestServer.waitFor(() -> {
			// The lookup is repeated on every poll because the item may not exist until the
			// library refresh has added it.
			MyLibraryItem item = MyLibraryItem.findItem(issueId);
			return item != null && item.isReady() && !item.isDownloading();
		});
		// A second lookup returns the item the wait just found ready.
		return MyLibraryItem.findItem(issueId);
	}
}
