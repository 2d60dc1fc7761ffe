/*
 * Drives the article views through Robolectric against a local content server. setUp resets the
 * caches, starts the server, signs in and downloads one issue, and each test opens a view on that
 * issue. The tests cover the native article view stepping through articles and returning a page,
 * the HTML article view and its JavaScript bridge, sharing and copying from the web view activity,
 * article voting, and the translation settings dialog. The bridge is driven by call, which invokes
 * the web view's "jwindow" interface from a worker thread. It also records in mScripts each URL
 * the app loads into the page, so tests assert on the scripts the app ran.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.MyLibraryItem;
import com.evsanor.pressreader.android.core.RadioItem;
import com.evsanor.pressreader.android.core.TranslationLanguages;
import com.evsanor.pressreader.android.pageslider.PageSliderScrollViewLayout;
import com.evsanor.pressreader.android.view.ArticleVoteControl;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.helpers.AttributesImpl;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ArticleViewTest {

	private ContentServer mServer;
	private MyLibraryItem mItem;
	private NewspaperView mReader;
	/** The scripts the app ran in the HTML page, one a line. */
	private final StringBuilder mScripts = new StringBuilder();
	/**
	 * The last loaded URL already recorded, so call appends a script only when a different one has
	 * been loaded since.
	 */
	private String mLastUrl;

	@Before
	public void setUp() throws Exception {
		AppState.reset();
		// External storage is reported as mounted before the issue is downloaded, so code that
		// checks the storage state sees it available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mServer = TestServer.start();
		TestServer.authorize(mServer);
		mItem = TestServer.download(mServer, "nled", "20240315");
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void articleViewShowsTheTappedArticleMovesOnAndReturnsItsPage() throws Exception {
		// False selects the native ArticleView activity, which the tap then starts for result; the
		// HTML test sets true and gets a pane in the reader instead.
		GApp.sInstance.getUserSettings().setNewArticleView(false);
		openReader();
		tapTitle();
		IntentForResult started = shadowOf(mReader).getNextStartedActivityForResult();
		Activity view = Robolectric.buildActivity(ArticleView.class, started.intent).setup().get();
		assertEquals("Harbour bridge opens to traffic", text(view, R.id.textview_articletitle));
		assertTrue(text(view, R.id.textview_leftcolumn).startsWith("By Ann Carter\n\nThe new harbour bridge opened"));
		assertEquals("Front A1", text(view, R.id.textview_subtitle));
		// The first article has nothing before it, so its previous button is disabled.
		assertTrue(!view.findViewById(R.id.textview_tbbtn_prev).isEnabled());

		view.findViewById(R.id.textview_tbbtn_next).performClick();
		assertEquals("Council approves the city budget", text(view, R.id.textview_articletitle));
		view.findViewById(R.id.textview_tbbtn_next).performClick();
		// The third step lands on the fourth article, the first article's continuation, whose text
		// opens with its continued-from line.
		view.findViewById(R.id.textview_tbbtn_next).performClick();
		assertEquals("Harbour bridge (continued)", text(view, R.id.textview_articletitle));
		assertTrue(text(view, R.id.textview_leftcolumn).startsWith("Continued from page A1\n\nThe old ferry"));

		// The page button finishes the view with RESULT_CANCELED and a result intent. Handing that
		// result back to the reader turns it to the continuation's page, page 3 of 3.
		view.findViewById(R.id.textview_tbbtn_page).performClick();
		assertTrue(view.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(view).getResultCode());
		shadowOf(mReader).receiveResult(started.intent, Activity.RESULT_CANCELED, shadowOf(view).getResultIntent());
		assertEquals("City 3 / 3", text(mReader, R.id.paperview_subtitle));
	}

	@Test
	public void readerWithTheHtmlSettingShowsTheArticleAndTheBridgeHandsThePageTheIssue() throws Exception {
		GApp.sInstance.getUserSettings().setNewArticleView(true);
		openReader();
		View html = mReader.getFragmentManager().findFragmentById(R.id.articleViewHTMLRoot).getView();
		View content = mReader.findViewById(R.id.newspaperview_window_content);
		// The HTML pane is part of the reader's layout from the start, but stays hidden until an
		// article is tapped.
		assertTrue(!html.isShown());
		tapTitle();
		// With the HTML setting on, the tap starts no activity; it shows the pane and hides the
		// page content.
		assertNull(shadowOf(mReader).getNextStartedActivity());
		assertTrue(html.isShown());
		assertTrue(!content.isShown());

		WebView web = (WebView) html.findViewById(R.id.article_html_webView);
		// Each call sends one bridge command and waits until the named script shows up among those
		// the app ran. init is answered with the initializer, and ready with the online state, the
		// service URL and the issue to open.
		call(web, "init", "initializer.init2({systemName:'Android'");
		call(web, "ready", "OnlineStateProvider.setState({state:'online', ticket:'");
		assertTrue(mScripts.indexOf("PRUrlsProvider.setObject({serviceUrl:'" + mServer.url() + "'})") >= 0);
		assertTrue(mScripts.indexOf("initIssue({id:'nled20240315', page:1, article:'a1', language:'en'") >= 0);
		// gettoc makes the app send the table of contents. The checks find the continuation
		// article a3 on page 3, and its block tied back to a1 from page 1.
		call(web, "gettoc", "TextViewController.dataLoadReady()");
		String articles = mScripts.substring(mScripts.indexOf("TextViewController.putTOCArticles("));
		assertTrue(articles.contains("\"Title\":\"Harbour bridge (continued)\",\"Page\":3,\"Id\":\"a3\""));
		assertTrue(articles.contains("\"StartBlockIdx\":2,\"ArticleId\":\"a1\",\"ContinuedFromPage\":1"));

		// pageview for article a4 turns the reader to a4's page, page 2, while the pane stays
		// open.
		call(web, "pageview&artid=a4", null);
		assertEquals("City 2 / 3", text(mReader, R.id.paperview_subtitle));

		html.findViewById(R.id.textview_tbbtn_page).performClick();
		// The looper runs a second of posted work before the check, so any delayed steps of
		// switching back to the page have run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertTrue(content.isShown());
		assertTrue(!html.isShown());
	}

	@Test
	public void webTextViewSharesAndCopiesOnTheUiThreadAndReturnsToThePage() throws Exception {
		// The item is made current and its layout loaded before the activity starts, giving the
		// state the reader would have left behind.
		mItem.setAsCurrent();
		mItem.loadLayout(() -> {});
		TestServer.waitFor(() -> mItem.getLayout() != null);
		Activity view = Robolectric.buildActivity(ArticleViewWeb.class,
				GApp.sInstance.getPageController().getArticleView("a4").setClass(GApp.sInstance, ArticleViewWeb.class)).setup().get();
		WebView web = (WebView) view.findViewById(R.id.article_html_webView);
		call(web, "ready", "initIssue({id:'nled20240315', page:1, article:'a4'");

		call(web, "share&artid=a1", null);
		// Sharing starts a chooser, so the send intent is read from the chooser's EXTRA_INTENT.
		Intent send = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Harbour bridge opens to traffic\nBy Ann Carter\nNorthern Ledger"));

		call(web, "copy&artid=a1", null);
		ClipboardManager clipboard = (ClipboardManager) view.getSystemService(Context.CLIPBOARD_SERVICE);
		String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
		assertTrue(copied.startsWith("Harbour bridge opens to traffic\nBy Ann Carter\nNorthern Ledger\n15 March 2024\n\n"));
		assertTrue(copied.endsWith("About twelve thousand cars are expected to cross it every day.\n"));
		// Copying is confirmed with a toast that reads the copied_to_clipboard string.
		assertEquals(view.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast());

		call(web, "pageview&artid=a4", null);
		assertTrue(view.isFinishing());
		// pageview from this activity finishes it and passes the article's page, 2, as
		// EXTRA_PAGE_NUMBER.
		assertEquals(2, shadowOf(view).getResultIntent().getIntExtra(NewspaperView.EXTRA_PAGE_NUMBER, 0));
	}

	@Test
	public void voteIsSentAndTheCountsComeBack() throws Exception {
		// Another account votes a1 down first, so the server's counts start at 0 up and 1 down,
		// matching the attributes below.
		mServer.library.vote(mServer.addAccount("other", false), "nled20240315", "a1", -1);
		AttributesImpl radio = new AttributesImpl();
		// The attributes mimic a radio article from the server: its id, its box on the page, the
		// user's own vote of 0, the like and hate counts, and the page.
		for (String[] a : new String[][] { { "article-id", "a1" }, { "article-x", "20" }, { "article-y", "110" }, { "article-width", "370" },
				{ "article-height", "360" }, { "user-vote", "0" }, { "like-it-votes", "0" }, { "hate-it-votes", "1" }, { "page-number", "1" } }) {
			radio.addAttribute("", a[0], a[0], "CDATA", a[1]);
		}
		RadioItem.RadioArticle article = new RadioItem.RadioArticle(radio);
		ArticleVoteControl control = new ArticleVoteControl(Robolectric.buildActivity(Activity.class).setup().get());
		control.setCid("nled");
		control.setDate(new SimpleDateFormat("yyyyMMdd", Locale.US).parse("20240315"));
		control.updateView(article, 0, 0, 1);
		assertEquals("1", text(control, R.id.vote_bar_down_text));

		control.findViewById(R.id.vote_up).performClick();
		// The vote travels to the server off the main thread, so the test waits for the up count
		// to become 1; the down count stays at 1.
		TestServer.waitFor(() -> text(control, R.id.vote_bar_up_text).equals("1"));
		assertEquals("1", text(control, R.id.vote_bar_down_text));

		// a vote still on its way when the control shows another article counts for its own article
		radio.setValue(0, "a2");
		// Attribute 0 is article-id, so this second article is a2 and keeps every other value of
		// a1.
		RadioItem.RadioArticle other = new RadioItem.RadioArticle(radio);
		control.findViewById(R.id.vote_down).performClick();
		// The down vote is cast for a1, and the control switches to a2 before the answer returns.
		// The vote must still land on a1 and leave a2 unvoted, and the vote bar ends invisible.
		control.updateView(other, 0, 0, 0);
		TestServer.waitFor(() -> article.getVoteUser() == -1);
		assertEquals(0, other.getVoteUser());
		assertEquals(View.INVISIBLE, control.findViewById(R.id.vote_bar_layout).getVisibility());
	}

	@Test
	public void translationDialogStoresTheChosenLanguage() throws Exception {
		Settings settings = Robolectric.buildActivity(Settings.class, new Intent(GApp.sInstance, Settings.class)).setup().get();
		ListAdapter prefs = settings.getPreferenceScreen().getRootAdapter();
		String title = settings.getString(R.string.btn_text_smart) + " " + settings.getString(R.string.autotranslate);
		int position = 0;
		// Finds the list position of the smart translation preference by its two-part title
		// instead of assuming an index.
		while (!title.equals(String.valueOf(((Preference) prefs.getItem(position)).getTitle()))) {
			position++;
		}
		settings.getListView().performItemClick(null, position, position);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.chEnabled)).performClick();
		Spinner languages = (Spinner) dialog.findViewById(R.id.spLanguages);
		// Index 1 of the language spinner is stored as "fr", and item 2 of the ignore list as
		// "de", as the checks below show.
		languages.setSelection(1);
		ListView ignore = (ListView) dialog.findViewById(R.id.list);
		ignore.performItemClick(null, 2, 2);
		// The choices are read back only after the dialog is dismissed and the looper has idled,
		// so a new TranslationLanguages sees what the dialog saved.
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();

		TranslationLanguages stored = new TranslationLanguages();
		assertTrue(stored.isEnabled());
		assertEquals("fr", stored.getCurrent().name2ISO);
		assertEquals("[de]", stored.getIgnoreLanguageList().toString());
		// The summary is read again through the same adapter position, checking that the
		// preference now shows the chosen language.
		assertEquals("French", String.valueOf(((Preference) prefs.getItem(position)).getSummary()));
	}

	/** Opens the reader on the item as My Library does and waits for its page and slider. */
	private void openReader() throws Exception {
		GApp.sInstance.getUserSettings().setShowTips("popup_tools_invisibility", true);
		mReader = Robolectric.buildActivity(NewspaperView.class,
				GApp.sInstance.getPageController().getNewspaperView().putExtra("id", mItem.getId())).setup().get();
		// Waits first for the subtitle text, which appears once the issue is open, and then for
		// the page slider to hold pages.
		TestServer.waitFor(() -> text(mReader, R.id.paperview_subtitle).length() > 0);
		PageSliderScrollViewLayout pages = (PageSliderScrollViewLayout) mReader.findViewById(R.id.pageSliderPages);
		TestServer.waitFor(() -> pages.scrollViewChild.getChildCount() > 0);
	}

	/** Taps the title of the first article of page 1. */
	private void tapTitle() {
		View page = mReader.findViewById(R.id.newspaper_view);
		// Tap coordinates are given for a page 600 units wide and scaled to the view. On a
		// 1200-pixel-wide view the scale is 2, so the tap lands at x 410 and y 270 below the top
		// padding.
		float scale = page.getWidth() / 600f;
		long now = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 205 * scale, page.getPaddingTop() + 135 * scale, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 205 * scale, page.getPaddingTop() + 135 * scale, 0));
		// Running a second of looper work lets the tap, and anything it posts with a delay,
		// finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	/**
	 * Sends the page's bridge message from a thread of its own, as the WebView's bridge thread
	 * does (again every 100 ms, as the page asks for its articles, until the expected script ran),
	 * and runs the main looper, noting each script the app runs in the page.
	 */
	private void call(WebView web, String command, String expected) throws Exception {
		// The interface's call method is found by reflection on its runtime class. It is made
		// accessible so the call still works if that class isn't public.
		Object jwindow = shadowOf(web).getJavascriptInterface("jwindow");
		Method call = jwindow.getClass().getMethod("call", String.class);
		call.setAccessible(true);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Up to 40 rounds of about 100 ms each, roughly four seconds, before the test fails.
		for (int i = 0; i < 40; i++) {
			// An exception on the bridge thread is kept here and asserted null, so it fails the
			// test instead of being lost on that thread.
			final Throwable[] failure = new Throwable[1];
			Thread bridge = new Thread(() -> {
				try {
					call.invoke(jwindow, "app://call?cmd=" + command);
				} catch (Throwable t) {
					failure[0] = t;
				}
			});
			bridge.start();
			// Joining makes the bridge call finish before the main looper runs the work it posted.
			bridge.join();
			assertNull(failure[0]);
			// Four 25 ms pauses give background threads time to post their work. After each pause
			// every pending main task runs, and a changed last-loaded URL after a task is recorded
			// as a script the app ran.
			for (int j = 0; j < 4; j++) {
				Thread.sleep(25);
				while (!main.isIdle()) {
					main.runOneTask();
					String url = shadowOf(web).getLastLoadedUrl();
					if (url != mLastUrl) {
						mScripts.append(url).append('\n');
						mLastUrl = url;
					}
				}
			}
			// A null expected means one send is enough; otherwise the command is sent again until
			// the script appears.
			if (expected == null || mScripts.indexOf(expected) >= 0) {
				return;
			}
		}
		// Reached only after all 40 rounds pass without the expected script.
		assertTrue("the page got no " + expected, false);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
