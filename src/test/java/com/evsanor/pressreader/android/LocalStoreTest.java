/*
 * Runs the local store against the local content server. setUp clears the caches, starts the
 * server and signs in, and open waits until the country list has loaded. The tests check the
 * country and title lists with their counts, flags, thumbnails and sort orders, and narrowing by
 * title filter, language and favourites. They also cover ordering an issue or a supplement, an
 * unreachable server, storing a right-to-left flag, images cut off mid-download, and which bundles
 * the bundle catalog keeps. Title lists are read through titles, which waits for the title list's
 * loading view to go before reading the adapter.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evsanor.pressreader.android.adapters.NewspapersListAdapter;
import com.evsanor.pressreader.android.core.ImageLoaderManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Bundle;
import com.evsanor.pressreader.android.core.catalog.BundleCatalog;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.CatalogBase;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.utils.NewspaperUtils;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

	private ContentServer mServer;
	private Service mService;

	@Before
	public void setUp() throws Exception {
		AppState.reset();
		mServer = TestServer.start();
		mService = TestServer.authorize(mServer);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void catalogLoadsAndListsCountriesWithFlagsAndTheirTitlesInEachSort() {
		LocalStore store = open();
		// The server's catalog holds 8 titles in 4 countries; Canada comes first and has 3.
		assertEquals(8, Newspaper.getNewspapers(mService.getId()).size());
		AbsListView countries = (AbsListView) store.findViewById(R.id.localstore_categories);
		assertEquals(4, countries.getAdapter().getCount());
		View canada = countries.getAdapter().getView(0, null, countries);
		assertEquals("Canada", text(canada, R.id.country_name));
		assertEquals("3", text(canada, R.id.country_count));
		final ImageView flag = (ImageView) canada.findViewById(R.id.country_flag);
		// Flags load in the background, so the test waits until the drawable has a bitmap.
		TestServer.waitFor(() -> ((BitmapDrawable) flag.getDrawable()).getBitmap() != null);

		countries.performItemClick(canada, 0, 0);
		assertEquals(Arrays.asList("Le Matin du Fleuve", "Northern Ledger", "Prairie Courier"), titles(store, R.id.localstore_newspapers));
		AbsListView list = (AbsListView) store.findViewById(R.id.localstore_newspapers);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("French", text(row, R.id.localstore_other));
		// The first row, a French title, shows today as its latest issue date, formatted as "MMM
		// d, yyyy" in the default locale.
		assertEquals(new SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(new Date()), text(row, R.id.localstore_date));
		// Northern Ledger, which has supplements, shows a title count in the date field instead of
		// a date.
		assertEquals("3 titles", text(list.getAdapter().getView(1, null, list), R.id.localstore_date));
		final ImageView thumbnail = (ImageView) row.findViewById(R.id.localstore_thumbnail);
		TestServer.waitFor(() -> ((BitmapDrawable) thumbnail.getDrawable()).getBitmap() != null);

		// Sorting by rate and then by date reorders the same three Canadian titles; the expected
		// orders follow from the server's data.
		store.findViewById(R.id.localstoretb_byrate_btn).performClick();
		assertEquals(Arrays.asList("Northern Ledger", "Le Matin du Fleuve", "Prairie Courier"), titles(store, R.id.localstore_newspapers));
		store.findViewById(R.id.localstoretb_bydate_btn).performClick();
		assertEquals(Arrays.asList("Prairie Courier", "Northern Ledger", "Le Matin du Fleuve"), titles(store, R.id.localstore_newspapers));
	}

	@Test
	public void titleFilterLanguagesAndFavouritesNarrowTheList() {
		// The favourite added on the server account is what the third choice of the dialog lists
		// later.
		mServer.getAccount("android_test").favorites.add("thht");
		LocalStore store = open();
		store.findViewById(R.id.localstoretb_search_btn).performClick();
		((EditText) store.findViewById(R.id.localfiltertb_title_filter)).setText("courier");
		// The filter ignores case, so "courier" finds "Prairie Courier".
		assertEquals(Collections.singletonList("Prairie Courier"), titles(store, R.id.localstore_newspapers));
		store.findViewById(R.id.localfiltertb_cancel).performClick();

		store.findViewById(R.id.localstoretb_choice_btn).performClick();
		// Item 1 of the choice dialog groups by language: 3 languages, with French second and
		// holding 2 titles.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AbsListView languages = (AbsListView) store.findViewById(R.id.localstore_categories);
		assertEquals(3, languages.getAdapter().getCount());
		View french = languages.getAdapter().getView(1, null, languages);
		assertEquals("French", text(french, R.id.country_name));
		assertEquals("2", text(french, R.id.country_count));
		languages.performItemClick(french, 1, 0);
		assertEquals(Arrays.asList("La Voix des Collines", "Le Matin du Fleuve"), titles(store, R.id.localstore_newspapers));
		// Back leaves the language's titles before the next choice is made.
		store.findViewById(R.id.localstoretb_back).performClick();

		store.findViewById(R.id.localstoretb_choice_btn).performClick();
		// Item 2 lists favourites, which here is only the one set on the account.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(Collections.singletonList("The Harbour Times"), titles(store, R.id.localstore_newspapers));
	}

	@Test
	public void tappingATitleOrdersItsLatestIssueAndAPlacedOrderGoesToMyLibrary() {
		LocalStore store = open();
		AbsListView countries = (AbsListView) store.findViewById(R.id.localstore_categories);
		// Country 0 is Canada; in the default order Prairie Courier is at index 2.
		countries.performItemClick(null, 0, 0);
		// Called only for its wait, so the list has loaded before it is clicked.
		titles(store, R.id.localstore_newspapers);
		AbsListView list = (AbsListView) store.findViewById(R.id.localstore_newspapers);
		list.performItemClick(null, 2, 0);
		Intent order = shadowOf(store).getNextStartedActivityForResult().intent;
		assertEquals(NewOrder.class.getName(), order.getComponent().getClassName());
		// The order extra is the cid followed by today's date as yyyyMMdd, the latest issue the
		// server offers for this title.
		assertEquals("prco" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), order.getStringExtra("new_order_issue"));
		// A RESULT_OK from the order screen makes the store open My Library.
		shadowOf(store).receiveResult(order, Activity.RESULT_OK, null);
		assertEquals(MyLibrary.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());

		// A title with supplements lists them under headers; a supplement orders its own latest issue.
		list.performItemClick(null, 1, 0);
		final AbsListView supplements = (AbsListView) store.findViewById(R.id.localstore_newspaper_supplements);
		final ListAdapter adapter = supplements.getAdapter();
		// Row 0 is the title's header and row 2 the supplements header. Item 4 is a supplement
		// whose latest issue date loads in the background, hence the wait before it is clicked.
		assertEquals(5, adapter.getCount());
		assertEquals("Northern Ledger", ((TextView) adapter.getView(0, null, supplements)).getText().toString());
		assertEquals("Supplements", ((TextView) adapter.getView(2, null, supplements)).getText().toString());
		TestServer.waitFor(() -> ((Newspaper) adapter.getItem(4)).latestIssueDate != null);
		supplements.performItemClick(null, 4, 0);
		// This supplement's latest issue is the most recent Saturday up to today; on a Saturday
		// that is today itself.
		LocalDate saturday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.SATURDAY));
		assertEquals("nlwr" + saturday.format(DateTimeFormatter.BASIC_ISO_DATE),
				shadowOf(store).getNextStartedActivityForResult().intent.getStringExtra("new_order_issue"));
		// With the title's header unset, the supplements' header moves up and still shows.
		((NewspapersListAdapter) adapter).setTitle(null);
		// Without the title header the rows shift up by one, so the supplements header moves to
		// row 1.
		assertEquals("Supplements", ((TextView) adapter.getView(1, null, supplements)).getText().toString());
	}

	@Test
	public void unreachableServerLeavesTheStoreLoadingAndEmpty() {
		// Stopping the server before the store opens makes the catalog update fail.
		mServer.stop();
		LocalStore store = Robolectric.buildActivity(LocalStore.class, GApp.sInstance.getPageController().getLocalStore()).setup().get();
		final CatalogBase catalog = Catalog.getCatalog(mService);
		// Waits for the failed update to end; the loading view then still shows and no countries
		// are listed.
		TestServer.waitFor(() -> !catalog.isUpdating());
		assertEquals(View.VISIBLE, store.findViewById(R.id.localstore_categories_loading).getVisibility());
		assertEquals(0, ((AbsListView) store.findViewById(R.id.localstore_categories)).getAdapter().getCount());

		store.findViewById(R.id.localstoretb_search_btn).performClick();
		((EditText) store.findViewById(R.id.localfiltertb_title_filter)).setText("courier");
		// Filtering with no catalog gives an empty list instead of an error.
		assertTrue(titles(store, R.id.localstore_newspapers).isEmpty());
	}

	@Test
	public void aRightToLeftTitleKeepsItsFlagInTheStoredCatalog() {
		// get-titles is answered with one title marked is-right-to-left="1". After the catalog
		// update, the stored newspaper read back keeps that flag.
		mServer.command("get-titles", request -> "<newspaper cid=\"ymhr\" title=\"Yom Rishon\" countryISOCode=\"CA\" language=\"Hebrew\""
				+ " is-right-to-left=\"1\"><countries><country ISOCode=\"CA\" name=\"Canada\"/></countries></newspaper>");
		final CatalogBase catalog = Catalog.getCatalog(mService);
		TestServer.waitFor(() -> !catalog.isUpdating());
		assertTrue(Newspaper.getNewspaper(mService.getId(), "ymhr").getIsRightToLeft());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aFlagOrThumbnailCutOffMidwayIsNotKeptAndComesWholeNextTime() throws Exception {
		// The country and title are built from attributes, as the server sends them, without
		// loading a catalog.
		Country canada = Country.create(mService.getId(), attributes("ISOCode", "CA", "name", "Canada"));
		Newspaper title = Newspaper.create(mService.getId(), attributes("cid", "nled"));
		// Fills in the title's latestIssueDate, which the thumbnail task is given below.
		NewspaperUtils.getIssuesDates(Collections.singletonList(title));
		ImageView thumbnail = new ImageView(RuntimeEnvironment.getApplication());
		new FrameLayout(RuntimeEnvironment.getApplication()).addView(thumbnail);
		ImageLoaderManager loader = new ImageLoaderManager();

		// This server on a free loopback port answers 200 with no fixed length and writes 100 zero
		// bytes. It then fails the exchange, so every download through it is cut off midway.
		HttpServer cut = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		cut.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(new byte[100]);
			exchange.getResponseBody().flush();
			throw new IOException("connection lost");
		});
		cut.start();
		// The pressreader.local.server property points at the cutting server for these loads, and
		// is set back to the content server in finally.
		System.setProperty("pressreader.local.server", "http://localhost:" + cut.getAddress().getPort() + "/");
		try {
			assertNull(Country.getFlag(RuntimeEnvironment.getApplication(), canada));
			// run is called on the test thread, and idling the looper lets its result reach the
			// view: no bitmap, like the null flag above.
			loader.new LoadIssueThumbnailTask(thumbnail, title, false, title.latestIssueDate, 100).run();
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
		} finally {
			cut.stop(0);
			System.setProperty("pressreader.local.server", mServer.url());
		}
		// With the content server back, the flag and thumbnail both load whole, so the partial
		// downloads were not kept.
		assertNotNull(Country.getFlag(RuntimeEnvironment.getApplication(), canada));
		loader.new LoadIssueThumbnailTask(thumbnail, title, false, title.latestIssueDate, 100).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
	}

	@Test
	public void bundleCatalogKeepsFlexibleBundlesWithoutStoreId() {
		final BundleCatalog catalog = BundleCatalog.get(mService);
		// BundleCatalog.get starts an update; once it ends, exactly one stored bundle remains,
		// with id canada.
		TestServer.waitFor(() -> !catalog.isUpdating());
		List<Bundle> bundles = Bundle.getBundles(mService.getId());
		assertEquals(1, bundles.size());
		assertEquals("canada", bundles.get(0).getId());
	}

	private LocalStore open() {
		final LocalStore store = Robolectric.buildActivity(LocalStore.class, GApp.sInstance.getPageController().getLocalStore()).setup().get();
		// The categories' loading view goes away once the catalog has loaded.
		TestServer.waitFor(() -> store.findViewById(R.id.localstore_categories_loading).getVisibility() == View.GONE);
		return store;
	}

	/** The titles the list shows, once loaded. */
	private static List<String> titles(final LocalStore store, int listId) {
		// The title list's loading view has to be gone first, or the adapter may still hold the
		// previous list.
		TestServer.waitFor(() -> store.findViewById(R.id.localstore_newspapers_loading).getVisibility() == View.GONE);
		ListAdapter adapter = ((AbsListView) store.findViewById(listId)).getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			titles.add(((Newspaper) adapter.getItem(i)).getTitle());
		}
		return titles;
	}

	/** Attributes as the server sends them, from name and value pairs. */
	private static Attributes attributes(String... namesAndValues) {
		AttributesImpl attributes = new AttributesImpl();
		// Names and values alternate, so the array needs an even length: ("cid", "nled") gives one
		// attribute, cid=nled.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			attributes.addAttribute("", namesAndValues[i], namesAndValues[i], "CDATA", namesAndValues[i + 1]);
		}
		return attributes;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
