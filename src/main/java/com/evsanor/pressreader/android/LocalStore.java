/*
 * Lets the user browse the active service's catalog through a ViewAnimator with three children,
 * indexed by the LEVEL constants. Category clicks, the favourites choice and the filter text all
 * go through showNewspapers. It shows the titles level with a spinner and fills it only after
 * loadIssueDates has looked up the latest issues in the background. mLoads numbers each load, so
 * leaving a level or starting another load discards the older result. showLevel sets the toolbars,
 * the title and the back label from the current level and from mFiltering, mCategoryMode,
 * mNewspapersTitle and mSupplementsParent, so those fields are set before it is called. Choosing a
 * title with no supplements, or a supplement, starts NewOrder for a result, and RESULT_OK opens My
 * Library.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.evsanor.pressreader.android.adapters.LanguagesListAdapter;
import com.evsanor.pressreader.android.adapters.NewspapersListAdapter;
import com.evsanor.pressreader.android.adapters.NewspapersListAdapter.eSort;
import com.evsanor.pressreader.android.core.GlobalConfiguration;
import com.evsanor.pressreader.android.core.ImageLoaderManager;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.core.catalog.CatalogBase;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Newspaper;
import com.evsanor.pressreader.android.utils.NewspaperUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The store: the active service's catalog by country or by language, the favourites and a title
 * filter. Three levels share one switcher: the categories, the titles of the picked one, and a
 * title with its supplements. A title opens NewOrder for its latest issue; a placed order goes
 * to My Library.
 */
public class LocalStore extends Activity implements CatalogBase.OnCatalogLoadedListener {

	/**
	 * How the current list of titles was picked.
	 */
	public enum LocalStoreCategoryMode {
		/**
		 * CountryList and LanguageList also serve as mCategoryMode; Favorites and Filter only ever
		 * describe a titles list.
		 */
		CountryList,
		LanguageList,
		Favorites,
		Filter
	}

	/**
	 * Passed by order to startActivityForResult and matched in onActivityResult.
	 */
	private static final int REQUEST_ORDER = 1;
	/**
	 * Passed straight to mSwitcher.setDisplayedChild, so these are the indexes of the switcher's
	 * children.
	 */
	private static final int LEVEL_CATEGORIES = 0;
	private static final int LEVEL_NEWSPAPERS = 1;
	private static final int LEVEL_SUPPLEMENTS = 2;

	private Service mService;
	private CatalogBase mCatalog;
	private ImageLoaderManager mImageLoader;
	/** CountryList or LanguageList: what the categories level lists. */
	private LocalStoreCategoryMode mCategoryMode = LocalStoreCategoryMode.CountryList;
	/**
	 * Mode of the titles list on screen; it is passed to both titles and supplements adapters.
	 */
	private LocalStoreCategoryMode mNewspapersMode;
	/**
	 * Shown as the bar title at the titles level and as the back label at the supplements level.
	 */
	private String mNewspapersTitle;
	/**
	 * Set by showSupplements before showLevel(LEVEL_SUPPLEMENTS) reads its title.
	 */
	private Newspaper mSupplementsParent;
	private eSort mSort = eSort.Title;
	/**
	 * Null while a titles load is pending, so setSort has nothing to re-sort until the list is
	 * built.
	 */
	private NewspapersListAdapter mNewspapersAdapter;
	/** Counts title list loads, so the answer of a load that was superseded is dropped. */
	private int mLoads;
	/**
	 * Set by the search buttons and cleared by cancelFilter; afterTextChanged acts only while it
	 * is true.
	 */
	private boolean mFiltering;

