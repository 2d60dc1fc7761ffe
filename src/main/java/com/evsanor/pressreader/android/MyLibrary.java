/*
 * Shows the items from MyLibraryItem.getItems in mItems, sorted by issue date string or by title,
 * with the choice stored in the user settings. onCreate binds a DownloadServiceHelper, whose
 * progress and completion callbacks only redraw the rows. It then runs autoCleanUp and refresh;
 * refresh reloads the list from the server and, when done, redraws it, starts downloads and
 * handles the issue_id extra once. Taps and the context menu go through open, order and
 * confirmDelete, and a successful order refreshes the list. mDestroyed keeps late callbacks from
 * touching views after onDestroy, which also unbinds the helper and shuts down the image loader.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.DownloadServiceHelper;
import com.evsanor.pressreader.android.core.GlobalConfiguration;
import com.evsanor.pressreader.android.core.ImageLoaderManager;
import com.evsanor.pressreader.android.core.MyLibraryItem;
import com.evsanor.pressreader.android.core.OrderHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The user's library of ordered and advised issues: refreshed from the server on start, downloaded
 * through DownloadService, opened in the reader. An "issue_id" extra (the item's row id, from the
 * widget or the download notification) scrolls to that item and offers an advice item for order.
 */
public class MyLibrary extends Activity {

