/*
 * Drives the reader activity NewspaperView under Robolectric against a local ContentServer. Each
 * test downloads an issue through TestServer and opens it the way My Library does. It then turns
 * pages, taps points on the page, or reads the toolbar subtitle and the saved page number of the
 * MyLibraryItem. Touch points are given in units of a 600-wide page and scaled to the view width.
 * The main looper only advances when idle is called, so most interactions are followed by an idle
 * before the assertions. The helpers share mItem, mController and mReader, so download must run
 * before open, and open before any text, click or tap call.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.GlobalConfiguration;
import com.evsanor.pressreader.android.core.ImageLoaderManager;
import com.evsanor.pressreader.android.core.MyLibraryItem;
import com.evsanor.pressreader.android.core.PageCellsManager;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.newspaperview.BaseRenderView;
import com.evsanor.pressreader.android.pageslider.PageSliderPagesRowPair;
import com.evsanor.pressreader.android.pageslider.PageSliderScrollViewLayout;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	private ContentServer mServer;
	private MyLibraryItem mItem;
	private ActivityController<NewspaperView> mController;
	private NewspaperView mReader;

	@Before
	public void setUp() throws Exception {
		AppState.reset();
		// Marked as mounted so that storage checks in the app see usable external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mServer = TestServer.start();
		TestServer.authorize(mServer);
		// articles open in ArticleView, not in the HTML view (the default setting)
		GApp.sInstance.getUserSettings().setNewArticleView(false);
	}

	@After
	public void tearDown() {
		// The server is stopped after every test, so each setUp starts a fresh one.
		mServer.stop();
	}

	@Test
	public void readyIssueOpensAtItsFirstOrSavedPage() throws Exception {
		open(download("nled"));
		assertEquals("Northern Ledger", text(R.id.paperview_title));
		assertEquals("Front 1 / 3", text(R.id.paperview_subtitle));
		// On the first page prev is disabled, while next is enabled because two pages follow.
		assertTrue(!mReader.findViewById(R.id.paperview_tbbtn_prev).isEnabled() && mReader.findViewById(R.id.paperview_tbbtn_next).isEnabled());
		// The reader is destroyed before the saved page is changed, so the reopened reader must
		// start from the page number stored on mItem.
		mController.pause().stop().destroy();

		mItem.setCurrentPageNumber(3);
		open(mItem);
		assertEquals("City 3 / 3", text(R.id.paperview_subtitle));
	}

	@Test
	public void nextPreviousAndTheSliderTurnThePage() throws Exception {
		open(download("nled"));
		click(R.id.paperview_tbbtn_next);
		assertEquals("City 2 / 3", text(R.id.paperview_subtitle));
		assertEquals(2, mItem.getCurrentPageNumber());
		click(R.id.paperview_tbbtn_prev);
		assertEquals(1, mItem.getCurrentPageNumber());

		PageSliderScrollViewLayout sections = (PageSliderScrollViewLayout) mReader.findViewById(R.id.pageSliderSectionView);
		// There is one button per section of the issue. Index 1 is City, whose first page is 2.
		assertEquals(2, sections.scrollViewChild.getChildCount());
		sections.scrollViewChild.getChildAt(1).performClick();
		// Idles past one second because the page change after a section tap is not done at once.
		idle(1200);
		assertEquals("City 2 / 3", text(R.id.paperview_subtitle));

		PageSliderScrollViewLayout pages = (PageSliderScrollViewLayout) mReader.findViewById(R.id.pageSliderPages);
		PageSliderPagesRowPair spread = (PageSliderPagesRowPair) pages.scrollViewChild.getChildAt(1);
		assertEquals(View.VISIBLE, pages.getVisibility());
		// In this layout, the next half of row pair 1 is page 3.
		spread.sliderPagesNext.performClick();
		idle(200);
		assertEquals("City 3 / 3", text(R.id.paperview_subtitle));
		assertEquals(3, mItem.getCurrentPageNumber());

		// the reader left within the second after a section tap
		sections.scrollViewChild.getChildAt(0).performClick();
		mController.pause().stop().destroy();
		// Idling past the second after destroy lets any work posted by the tap run against a
		// destroyed reader. The test passes only if nothing throws.
		idle(1200);
	}

	@Test
	public void longPressOffersTheArticleToShare() throws Exception {
		open(download("nled"));
		idle(1000);
		long now = SystemClock.uptimeMillis();
		View page = mReader.findViewById(R.id.newspaper_view);
		// A 320-wide view gives a scale of 320 / 600 ≈ 0.533, so the page point (205, 300) becomes
		// (109.3, top padding + 160) in view pixels.
		float scale = page.getWidth() / 600f;
		page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 205 * scale, page.getPaddingTop() + 300 * scale, 0));
		// Only a DOWN is sent. Idling 700 ms with no UP makes the gesture a long press.
		idle(700);
		ArticlePopupWindow popup = (ArticlePopupWindow) field(mReader, "mArticlePopupWindow");
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.button_share).performClick();
		Intent chooser = shadowOf(mReader).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text starts with the headline, the byline and the paper title, one per line.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Harbour bridge opens to traffic\nBy Ann Carter\nNorthern Ledger"));
	}

	@Test
	public void linksOpenTheirAddressOrJumpToTheirPage() throws Exception {
		open(download("nled"));
		tap(445, 510);
		// A web link starts an activity that carries the address in the extra WEB_URL.
		assertEquals("http://www.example.org/weather", shadowOf(mReader).getNextStartedActivity().getStringExtra("WEB_URL"));
		tap(495, 455);
		// This link leads to page 2. Prev returns to page 1 so that the next link can be tried
		// from there.
		assertEquals("City 2 / 3", text(R.id.paperview_subtitle));
		click(R.id.paperview_tbbtn_prev);
		tap(155, 510);
		assertEquals("City 3 / 3", text(R.id.paperview_subtitle));
		assertEquals(3, mItem.getCurrentPageNumber());
	}

	@Test
	public void zoomedPageLoadsTheCellsMeetingTheView() throws Exception {
		open(download("nled"));
		final View page = mReader.findViewById(R.id.newspaper_view);
		float scale = page.getWidth() / 600f;
		long now = SystemClock.uptimeMillis();
		// Two DOWN/UP pairs 100 ms apart at the same point form a double tap, which zooms around
		// page point (300, 500).
		for (long t : new long[] { now, now + 100 }) {
			page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300 * scale, page.getPaddingTop() + 500 * scale, 0));
			page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 300 * scale, page.getPaddingTop() + 500 * scale, 0));
		}
		idle(1000);
		// Draws once into an off-screen bitmap so the zoomed page is rendered. Invalidation is
		// then cleared, so the last assertion only counts redraws requested after this draw.
		page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
		shadowOf(page).clearWasInvalidated();
		// at zoom 2 the 320 x 470 view shows page units 220..380 x 369..604: cells of 256 units, rows 1-2, columns 0-1
		final List<?> cells = (List<?>) field(field(field(field(page, "mDisplayBox"), "mCurrentPage"), "mPageCells"), "mCells");
		// loaded writes the rects of cells that have a bitmap, in list order and each followed by
		// a space, so the expected string ends with a space. waitFor polls until all four cells
		// have their bitmap.
		TestServer.waitFor(() -> loaded(cells).equals("[0,256][256,512] [256,256][512,512] [0,512][256,768] [256,512][512,768] "));
		assertTrue(shadowOf(page).wasInvalidated());
	}

	@Test
	public void doubleTapWhileTheLayoutLoadsIsIgnored() throws Exception {
		download("nled");
		GApp.sInstance.getUserSettings().setShowTips("popup_tools_invisibility", true);
		// Only create() runs here, so the double tap arrives before start and resume, while the
		// layout is still loading.
		mController = Robolectric.buildActivity(NewspaperView.class,
				GApp.sInstance.getPageController().getNewspaperView().putExtra("id", mItem.getId())).create();
		mReader = mController.get();
		View page = mReader.findViewById(R.id.newspaper_view);
		long now = SystemClock.uptimeMillis();
		for (long t : new long[] { now, now + 100 }) {
			// The view has had no layout pass yet, so these points are raw pixels rather than
			// scaled page units.
			page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
			page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 300, 0));
		}
		// The test passes when the first page still appears as "Front 1 / 3" after resume. This
		// means the early double tap neither threw nor changed the page.
		mController.start().postCreate(null).resume().visible();
		TestServer.waitFor(() -> text(R.id.paperview_subtitle).equals("Front 1 / 3"));
	}

	@Test
	public void contentsListSectionsAndReturnTheChosenPage() throws Exception {
		open(download("nled"));
		click(R.id.paperview_tbbtn_toc);
		// The contents button starts TOCView for a result. The captured intent is used to build
		// TOCView.
		IntentForResult toc = shadowOf(mReader).getNextStartedActivityForResult();
		TOCView contents = Robolectric.buildActivity(TOCView.class, toc.intent).setup().get();
		contents.findViewById(R.id.tocview_tbbtn_contents).performClick();
		ListView list = (ListView) contents.findViewById(R.id.tocview_contents);
		// The list has one row per section.
		assertEquals(2, list.getAdapter().getCount());
		View city = list.getAdapter().getView(1, null, list);
		assertEquals("A2", ((TextView) city.findViewById(R.id.contents_page_name)).getText().toString());
		assertEquals("City", ((TextView) city.findViewById(R.id.contents_section_name)).getText().toString());
		// Tapping the City row makes TOCView finish with a result.
		list.performItemClick(city, 1, 0);
		assertTrue(contents.isFinishing());

		// TOCView was built by a separate controller, so its result is handed to the reader by
		// hand.
		shadowOf(mReader).receiveResult(toc.intent, shadowOf(contents).getResultCode(), shadowOf(contents).getResultIntent());
		assertEquals("City 2 / 3", text(R.id.paperview_subtitle));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPageThumbnailIsCachedOnlyWhenItsPageDecodesAndLeavesThePagesFileClosed() throws Exception {
		MyLibraryItem item = download("nled");
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		new FrameLayout(RuntimeEnvironment.getApplication()).addView(view);
		ImageLoaderManager loader = new ImageLoaderManager();
		// The cache file name is the issue id followed by "_pt_1" for page 1, in the app cache
		// directory.
		File cached = new File(DataStorageHelper.getCacheDir(), item.getIssueId() + "_pt_1");
		loader.new LoadPageThumbnailTask(view, item, 1, 100).run();
		assertTrue(cached.length() > 0);
		loader.new LoadPageThumbnailTask(view, item, 1, 100).run();
		// The second run starts with the cache present. The pages file must not appear among the
		// open files afterwards, so neither run leaves it open.
		assertFalse(openFiles().contains(item.getPagesFile().getCanonicalPath()));

		cached.delete();
		// The pages file is replaced by a zip whose p1.png entry holds plain text. With the cache
		// deleted, the run must not write a cache file for a page that fails to decode.
		try (ZipOutputStream pages = new ZipOutputStream(new FileOutputStream(item.getPagesFile()))) {
			pages.putNextEntry(new ZipEntry("p1.png"));
			pages.write("not an image".getBytes());
		}
		loader.new LoadPageThumbnailTask(view, item, 1, 100).run();
		assertFalse(cached.exists());
	}

	@Test
	public void issueWithMissingFilesEndsWithResult3() throws Exception {
		download("nled").getPagesFile().delete();
		mController = Robolectric.buildActivity(NewspaperView.class,
				GApp.sInstance.getPageController().getNewspaperView().putExtra("id", mItem.getId())).setup();
		// Deleting the pages file makes the reader's files check fail. Idling lets the finish it
		// posts run.
		idle(100);
		assertTrue(mController.get().isFinishing());
		assertEquals(NewspaperView.RESULT_FILES_CONSISTENCY_CHECK_FAILED, shadowOf(mController.get()).getResultCode());
	}

	@Test
	public void doublePageSpreadsPairTheirPagesInBothDirections() throws Exception {
		int screenSize = GlobalConfiguration.SCREEN_SIZE;
		// SCREEN_SIZE is a static shared by every test, so its old value is restored in the
		// finally block.
		GlobalConfiguration.SCREEN_SIZE = GlobalConfiguration.SCREEN_SIZE_EXTRA_LARGE;
		RuntimeEnvironment.setQualifiers("land");
		try {
			// the slider's page 3 is the right half of the spread 2 - 3
			open(download("nled"));
			PageSliderScrollViewLayout pages = (PageSliderScrollViewLayout) mReader.findViewById(R.id.pageSliderPages);
			((PageSliderPagesRowPair) pages.scrollViewChild.getChildAt(1)).sliderPagesNext.performClick();
			idle(200);
			// mCurrentPage is declared on BaseRenderView, not on the runtime class, so the field
			// helper cannot reach it.
			java.lang.reflect.Field current = BaseRenderView.class.getDeclaredField("mCurrentPage");
			current.setAccessible(true);
			// Page 3 is shown as the spread 2 - 3, whose current page is its left page, 2.
			assertEquals(2, ((Page) current.get(mReader.findViewById(R.id.newspaper_view))).getNumber());
			mController.pause().stop().destroy();

			// right to left, five pages: the spreads 5 - 4, 3 - 2 and 1, none before the first
			download("lmdf").setCurrentPageNumber(4);
			open(mItem);
			// Saved page 4 opens the spread 5 - 4, and the subtitle names that spread.
			assertEquals("Sport 5 - 4 / 5", text(R.id.paperview_subtitle));
			click(R.id.paperview_tbbtn_prev);
			// The result is 3 - 2, one step forward from 5 - 4, which shows that prev made no move
			// at the first spread.
			click(R.id.paperview_tbbtn_next);
			assertEquals("Front 3 - 2 / 5", text(R.id.paperview_subtitle));
			// The number saved for the spread 3 - 2 is its lower page.
			assertEquals(2, mItem.getCurrentPageNumber());
		} finally {
			GlobalConfiguration.SCREEN_SIZE = screenSize;
		}
	}

	/** Orders the issue of the title, lists the library and downloads the issue. */
	private MyLibraryItem download(String cid) throws Exception {
		// Assigns mItem as well as returning it, so later calls that use mItem see the latest
		// download.
		return mItem = TestServer.download(mServer, cid, "20240315");
	}

	/** Opens the reader as My Library does and waits until it shows the page and the slider. */
	private void open(MyLibraryItem item) throws Exception {
		// Set before the activity is built.
		GApp.sInstance.getUserSettings().setShowTips("popup_tools_invisibility", true);
		mController = Robolectric.buildActivity(NewspaperView.class,
				GApp.sInstance.getPageController().getNewspaperView().putExtra("id", item.getId())).setup();
		mReader = mController.get();
		TestServer.waitFor(() -> text(R.id.paperview_subtitle).length() > 0);
		final PageSliderScrollViewLayout pages = (PageSliderScrollViewLayout) mReader.findViewById(R.id.pageSliderPages);
		// Tests index into the slider's children right after open, so this waits until the first
		// row exists.
		TestServer.waitFor(() -> pages.scrollViewChild.getChildCount() > 0);
	}

	private String text(int id) {
		return ((TextView) mReader.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		mReader.findViewById(id).performClick();
		// Idling 1000 ms lets page turns and any work posted by the click finish.
		idle(1000);
	}

	/** Taps the shown page at the page-unit point (the page fills the width). */
	private void tap(float x, float y) {
		View page = mReader.findViewById(R.id.newspaper_view);
		float scale = page.getWidth() / 600f;
		long now = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x * scale, page.getPaddingTop() + y * scale, 0));
		// The UP follows the DOWN after 50 ms, so the gesture counts as a tap.
		page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x * scale, page.getPaddingTop() + y * scale, 0));
		idle(1000);
	}

	private static void idle(long millis) {
		// Advances the paused main looper clock by millis and runs every task due within that
		// span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The areas of the cells that have their bitmap. */
	private static String loaded(List<?> cells) {
		String areas = "";
		for (Object cell : cells) {
			PageCellsManager.PageCell c = (PageCellsManager.PageCell) cell;
			// toShortString gives "[left,top][right,bottom]". A cell without a bitmap adds
			// nothing.
			areas += c.getBitmap() != null ? c.getRect().toShortString() + " " : "";
		}
		return areas;
	}

	/** The files this process holds open. */
	private static List<String> openFiles() throws Exception {
		List<String> files = new ArrayList<String>();
		// Each entry in /proc/self/fd is a link to an open file. Its canonical path is that file's
		// path, which is compared with getCanonicalPath of the pages file. This needs a Linux
		// host.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			files.add(fd.getCanonicalPath());
		}
		return files;
	}

	private static Object field(Object object, String name) throws Exception {
		// getDeclaredField searches only the runtime class, not its superclasses, and throws
		// NoSuchFieldException when the name is not declared there.
		java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}
}