	private ViewAnimator mSwitcher;
	private AbsListView mCategories;
	private AbsListView mNewspapers;
	private AbsListView mSupplements;
	private EditText mFilter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.localstore_noparent);
		// The stub is inflated before the lookups below, which find the lists only after its grid
		// or list layout is in place.
		ViewStub stub = (ViewStub) findViewById(R.id.view_stub);
		stub.setLayoutResource(GlobalConfiguration.GRID_VIEW_SUPPORT ? R.layout.local_store_grid : R.layout.local_store_list);
		stub.inflate();
		mSwitcher = (ViewAnimator) findViewById(R.id.localstore_switcher);
		mCategories = (AbsListView) findViewById(R.id.localstore_categories);
		mNewspapers = (AbsListView) findViewById(R.id.localstore_newspapers);
		mSupplements = (AbsListView) findViewById(R.id.localstore_newspaper_supplements);
		mFilter = (EditText) findViewById(R.id.localfiltertb_title_filter);

		mImageLoader = new ImageLoaderManager();
		mService = Service.getActive();
		mCatalog = Catalog.getCatalog(mService);
		// Lets onCatalogLoaded refill the categories once the catalog finishes loading.
		mCatalog.setOnCatalogLoadedListener(this);

		mCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = parent.getItemAtPosition(position);
				// The categories adapter holds either Country items or language items, so anything
				// that is not a Country is treated as a language.
				if (item instanceof Country) {
					Country country = (Country) item;
					showNewspapers(LocalStoreCategoryMode.CountryList, country.getName(), country.getNewspapers());
				} else {
					String language = ((CatalogBase.Language) item).Name;
					showNewspapers(LocalStoreCategoryMode.LanguageList, language, mCatalog.getNewspapersByLanguage(language));
				}
			}
		});
		mNewspapers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Newspaper newspaper = (Newspaper) parent.getItemAtPosition(position);
				// A title with supplements opens the third level; any other title goes straight to
				// order.
				if (newspaper.getSupplementsCount() > 0)
					showSupplements(newspaper);
				else
					order(newspaper);
			}
		});
		mSupplements.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				order((Newspaper) parent.getItemAtPosition(position));
			}
		});
		mFilter.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				if (!mFiltering)
					return;
				String text = s.toString().trim();
				// Clearing the text bumps mLoads so any pending filter load is dropped, and
				// returns to the categories while the filter bar stays open.
				if (text.length() == 0) {
					mLoads++;
					showLevel(LEVEL_CATEGORIES);
				} else {
					// Every non-empty edit starts a new load. Typing "ab" and then "abc" starts
					// loads 1 and 2, and load 1's result is dropped because mLoads is then 2.
					showNewspapers(LocalStoreCategoryMode.Filter, text, Newspaper.getFilteredByTitle(mService.getId(), text));
				}
			}
		});

		View.OnClickListener toolbar = new View.OnClickListener() {
			public void onClick(View v) {
				onToolbarClick(v.getId());
			}
		};
		// One listener serves every toolbar id; onToolbarClick dispatches on the view id.
		for (int id : new int[] { R.id.localstoretb_mylib, R.id.localstoretb_mylib_npv, R.id.localstoretb_settings,
				R.id.localstoretb_choice_btn, R.id.localstoretb_search_btn, R.id.localstoretb_search_news_btn,
				R.id.localfiltertb_cancel, R.id.localstoretb_back, R.id.localstoretb_bytitle_btn,
				R.id.localstoretb_byrate_btn, R.id.localstoretb_bydate_btn }) {
			findViewById(id).setOnClickListener(toolbar);
		}

		fillCategories();
		showLevel(LEVEL_CATEGORIES);
		// No titles adapter exists yet, so this only marks the title sort button as selected.
		setSort(mSort);

		// If the catalog is idle but its locale check fails, OK reloads it and refills the
		// categories, and Cancel calls updateLocale.
		if (!mCatalog.isUpdating() && !mCatalog.checkLocale()) {
			new AlertDialog.Builder(this)
				.setMessage(R.string.reload_catalog_locale_changed)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mCatalog.update();
						fillCategories();
					}
				})
				.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mCatalog.updateLocale();
					}
				})
				.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCatalog.removeOnCatalogLoadedListener();
		mImageLoader.shutdownNow();
	}

	/**
	 * Refills only the categories; the level on screen stays the same.
	 */
	public void onCatalogLoaded() {
		fillCategories();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful order opens My Library; a cancelled one returns to the store.
		if (requestCode == REQUEST_ORDER && resultCode == RESULT_OK) {
			startActivity(GApp.sInstance.getPageController().getMyLibrary());
		}
	}

	@Override
	public void onBackPressed() {
		// System back leaves the store only from the categories level with no filter open;
		// otherwise it steps back one level.
		if (mSwitcher.getDisplayedChild() == LEVEL_CATEGORIES && !mFiltering)
			super.onBackPressed();
		else
			back();
	}

	/**
	 * The Listen button of a title row; its tag is the title.
	 */
	public void onListenClick(View view) {
		Newspaper newspaper = (Newspaper) view.getTag();
		startActivity(GApp.sInstance.getPageController().getRadio(newspaper.getTitle(), newspaper.getCid(), formatDate(newspaper.latestIssueDate)));
	}

	private void onToolbarClick(int id) {
		switch (id) {
			case R.id.localstoretb_mylib:
			case R.id.localstoretb_mylib_npv:
				startActivity(GApp.sInstance.getPageController().getMyLibrary());
				break;
			case R.id.localstoretb_settings:
				startActivity(GApp.sInstance.getPageController().getSettings());
				break;
			case R.id.localstoretb_choice_btn:
				chooseCategory();
				break;
			case R.id.localstoretb_search_btn:
			case R.id.localstoretb_search_news_btn:
				// Shows the same level again so that, with mFiltering now true, the filter bar
				// replaces the categories bar.
				mFiltering = true;
				showLevel(mSwitcher.getDisplayedChild());
				mFilter.requestFocus();
				break;
			case R.id.localfiltertb_cancel:
				cancelFilter();
				break;
			case R.id.localstoretb_back:
				back();
				break;
			case R.id.localstoretb_bytitle_btn:
				setSort(eSort.Title);
				break;
			case R.id.localstoretb_byrate_btn:
				setSort(eSort.Rate);
				break;
			case R.id.localstoretb_bydate_btn:
				setSort(eSort.Date);
				break;
		}
	}

	private void chooseCategory() {
		// The dialog's which index follows this array: 0 country, 1 language, 2 favourites.
		CharSequence[] items = { getString(R.string.btn_by_country), getString(R.string.btn_by_language), getString(R.string.btn_back_favorites) };
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 2) {
					// Favourites go straight to the titles level and leave mCategoryMode
					// unchanged, so the back label still says countries or languages.
					showNewspapers(LocalStoreCategoryMode.Favorites, getString(R.string.btn_back_favorites),
							Newspaper.getFavoriteNewspapers(mService.getId()));
				} else {
					mCategoryMode = which == 0 ? LocalStoreCategoryMode.CountryList : LocalStoreCategoryMode.LanguageList;
					fillCategories();
					showLevel(LEVEL_CATEGORIES);
				}
			}
		}).show();
	}

	/**
	 * The countries or the languages; the spinner shows while the catalog is loading or empty.
	 */
	private void fillCategories() {
		// The spinner shows over the list while the catalog updates or is empty, but the adapter
		// is set in either case.
		boolean loading = mCatalog.isUpdating() || mCatalog.isEmpty();
		findViewById(R.id.localstore_categories_loading).setVisibility(loading ? View.VISIBLE : View.GONE);
		if (mCategoryMode == LocalStoreCategoryMode.LanguageList) {
			mCategories.setAdapter(new LanguagesListAdapter(this));
		} else {
			List<Country> countries = mCatalog.getCountries();
			// A null country list becomes an empty list, so the adapter always has one.
			mCategories.setAdapter(new CountriesAdapter(countries == null ? new ArrayList<Country>() : countries));
		}
		((Button) findViewById(R.id.localstoretb_choice_btn)).setText(
				mCategoryMode == LocalStoreCategoryMode.LanguageList ? R.string.btn_by_language : R.string.btn_by_country);
	}

	/**
	 * Shows the main titles among the newspapers once their latest issues are known.
	 */
	private void showNewspapers(LocalStoreCategoryMode mode, String title, List<Newspaper> newspapers) {
		// Only main titles are listed; supplements are reached through their title's row.
		final List<Newspaper> titles = NewspaperUtils.getMainTitles(newspapers);
		mNewspapersMode = mode;
		mNewspapersTitle = title;
		// Clearing the adapter hides the previous list during the load and keeps setSort from
		// sorting it.
		mNewspapersAdapter = null;
		mNewspapers.setAdapter(null);
		findViewById(R.id.localstore_newspapers_loading).setVisibility(View.VISIBLE);
		showLevel(LEVEL_NEWSPAPERS);
		// The follow-up runs in onPostExecute, on the UI thread, so it can touch views.
		loadIssueDates(titles, new Runnable() {
			public void run() {
				findViewById(R.id.localstore_newspapers_loading).setVisibility(View.GONE);
				mNewspapersAdapter = new NewspapersListAdapter(LocalStore.this, mImageLoader, mSort, titles);
				mNewspapersAdapter.setCurrentCategory(mNewspapersMode);
				mNewspapers.setAdapter(mNewspapersAdapter);
			}
		});
	}

	/**
	 * The title above its supplements, each list under a header.
	 */
	private void showSupplements(Newspaper newspaper) {
		List<Newspaper> main = new ArrayList<Newspaper>();
		main.add(newspaper);
		// The first list holds just the tapped title; its supplements are the second list.
		final NewspapersListAdapter adapter = new NewspapersListAdapter(this, mImageLoader, mSort, main, newspaper.getSupplements());
		adapter.setTitle(newspaper.getTitle());
		adapter.setAdditionalTitle(getString(R.string.btn_supplements));
		adapter.setCurrentCategory(mNewspapersMode);
		mSupplementsParent = newspaper;
		mSupplements.setAdapter(adapter);
		showLevel(LEVEL_SUPPLEMENTS);
		// The supplements are shown at once and only re-sorted once their issue dates arrive.
		loadIssueDates(newspaper.getSupplements(), new Runnable() {
			public void run() {
				adapter.sort(mSort);
			}
		});
	}

	/**
	 * Asks the latest issues in the background, then runs the follow-up unless a newer load began.
	 */
	private void loadIssueDates(final List<Newspaper> newspapers, final Runnable then) {
		// The number is taken before the task starts; any showNewspapers, showSupplements, back,
		// cancel or empty filter that comes later bumps mLoads and voids this load.
		final int load = ++mLoads;
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... params) {
				// The lookup runs on a background thread; only the follow-up touches views.
				NewspaperUtils.getIssuesDates(newspapers);
				return null;
			}

			protected void onPostExecute(Void result) {
				// The follow-up is also skipped when the activity is finishing, so nothing is
				// drawn into a closing screen.
				if (load == mLoads && !isFinishing())
					then.run();
			}
		}.execute();
	}

	private void showLevel(int level) {
		mSwitcher.setDisplayedChild(level);
		// The categories bar shows only at level 0 with no filter, the filter bar whenever
		// filtering, and the titles bar at levels 1 and 2.
		findViewById(R.id.localstore_categories_toolbar).setVisibility(level == LEVEL_CATEGORIES && !mFiltering ? View.VISIBLE : View.GONE);
		findViewById(R.id.localstore_filter_toolbar).setVisibility(mFiltering ? View.VISIBLE : View.GONE);
		findViewById(R.id.localstore_newspapers_toolbar).setVisibility(level == LEVEL_CATEGORIES ? View.GONE : View.VISIBLE);
		TextView title = (TextView) findViewById(R.id.localstoretb_title2);
		Button back = (Button) findViewById(R.id.localstoretb_back);
		// At the supplements level, back returns to the titles list; otherwise back names the
		// category kind from mCategoryMode.
		if (level == LEVEL_SUPPLEMENTS) {
			title.setText(mSupplementsParent.getTitle());
			back.setText(mNewspapersTitle);
		} else {
			title.setText(mNewspapersTitle);
			back.setText(mCategoryMode == LocalStoreCategoryMode.LanguageList ? R.string.btn_back_languages : R.string.btn_back_countries);
		}
	}

	private void back() {
		// Back steps from supplements to titles, then out of the filter, then to the categories,
		// and each step voids any pending load.
		if (mSwitcher.getDisplayedChild() == LEVEL_SUPPLEMENTS) {
			mLoads++;
			showLevel(LEVEL_NEWSPAPERS);
		} else if (mFiltering) {
			cancelFilter();
		} else {
			mLoads++;
			showLevel(LEVEL_CATEGORIES);
		}
	}

	private void cancelFilter() {
		// The text is cleared while mFiltering is still true, so afterTextChanged runs its
		// empty-text branch before the flag goes off.
		mFilter.setText("");
		mFiltering = false;
		mLoads++;
		showLevel(LEVEL_CATEGORIES);
	}

	private void setSort(eSort sort) {
		mSort = sort;
		findViewById(R.id.localstoretb_bytitle_btn).setSelected(sort == eSort.Title);
		findViewById(R.id.localstoretb_byrate_btn).setSelected(sort == eSort.Rate);
		findViewById(R.id.localstoretb_bydate_btn).setSelected(sort == eSort.Date);
		// Only the titles adapter is re-sorted here.
		if (mNewspapersAdapter != null)
			mNewspapersAdapter.sort(sort);
	}

	/**
	 * Opens NewOrder on the title's latest issue (today when it is not known).
	 */
	private void order(Newspaper newspaper) {
		// When no latest issue date is known, today's date is ordered.
		Date date = newspaper.latestIssueDate != null ? newspaper.latestIssueDate : new Date();
		// The extra is the cid followed by the eight-digit yyyyMMdd date.
		Intent intent = GApp.sInstance.getPageController().getNewOrder().putExtra("new_order_issue", newspaper.getCid() + formatDate(date));
		startActivityForResult(intent, REQUEST_ORDER);
	}

	private static String formatDate(Date date) {
		// Locale.US keeps the digits ASCII whatever the device locale.
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
	}

	/**
	 * The countries with their flags and title counts.
	 */
	private class CountriesAdapter extends ArrayAdapter<Country> {

		CountriesAdapter(List<Country> countries) {
			// Resource id 0 because getView always inflates its own row layout.
			super(LocalStore.this, 0, countries);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycles convertView and inflates the grid or list row to match the store layout.
			View view = convertView != null ? convertView : getLayoutInflater().inflate(
					GlobalConfiguration.GRID_VIEW_SUPPORT ? R.layout.country_grid_item : R.layout.country_list_item, parent, false);
			Country country = getItem(position);
			mImageLoader.loadFlag((ImageView) view.findViewById(R.id.country_flag), country);
			((TextView) view.findViewById(R.id.country_name)).setText(country.getName());
			((TextView) view.findViewById(R.id.country_count)).setText(String.valueOf(country.getNewspapersCount()));
			return view;
		}
	}
}
