/*
 * Drives the Settings preference screen and the WebViewer and InternalStorage activities under
 * Robolectric, and checks what they store in the shared UserSettings. Each test starts from
 * AppState.reset() with external storage reported as removed. Activities are built from the
 * intents the page controller hands out, and work they post is run by idling the main looper
 * before anything is read. Preferences are found by their shown title in the screen's root adapter
 * and tapped through the list view, so pref fails the test if a title string changes.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListAdapter;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.UserSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private UserSettings mSettings;

	@Before
	public void setUp() throws Exception {
		AppState.reset();
		mSettings = GApp.sInstance.getUserSettings();
		// No writable memory card, so Settings offers the internal storage switch.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
	}

	@After
	public void tearDown() {
		// The first test selects the local debug server, so the server the app uses is restored
		// after every test.
		HttpRequestHelper.restoreProductiveServer();
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, such as those posted by clicks and activity
		// setup, so their effects can be asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Settings openSettings() {
		// setup() creates, starts and resumes the activity; the idle after it lets posted work
		// finish before preferences are read.
		Settings settings = Robolectric.buildActivity(Settings.class,
				((PageController) GApp.sInstance.getPageController()).getSettings()).setup().get();
		idle();
		return settings;
	}

	/** The preference with this title, tapped in the list when click is true. */
	private static Preference pref(Settings settings, CharSequence title, boolean click) {
		ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Preference pref = (Preference) adapter.getItem(i);
			// Titles are compared as strings, so a styled CharSequence still matches its plain
			// text.
			if (title.toString().equals(String.valueOf(pref.getTitle()))) {
				if (click) {
					// A click by list position runs the preference's own click handling, such as
					// toggling a CheckBoxPreference or opening a list dialog.
					settings.getListView().performItemClick(null, i, i);
					idle();
				}
				return pref;
			}
		}
		// fail throws, so the return below is never reached.
		fail("no preference " + title);
		return null;
	}

	private static Preference pref(Settings settings, int titleId, boolean click) {
		return pref(settings, settings.getString(titleId), click);
	}

	private static boolean checked(Settings settings, CharSequence title) {
		// The cast throws ClassCastException if the titled preference is not a checkbox.
		return ((CheckBoxPreference) pref(settings, title, false)).isChecked();
	}

	@Test
	public void everyPreferenceIsStoredAndShownAgainOnReopening() {
		// The flag is set before initValues and before the screen opens; the steps below need
		// entries titled "Enable debug mode" and "Service name", and pref fails otherwise.
		GApp.sInstance.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		GApp.sInstance.getAppConfiguration().initValues();
		// It starts true, so the tap below must turn it off.
		assertTrue(mSettings.isNewArticleView());

		Settings settings = openSettings();
		// Each tap toggles a checkbox; the assertions below fix the resulting stored values.
		pref(settings, R.string.smart_zoom, true);
		pref(settings, R.string.new_article_view, true);
		pref(settings, R.string.full_sreen_setting, true);
		pref(settings, R.string.pref_dataaccess, true);
		pref(settings, R.string.pref_storage, true);
		pref(settings, "Enable debug mode", true);
		pref(settings, "Service name", true);
		// Item 1 of the service-name dialog must store HttpRequestHelper.LOCAL_SERVER, as checked
		// below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		Preference cleanup = pref(settings, R.string.pref_cleanup, false);
		assertEquals("Never", cleanup.getSummary());
		pref(settings, R.string.pref_cleanup, true);
		// Item 3 of the cleanup dialog stores 14 days: getAutoCleanUp returns 14 and the summary
		// reads "After 14 days".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		idle();
		assertEquals("After 14 days", cleanup.getSummary());

		assertFalse(mSettings.isSmartZoomEnabled());
		assertFalse(mSettings.isNewArticleView());
		// The full screen preference is stored as isSingleTapToggleZoom, pref_dataaccess as
		// isWifiOnly and pref_storage as isInternalStorageAvailable.
		assertTrue(mSettings.isSingleTapToggleZoom());
		assertTrue(mSettings.isWifiOnly());
		assertTrue(mSettings.isInternalStorageAvailable());
		assertTrue(mSettings.isDebugMode());
		assertEquals(HttpRequestHelper.LOCAL_SERVER, mSettings.getDebugServerName());
		assertEquals(14, mSettings.getAutoCleanUp());

		// A second Settings instance must show the stored values, not defaults.
		settings = openSettings();
		assertFalse(checked(settings, settings.getString(R.string.smart_zoom)));
		assertFalse(checked(settings, settings.getString(R.string.new_article_view)));
		assertTrue(checked(settings, settings.getString(R.string.full_sreen_setting)));
		assertTrue(checked(settings, settings.getString(R.string.pref_dataaccess)));
		assertTrue(checked(settings, settings.getString(R.string.pref_storage)));
		assertTrue(checked(settings, "Enable debug mode"));
		assertEquals(HttpRequestHelper.LOCAL_SERVER, pref(settings, "Service name", false).getSummary());
		assertEquals("After 14 days", pref(settings, R.string.pref_cleanup, false).getSummary());
	}

	@Test
	public void tipsResetMakesATipShowAgain() {
		// The key is set to true before the screen opens; after the reset is confirmed, isShowTips
		// must still return true for it.
		mSettings.setShowTips("paperview_tips_invisibility", true);
		Settings settings = openSettings();
		pref(settings, R.string.pref_tips, true);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(mSettings.isShowTips("paperview_tips_invisibility"));
	}

	@Test
	public void feedbackWithoutMailClientOrServiceShowsItsMessage() {
		// With checkActivities on, Robolectric's startActivity throws ActivityNotFoundException
		// for an intent nothing resolves, so no mail client is found and the toast is expected.
		shadowOf(GApp.sInstance).checkActivities(true);
		Settings settings = openSettings();
		pref(settings, R.string.pref_feedback, true);
		assertEquals(settings.getString(R.string.dlg_no_email_client), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eulaOpensWebViewerWithTheRawPageAndItsTitle() {
		Settings settings = openSettings();
		pref(settings, R.string.pref_eula, true);
		// getNextStartedActivity also removes the intent from the shadow's list.
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(WebViewer.class.getName(), intent.getComponent().getClassName());

		WebViewer viewer = Robolectric.buildActivity(WebViewer.class, intent).setup().get();
		// Opened this way the viewer hides its toolbar, unlike a URL opened through getWebViewer
		// in the next test.
		assertEquals(View.GONE, viewer.findViewById(R.id.toolbar).getVisibility());
		WebView webView = viewer.findViewById(R.id.web_view);
		// The licence text is loaded with loadDataWithBaseURL against the asset folder, not by
		// URL.
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset/", page.baseUrl);
		assertTrue(page.data.contains("This app is licensed to you"));
		// Robolectric's WebView does not run client callbacks itself, so onPageFinished is called
		// by hand and the title is checked only after it.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, page.baseUrl);
		assertEquals("News Reader end-user license agreement", viewer.getTitle().toString());
	}

	@Test
	public void webViewerLoadsTheUrlAndItsToolbarNavigatesAndCloses() {
		String url = "http://news.example/story.html";
		WebViewer viewer = Robolectric.buildActivity(WebViewer.class,
				GApp.sInstance.getPageController().getWebViewer(url)).setup().get();
		WebView webView = viewer.findViewById(R.id.web_view);
		assertEquals(url, shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.toolbar).getVisibility());

		// Two history entries give the prev and next buttons somewhere to go; each button must
		// reach the WebView exactly once.
		shadowOf(webView).pushEntryToHistory(url);
		shadowOf(webView).pushEntryToHistory("http://news.example/next.html");
		viewer.findViewById(R.id.textview_tbbtn_prev).performClick();
		viewer.findViewById(R.id.textview_tbbtn_next).performClick();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertEquals(1, shadowOf(webView).getGoForwardInvocations());
		viewer.findViewById(R.id.textview_tbbtn_page).performClick();
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void internalStorageSwitchIsSavedAtOnceAndUsedForData() {
		// With no memory card and the switch off, there is no data directory yet.
		assertNull(DataStorageHelper.getDataDir(false));
		InternalStorage screen = Robolectric.buildActivity(InternalStorage.class).setup().get();
		idle();
		// The screen's first list row is the switch, a plain CheckBox.
		CheckBox box = (CheckBox) screen.getListView().getChildAt(0);
		assertEquals(screen.getString(R.string.pref_storage_caption), box.getText().toString());
		assertFalse(box.isChecked());

		// One click stores the switch with no confirm step, and getDataDir then returns the app's
		// internal files directory.
		box.performClick();
		assertTrue(mSettings.isInternalStorageAvailable());
		assertEquals(GApp.sInstance.getFilesDir(), DataStorageHelper.getDataDir(false));
	}
}