	/**
	 * Passed when starting the reader and matched in onActivityResult.
	 */
	private static final int REQUEST_READ = 1;
	/**
	 * Stored in the user settings' custom preferences; by date is the default.
	 */
	private static final String KEY_SORT_BY_DATE = "mylibrary_sort_by_date";
	/**
	 * A long, so days * DAY is computed in long: 30 days is 2,592,000,000 ms, above the int
	 * maximum of 2,147,483,647.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * A sorted snapshot rebuilt by showItems; list and context menu positions index into it.
	 */
	private final List<MyLibraryItem> mItems = new ArrayList<MyLibraryItem>();
	private final ItemsAdapter mAdapter = new ItemsAdapter();
	private DownloadServiceHelper mHelper;
	private ImageLoaderManager mImageLoader;
	private AbsListView mList;
	private boolean mSortByDate;
	/**
	 * Set first in onDestroy; the refresh and order callbacks check it before touching views.
	 */
	private boolean mDestroyed;
	/**
	 * -1 means no item to show; showIssue resets it after one pass so a later refresh does not
	 * repeat it.
	 */
	private long mIssueId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_library_noparent);
		ViewStub stub = (ViewStub) findViewById(R.id.view_stub);
		stub.setLayoutResource(GlobalConfiguration.GRID_VIEW_SUPPORT ? R.layout.my_library : R.layout.my_library_list);
		stub.inflate();
		mList = (AbsListView) findViewById(android.R.id.list);
		mList.setEmptyView(findViewById(android.R.id.empty));
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mItems, which has the same order as the adapter.
				open(mItems.get(position));
			}
		});
		registerForContextMenu(mList);

		mSortByDate = GApp.sInstance.getUserSettings().getCustom().getBoolean(KEY_SORT_BY_DATE, true);
		findViewById(R.id.mylib_tb_sortbydate_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sort(true);
			}
		});
		findViewById(R.id.mylib_tb_sortbytitle_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sort(false);
			}
		});
		findViewById(R.id.mylib_tb_store).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(GApp.sInstance.getPageController().getLocalStore());
			}
		});
		findViewById(R.id.mylib_tb_settings).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(GApp.sInstance.getPageController().getSettings());
			}
		});

		mImageLoader = new ImageLoaderManager();
		mHelper = new DownloadServiceHelper(this);
		// Both listeners are set before bindService, so no callback is missed.
		mHelper.setOnDownloadProgressListener(new DownloadServiceHelper.OnDownloadProgressListener() {
			public void onDownloadProgress(long id, int progress) {
				mAdapter.notifyDataSetChanged();
			}
		});
		mHelper.setOnDownloadCompleteListener(new DownloadServiceHelper.OnDownloadCompleteListener() {
			public void onDownloadComplete(long id) {
				mAdapter.notifyDataSetChanged();
			}
		});
		mHelper.bindService();

		mIssueId = getIntent().getLongExtra("issue_id", -1);
		// Runs synchronously before refresh starts, so expired items are deleted before the list
		// is first drawn.
		autoCleanUp();
		refresh();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws from the local items on each resume, for example after returning from the
		// reader; at first start this runs before refresh has answered.
		showItems();
	}

	@Override
	protected void onDestroy() {
		mDestroyed = true;
		mHelper.removeOnDownloadProgressListener();
		mHelper.removeOnDownloadCompleteListener();
		mHelper.unbindService();
		mImageLoader.shutdownNow();
		super.onDestroy();
	}

	/**
	 * Lists the server's library, then downloads every item that is not ready.
	 */
	private void refresh() {
		findViewById(R.id.mylibrary_loading).setVisibility(View.VISIBLE);
		MyLibraryItem.refreshItemsList(new MyLibraryItem.OnItemsListUpdatedListener() {
			public void onItemsListUpdated(boolean error) {
				// The server answer can arrive after the activity is gone; then nothing is done.
				if (mDestroyed) {
					return;
				}
				findViewById(R.id.mylibrary_loading).setVisibility(View.GONE);
				showItems();
				mHelper.startDownloading();
				// Runs after showItems so that mIssueId is matched against the freshly sorted
				// mItems.
				showIssue();
			}
		});
	}

	/**
	 * Removes the issues read more than UserSettings.getAutoCleanUp() days ago (-1: never), except
	 * those the user keeps.
	 */
	private void autoCleanUp() {
		int days = GApp.sInstance.getUserSettings().getAutoCleanUp();
		if (days < 0) {
			return;
		}
		boolean deleted = false;
		for (MyLibraryItem item : MyLibraryItem.getItems()) {
			Date opened = item.getIssueOpenDate();
			// The cutoff is now - days * DAY: with days 7, items opened more than 604,800,000 ms
			// ago are removed. Never-opened items have no open date and are kept, and with days 0
			// any opened item is removed.
			if (!item.isPreventAutoCleanup() && opened != null && opened.getTime() < System.currentTimeMillis() - days * DAY) {
				item.delete();
				deleted = true;
			}
		}
		// Widgets are refreshed only when something was deleted.
		if (deleted) {
			MyLibraryWidgetProvider.forceUpdateWidgets(this);
		}
	}

	private void sort(boolean byDate) {
		mSortByDate = byDate;
		GApp.sInstance.getUserSettings().getCustom().edit().putBoolean(KEY_SORT_BY_DATE, byDate).commit();
		showItems();
	}

	private void showItems() {
		mItems.clear();
		mItems.addAll(MyLibraryItem.getItems());
		Collections.sort(mItems, new Comparator<MyLibraryItem>() {
			public int compare(MyLibraryItem a, MyLibraryItem b) {
				// By date compares the issue date strings with b first, so the larger string comes
				// first; by title ignores case.
				return mSortByDate ? b.getIssueDateString().compareTo(a.getIssueDateString())
						: a.getTitle().compareToIgnoreCase(b.getTitle());
			}
		});
		boolean advice = false;
		for (MyLibraryItem item : mItems) {
			// The banner shows if at least one item is an advice item.
			advice |= item.isAdvice();
		}
		findViewById(R.id.mylibrary_advice_banner).setVisibility(advice ? View.VISIBLE : View.GONE);
		((ImageButton) findViewById(R.id.mylib_tb_sortbydate_btn)).setImageResource(mSortByDate ? R.drawable.btn_sort_date_sel : R.drawable.btn_sort_date);
		((ImageButton) findViewById(R.id.mylib_tb_sortbytitle_btn)).setImageResource(mSortByDate ? R.drawable.btn_sort_alphabet : R.drawable.btn_sort_alphabet_sel);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Scrolls to the item of the "issue_id" extra; an advice item is offered for order.
	 */
	private void showIssue() {
		for (int i = 0; i < mItems.size(); i++) {
			if (mItems.get(i).getId() == mIssueId) {
				mList.setSelection(i);
				// An advice item found here goes straight to the order flow.
				if (mItems.get(i).isAdvice()) {
					order(mItems.get(i));
				}
			}
		}
		mIssueId = -1;
	}

	/**
	 * Orders an advice item, reads a semi-ready one, downloads one that is neither.
	 */
	private void open(MyLibraryItem item) {
		if (item.isAdvice()) {
			order(item);
		} else if (item.isSemiReady()) {
			// Made current first, because the reader side and onActivityResult both read
			// MyLibraryItem.getCurrent.
			item.setAsCurrent();
			startActivityForResult(GApp.sInstance.getPageController().getNewspaperView().putExtra("id", item.getId()), REQUEST_READ);
		} else if (!item.isDownloading()) {
			mHelper.startDownloading(item.getId());
		}
	}

	private void order(MyLibraryItem item) {
		// A new helper is built for each order, with listeners bound to this activity.
		OrderHelper helper = GApp.sInstance.getAccountController().createOrderHelper();
		helper.setActivity(this);
		helper.setIssue(item.getIssueId());
		helper.setOrderCompleteListener(new OrderHelper.OnOrderCompleteListener() {
			public void onOrderComplete(boolean succeeded) {
				// Refreshes only after success and only while the activity exists, so the ordered
				// issue appears.
				if (succeeded && !mDestroyed) {
					refresh();
				}
			}
		});
		helper.setAuthorizationListener(new OrderHelper.OnAuthorizationListener() {
			public void onAuthorize() {
				startActivity(GApp.sInstance.getPageController().getAuthorization());
			}

			public void onRegister() {
				startActivity(GApp.sInstance.getPageController().getRegistrationIntent());
			}
		});
		helper.adviseOrder(item.getIssueId());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The item made current by open is the one the reader's result code refers to.
		final MyLibraryItem item = MyLibraryItem.getCurrent();
		if (requestCode != REQUEST_READ || item == null) {
			return;
		}
		// Only these two codes are handled; other results, including RESULT_CANCELED, are ignored.
		if (resultCode == NewspaperView.RESULT_NO_PAGES_INFORMATION_FOUND) {
			new AlertDialog.Builder(this).setMessage(R.string.dlg_no_layout_available_yet)
					.setPositiveButton(R.string.btn_ok, null).show();
		} else if (resultCode == NewspaperView.RESULT_FILES_CONSISTENCY_CHECK_FAILED) {
			new AlertDialog.Builder(this).setMessage(R.string.error_missing_or_corrupted_files)
					.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Yes deletes the item's files, downloads it again and redraws the
							// list.
							item.deleteFiles();
							mHelper.startDownloading(item.getId());
							showItems();
						}
					})
					.setNegativeButton(R.string.btn_no, null).show();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MyLibraryItem item = mItems.get(((AdapterContextMenuInfo) menuInfo).position);
		getMenuInflater().inflate(R.menu.mylibitem_context_menu, menu);
		menu.setHeaderTitle(item.getTitle());
		// Open shows only for semi-ready items and Download only for items that are not ready;
		// neither shows for advice items. The keep toggle's title names the opposite of the
		// current state.
		menu.findItem(R.id.mylibitem_contextmenu_open).setVisible(item.isSemiReady() && !item.isAdvice());
		menu.findItem(R.id.mylibitem_contextmenu_download).setVisible(!item.isReady() && !item.isAdvice());
		menu.findItem(R.id.mylibitem_contextmenu_prevent_autocleanup).setTitle(
				item.isPreventAutoCleanup() ? R.string.menu_issue_autocleanup : R.string.menu_issue_prevent_autocleanup);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		MyLibraryItem item = mItems.get(((AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
		switch (menuItem.getItemId()) {
			case R.id.mylibitem_contextmenu_open:
				open(item);
				return true;
			case R.id.mylibitem_contextmenu_download:
				mHelper.startDownloading(item.getId());
				return true;
			case R.id.mylibitem_contextmenu_prevent_autocleanup:
				item.setPreventAutoCleanup(!item.isPreventAutoCleanup());
				return true;
			case R.id.mylibitem_contextmenu_delete:
				confirmDelete(R.string.dlg_confirm_delete_my_library_item, Collections.singletonList(item));
				return true;
			case R.id.mylibitem_contextmenu_delete_all:
				// A copy, because showItems clears and refills mItems after the deletion, while
				// the dialog still holds this list.
				confirmDelete(R.string.dlg_confirm_delete_my_library_all_items, new ArrayList<MyLibraryItem>(mItems));
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}
	}

	private void confirmDelete(int message, final List<MyLibraryItem> items) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						for (MyLibraryItem item : items) {
							item.delete();
						}
						// Widgets are refreshed after the deletion, then the list is rebuilt.
						MyLibraryWidgetProvider.forceUpdateWidgets(MyLibrary.this);
						showItems();
					}
				})
				.setNegativeButton(R.string.btn_no, null).show();
	}

	private class ItemsAdapter extends BaseAdapter {

		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		public long getItemId(int position) {
			return mItems.get(position).getId();
		}

		public View getView(int position, View view, ViewGroup parent) {
			// Inflates only when there is no recycled view, choosing the grid or list row to match
			// the stub layout.
			if (view == null) {
				view = getLayoutInflater().inflate(GlobalConfiguration.GRID_VIEW_SUPPORT ? R.layout.my_library_grid_item
						: R.layout.my_library_list_item, parent, false);
			}
			final MyLibraryItem item = mItems.get(position);
			ImageView thumbnail = (ImageView) view.findViewById(R.id.mylibitem_thumbnail);
			if (GlobalConfiguration.GRID_VIEW_SUPPORT) {
				mImageLoader.loadThumbnailGrid(thumbnail, item);
			} else {
				mImageLoader.loadThumbnailList(thumbnail, item);
			}
			((TextView) view.findViewById(R.id.mylibitem_title)).setText(item.getTitle());
			Date date = item.getIssueDate();
			((TextView) view.findViewById(R.id.mylibitem_date)).setText(
					date == null ? "" : new SimpleDateFormat(getString(R.string.date_format_1)).format(date));
			TextView pages = (TextView) view.findViewById(R.id.mylibitem_pages);
			// Only one of the two row layouts may have a pages field, so a missing one is skipped.
			if (pages != null) {
				pages.setText(getString(R.string.pages, item.getPagesCount()));
			}
			ProgressBar progress = (ProgressBar) view.findViewById(R.id.mylibitem_progress);
			// The progress bar shows only while an item that is not advice is not yet ready.
			progress.setVisibility(item.isReady() || item.isAdvice() ? View.GONE : View.VISIBLE);
			progress.setProgress(item.getProgress());
			view.findViewById(R.id.mylibrary_thumbnail_new_label).setVisibility(
					item.isOpened() || item.isAdvice() ? View.GONE : View.VISIBLE);
			((ImageView) view.findViewById(R.id.mylibitem_smart)).setImageResource(
					item.getEnableSmart() ? R.drawable.img_smart : R.drawable.img_smart_dis);
			View listen = view.findViewById(R.id.mylibitem_radio_listen);
			listen.setVisibility(item.canListen() ? View.VISIBLE : View.GONE);
			// Listeners are set again on every bind because rows are recycled; each one captures
			// the item for this position.
			listen.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(GApp.sInstance.getPageController().getRadio(item.getTitle(), item.getCid(), item.getIssueDateString()));
				}
			});
			View advice = view.findViewById(R.id.mylibitem_download_advice);
			advice.setVisibility(item.isAdvice() ? View.VISIBLE : View.GONE);
			advice.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					order(item);
				}
			});
			return view;
		}
	}
}
