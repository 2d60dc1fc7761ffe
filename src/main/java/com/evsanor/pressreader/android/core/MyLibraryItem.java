/*
 * Keeps the issues of the user's library as rows of one SQLite table, split by service, with a
 * static in-memory list that is loaded on first use and reloaded when the active service changes.
 * refreshItemsList runs get-library on a single-thread executor and merges the answer into that
 * list: new entries are inserted, known ones saved, and advice items no longer listed removed; the
 * outcome is then posted to the main thread. download fetches an issue's files one by one into its
 * folder, moves the state from none to semi-ready to ready, and reports percent ranges to one
 * listener. Each setter of stored state rewrites the row at once, opening and closing the shared
 * database around the write.
 */
package com.evsanor.pressreader.android.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.sax.StartElementListener;
import android.util.Log;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.layout.Issue;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One issue in the user's library (ordered or advised): its files, download state and reading
 * position, kept in the my_library table per service.
 * <p>
 * The server lists the library (get-library) with the address of each file of an issue; the files
 * go to issues/&lt;issue id&gt;/ in the data folder. An issue can be opened (semi-ready) once its
 * thumbnail, layout and pages zip are there, and is ready when its zooms zip (and PDF, when it has
 * one and PDF is supported) are there too. An advice item downloads its thumbnail only.
 */
public class MyLibraryItem {

	/**
	 * Called on the thread that runs download(), not on the UI thread; percent runs from 0 to 100
	 * across the ranges that fetchFiles gives each file.
	 */
	public interface OnDownloadProgressListener {
		void onDownloadProgress(int percent);
	}

	public interface OnItemsListUpdatedListener {
		/**
		 * True when get-library failed or no service was active; the list then keeps the items it
		 * held before.
		 */
		void onItemsListUpdated(boolean error);
	}

	public interface OnLayoutLoadedListener {
		void onLayoutLoaded();
	}

	private static final String TAG = "MyLibraryItem";
	private static final String TABLE = "my_library";
	/**
	 * Every database access passes this statement to getDatabase, so whichever access comes first
	 * creates the table. Rows of all services share it and are told apart by service_id.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, service_id INTEGER NOT NULL, issue_id TEXT NOT NULL, "
			+ "cid TEXT, title TEXT, issue_date TEXT, is_advice INTEGER, is_opened INTEGER, open_date INTEGER, "
			+ "current_page INTEGER, pages_count INTEGER, layout_version INTEGER, enable_smart INTEGER, "
			+ "is_language_supported INTEGER, sound_disabled INTEGER, is_right_to_left INTEGER, "
			+ "has_smart_layout INTEGER, certificate TEXT, prevent_autocleanup INTEGER, state INTEGER, "
			+ "thumbnail_url TEXT, layout_url TEXT, pages_url TEXT, zooms_url TEXT, pdf_url TEXT)";

	/**
	 * The values are ordered: isSemiReady compares with >=, so a ready item counts as semi-ready
	 * too. The value is stored in the state column.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_SEMI_READY = 1;
	private static final int STATE_READY = 2;
	private static final int TIMEOUT = 30000;
	/**
	 * Milliseconds between two tries of an endless download.
	 */
	private static final int RETRY_DELAY = 5000;

	/** The items of sServiceId, loaded from the database on first use. */
	private static List<MyLibraryItem> sItems;
	/**
	 * The service id that sItems was loaded for; -1 when no service was active at load time.
	 */
	private static long sServiceId;
	/**
	 * Read and written under the class lock, like sItems.
	 */
	private static MyLibraryItem sCurrent;
	/** Library requests run one after another, so a removal reaches the server before the next list. */
	private static final ExecutorService sRequests = Executors.newSingleThreadExecutor();

	/**
	 * Row id: 0 for an item that was never inserted, which is how updateItems tells a new item
	 * from a stored one; SQLiteDatabase.insert sets -1 when it fails.
	 */
	private long mId;
	private long mServiceId;
	private String mIssueId;
	private String mCid;
	private String mTitle;
	private String mDate;
	private boolean mIsAdvice;
	private boolean mIsOpened;
	private long mOpenDate;
	/**
	 * Starts at 1 because page numbers are 1-based; a loaded row overwrites it.
	 */
	private int mCurrentPage = 1;
	private int mPagesCount;
	private int mLayoutVersion;
	private boolean mEnableSmart;
	/**
	 * Kept as the server's integer; canListen treats only 1 as supported.
	 */
	private int mIsLanguageSupported;
	private int mSoundDisabled;
	private boolean mIsRightToLeft;
	private boolean mHasSmartLayout;
	private String mCertificate;
	private boolean mPreventAutoCleanup;
	/**
	 * Volatile because a download thread writes it while other threads read isReady and
	 * isSemiReady.
	 */
	private volatile int mState;
	private String mThumbnailUrl;
	private String mLayoutUrl;
	private String mPagesUrl;
	private String mZoomsUrl;
	private String mPdfUrl;

	/**
	 * Set and cleared only by download(), so each item runs one download at a time.
	 */
	private volatile boolean mDownloading;
	/**
	 * Checked between read buffers in fetch and before every retry; each new download clears it.
	 */
	private volatile boolean mStop;
	private volatile int mProgress;
	/**
	 * report copies it into a local first, so a listener removed from another thread cannot turn
	 * null between the check and the call.
	 */
	private volatile OnDownloadProgressListener mListener;
	/**
	 * updateVotingData replaces the whole map and never changes one it has published, so readers
	 * need no lock.
	 */
	private volatile Map<String, Integer[]> mVotes;
	private Issue mLayout;

	private MyLibraryItem() {
	}

	/**
	 * All items of the active service, as a snapshot.
	 */
	public static synchronized List<MyLibraryItem> getItems() {
		// The cache is keyed by service id: when the active service changes, for example from 3 to
		// 5, the next call reloads the rows of service 5.
		Service service = Service.getActive();
		long serviceId = service == null ? -1 : service.getId();
		if (sItems == null || sServiceId != serviceId) {
			sItems = load(serviceId);
			sServiceId = serviceId;
		}
		// A copy, so callers can iterate it while insert and remove change sItems under the class
		// lock.
		return new ArrayList<MyLibraryItem>(sItems);
	}

	/**
	 * Items the widget can show: those that can be opened, oldest issue first; it shows the last one
	 * first.
	 */
	public static List<MyLibraryItem> getForWidgetItems() {
		List<MyLibraryItem> items = new ArrayList<MyLibraryItem>();
		for (MyLibraryItem item : getItems()) {
			// Advice items are left out; fetchFiles returns before it sets any state for them.
			if (item.isSemiReady() && !item.isAdvice()) {
				items.add(item);
			}
		}
		Collections.sort(items, new Comparator<MyLibraryItem>() {
			public int compare(MyLibraryItem a, MyLibraryItem b) {
				// Issue dates are yyyyMMdd digit strings of equal length, so comparing them as
				// text orders them like the dates they stand for.
				return a.mDate.compareTo(b.mDate);
			}
		});
		return items;
	}

	/**
	 * Null for a null or unknown issue id.
	 */
	public static MyLibraryItem findItem(String issueId) {
		for (MyLibraryItem item : getItems()) {
			// equals(null) is false, so a null id finds nothing and the method returns null.
			if (item.mIssueId.equals(issueId)) {
				return item;
			}
		}
		return null;
	}

	public static MyLibraryItem findItem(String cid, Date date) {
		// Builds the issue id as cid followed by the date in yyyyMMdd; the US locale keeps the
		// digits ASCII.
		return findItem(cid + new SimpleDateFormat("yyyyMMdd", Locale.US).format(date));
	}

	public static MyLibraryItem findItemById(long id) {
		for (MyLibraryItem item : getItems()) {
			if (item.mId == id) {
				return item;
			}
		}
		return null;
	}

	/**
	 * The item last passed to setAsCurrent().
	 */
	public static synchronized MyLibraryItem getCurrent() {
		return sCurrent;
	}

	/**
	 * Fetches the user's library from the server; the listener is called on the main thread.
	 */
	public static void refreshItemsList(final OnItemsListUpdatedListener listener) {
		// Runs on the single request thread, after any removal queued earlier by delete().
		sRequests.execute(new Runnable() {
			public void run() {
				boolean error = false;
				try {
					updateItems();
				} catch (Exception e) {
					Log.w(TAG, "cannot refresh the library", e);
					error = true;
				}
				final boolean failed = error;
				// The listener is posted even on failure, and always runs on the main looper.
				HandlerHolder.getHandler().post(new Runnable() {
					public void run() {
						listener.onItemsListUpdated(failed);
					}
				});
			}
		});
	}

	/**
	 * Adds the server's new items, updates the known ones and drops the advice items it no longer
	 * lists (expired or ordered elsewhere).
	 */
	private static void updateItems() throws Exception {
		Service service = Service.getActive();
		if (service == null) {
			throw new IllegalStateException("no active service");
		}
		final List<Attributes> entries = new ArrayList<Attributes>();
		HttpRequestHelper request = new HttpRequestHelper("get-library");
		// Each item's attributes are copied into an AttributesImpl, because the parser reuses its
		// Attributes object once start returns.
		request.getResponseElement().getChild("items").getChild("item").setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				entries.add(new AttributesImpl(attributes));
			}
		});
		// Sent with the same service whose id is stored on new items, so the request's credentials
		// and the rows match.
		request.sendRequest(service);

		Set<String> listed = new HashSet<String>();
		for (Attributes attributes : entries) {
			String issueId = attributes.getValue("issue-id");
			listed.add(issueId);
			// Searches the active service's list, the same service new items are created under.
			MyLibraryItem item = findItem(issueId);
			if (item == null) {
				item = new MyLibraryItem();
				item.mServiceId = service.getId();
				item.mIssueId = issueId;
			}
			// Integer.parseInt throws when pages, layout-version, is-language-supported or
			// sound-disabled is missing or not a number; that fails the whole refresh, and the
			// entries before it stay saved.
			item.update(attributes);
			// insert also adds the item to sItems when the row was created.
			if (item.mId == 0) {
				item.insert();
			} else {
				item.save();
			}
		}
		// This second pass runs after all inserts, so new items are in the snapshot. Only advice
		// items are dropped; ordered issues the server stops listing keep their rows and files.
		for (MyLibraryItem item : getItems()) {
			if (item.mIsAdvice && !listed.contains(item.mIssueId)) {
				item.remove();
			}
		}
	}

	private void update(Attributes attributes) {
		mCid = attributes.getValue("cid");
		mTitle = attributes.getValue("title");
		mDate = attributes.getValue("date");
		// Flag attributes are true only for exactly "1"; a missing attribute gives false.
		mIsAdvice = "1".equals(attributes.getValue("advice"));
		mPagesCount = Integer.parseInt(attributes.getValue("pages"));
		mLayoutVersion = Integer.parseInt(attributes.getValue("layout-version"));
		mEnableSmart = "1".equals(attributes.getValue("enable-smart"));
		mHasSmartLayout = "1".equals(attributes.getValue("smart-layout"));
		mIsLanguageSupported = Integer.parseInt(attributes.getValue("is-language-supported"));
		mSoundDisabled = Integer.parseInt(attributes.getValue("sound-disabled"));
		mIsRightToLeft = "1".equals(attributes.getValue("right-to-left"));
		mCertificate = attributes.getValue("certificate");
		mThumbnailUrl = attributes.getValue("thumbnail-url");
		mLayoutUrl = attributes.getValue("layout-url");
		mPagesUrl = attributes.getValue("pages-url");
		mZoomsUrl = attributes.getValue("zooms-url");
		// A missing zooms-url or pdf-url stays null, which hasZooms and hasPdf read as no such
		// file.
		mPdfUrl = attributes.getValue("pdf-url");
	}

	public long getId() {
		return mId;
	}

	/**
	 * cid + yyyyMMdd.
	 */
	public String getIssueId() {
		return mIssueId;
	}

	public String getCid() {
		return mCid;
	}

	public String getTitle() {
		return mTitle;
	}

	/**
	 * yyyyMMdd.
	 */
	public String getIssueDateString() {
		return mDate;
	}

	public Date getIssueDate() {
		try {
			// A new formatter on each call, because SimpleDateFormat is not thread-safe; text that
			// does not parse gives null.
			return new SimpleDateFormat("yyyyMMdd", Locale.US).parse(mDate);
		} catch (ParseException e) {
			return null;
		}
	}

	public boolean isAdvice() {
		return mIsAdvice;
	}

	public boolean isOpened() {
		return mIsOpened;
	}

	/**
	 * The first opening also records the open date.
	 */
	public void setIsOpened(boolean isOpened) {
		mIsOpened = isOpened;
		// Only the first opening sets the open date; closing the issue or opening it again keeps
		// it.
		if (isOpened && mOpenDate == 0) {
			mOpenDate = System.currentTimeMillis();
		}
		// Each setter rewrites the whole row at once.
		save();
	}

	public Date getIssueOpenDate() {
		return mOpenDate == 0 ? null : new Date(mOpenDate);
	}

	public boolean isPreventAutoCleanup() {
		return mPreventAutoCleanup;
	}

	public void setPreventAutoCleanup(boolean prevent) {
		mPreventAutoCleanup = prevent;
		save();
	}

	public boolean isReady() {
		return mState == STATE_READY;
	}

	/**
	 * Enough is downloaded to open the issue.
	 */
	public boolean isSemiReady() {
		return mState >= STATE_SEMI_READY;
	}

	public boolean isDownloading() {
		return mDownloading;
	}

	public int getProgress() {
		return mProgress;
	}

	/**
	 * Blocking. Reports progress to the listener, and once more after the item becomes ready. With
	 * infinitely it retries after a failure until done or stopped. A second call while the item
	 * downloads returns at once.
	 */
	public void download(boolean infinitely) {
		synchronized (this) {
			// Check and set happen under the item's lock, so two threads cannot both start a
			// download.
			if (mDownloading) {
				return;
			}
			mDownloading = true;
			// A stop requested before this call is forgotten.
			mStop = false;
		}
		try {
			while (!mStop) {
				try {
					fetchFiles();
					break;
				} catch (IOException e) {
					Log.w(TAG, "cannot download " + mIssueId, e);
					// Without infinitely a single failure ends the download; with it, the next try
					// follows RETRY_DELAY later.
					if (!infinitely || mStop) {
						break;
					}
					Thread.sleep(RETRY_DELAY);
				}
			}
		} catch (InterruptedException e) {
			Log.w(TAG, "download of " + mIssueId + " interrupted");
		} finally {
			// Cleared on every way out, interruption included, so a later call can start again.
			mDownloading = false;
		}
	}

	private void fetchFiles() throws IOException {
		// Wi-Fi only without Wi-Fi fails the try as no network does: the download waits for the next one.
		NetworkInfo network = ((ConnectivityManager) GApp.sInstance.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no network, and that counts as no Wi-Fi
		// too.
		if (GApp.sInstance.getUserSettings().isWifiOnly() && (network == null || network.getType() != ConnectivityManager.TYPE_WIFI)) {
			throw new IOException("Wi-Fi only and no Wi-Fi connection");
		}
		File dir = getDirectory();
		// getDataDir(false) is null when external storage is not writable and the user did not
		// allow internal storage; the try then fails like a network error and, with infinitely, is
		// tried again.
		if (DataStorageHelper.getDataDir(false) == null || (!dir.isDirectory() && !dir.mkdirs())) {
			throw new IOException("cannot create " + dir);
		}
		// Adds the width with '&' when the address already has a query and with '?' otherwise, so
		// "a?x=1" becomes "a?x=1&width=" followed by the thumbnail width.
		fetch(mThumbnailUrl + (mThumbnailUrl.contains("?") ? "&" : "?") + "width=" + GlobalConfiguration.THUMBNAIL_WIDTH,
				getThumbnailFile(), 0, 5);
		if (mIsAdvice) {
			// always is true, so the listener hears 100 even when the progress was already 100.
			report(100, true);
			return;
		}
		fetch(mLayoutUrl, getLayoutFile(), 5, 10);
		fetch(mPagesUrl, getPagesFile(), 10, 60);
		// Only raises the state: an item that is already ready and downloads again is not set back
		// to semi-ready.
		if (mState < STATE_SEMI_READY) {
			setState(STATE_SEMI_READY);
		}
		if (hasZooms()) {
			// Zooms take 60 to 90 percent; without them the progress jumps from 60.
			fetch(mZoomsUrl, getZoomsFile(), 60, 90);
		}
		if (hasPdf() && GApp.sInstance.isPDFSupported()) {
			fetch(mPdfUrl, getPdfFile(), 90, 100);
		}
		// An item becomes ready without its PDF when the device does not support PDF.
		setState(STATE_READY);
		report(100, true);
	}

	/**
	 * Downloads the file unless it is there, through a .part file, reporting from..to percent.
	 */
	private void fetch(String url, File file, int from, int to) throws IOException {
		// A file already there is skipped, so a retry picks up at the first missing file; a
		// half-written file exists only under its .part name.
		if (!file.isFile()) {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				connection.setConnectTimeout(TIMEOUT);
				connection.setReadTimeout(TIMEOUT);
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException(file.getName() + ": HTTP " + connection.getResponseCode());
				}
				// -1 when the server sends no length; progress is then reported only at the end of
				// the range.
				long length = connection.getContentLength();
				File part = new File(file.getPath() + ".part");
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[16384];
					long done = 0;
					int count;
					while ((count = in.read(buffer)) > 0) {
						if (mStop) {
							throw new IOException("stopped");
						}
						out.write(buffer, 0, count);
						done += count;
						if (length > 0) {
							// Example: from 10 to 60 with 3 of 6 MB done gives 10 + 50 * 3 / 6 =
							// 35. The product is computed as a long before the cast, so large byte
							// counts do not overflow.
							report(from + (int) ((to - from) * done / length), false);
						}
					}
				} finally {
					out.close();
					in.close();
				}
				// The rename comes only after both streams are closed, so the final name never
				// names a partial file.
				if (!part.renameTo(file)) {
					throw new IOException("cannot write " + file);
				}
			} finally {
				connection.disconnect();
			}
		}
		// The end of the range is reported for a skipped file too.
		report(to, false);
	}

	private void report(int progress, boolean always) {
		// An unchanged percent is not sent again unless always is set.
		if (always || progress != mProgress) {
			mProgress = progress;
			OnDownloadProgressListener listener = mListener;
			if (listener != null) {
				listener.onDownloadProgress(progress);
			}
		}
	}

	private void setState(int state) {
		mState = state;
		save();
	}

	public void stopDownloading() {
		// Only sets the flag: a running download stops at its next read buffer or before its next
		// retry.
		mStop = true;
	}

	public void setOnDownloadProgressListener(OnDownloadProgressListener listener) {
		mListener = listener;
	}

	public void removeOnDownloadProgressListener() {
		mListener = null;
	}

	private File getDirectory() {
		// Computed on every call, because the data folder moves between external and internal
		// storage as the storage state changes.
		return new File(DataStorageHelper.getDataDir(false), "issues/" + mIssueId);
	}

	public boolean hasThumbnail() {
		return getThumbnailFile().isFile();
	}

	public File getThumbnailFile() {
		return new File(getDirectory(), "thumbnail.png");
	}

	private File getLayoutFile() {
		return new File(getDirectory(), "layout.xml");
	}

	public File getPagesFile() {
		return new File(getDirectory(), "pages.zip");
	}

	public File getZoomsFile() {
		return new File(getDirectory(), "zooms.zip");
	}

	public boolean hasZooms() {
		return mZoomsUrl != null;
	}

	public File getPdfFile() {
		return new File(getDirectory(), "issue.pdf");
	}

	public boolean hasPdf() {
		return mPdfUrl != null;
	}

	public boolean checkPdfFileConsistency() {
		return hasPdf() && getPdfFile().canRead();
	}

	public String getCertificateString() {
		return mCertificate;
	}

	/**
	 * The files the reader needs (layout and pages zip) are there.
	 */
	public boolean checkFilesConsistency() {
		// Zooms and PDF are not checked; layout and pages are enough to open the issue.
		return isSemiReady() && getLayoutFile().isFile() && getPagesFile().isFile();
	}

	/**
	 * Removes the downloaded files; the item stays, to be downloaded again.
	 */
	public void deleteFiles() {
		// Does not wait for a running download; its fetch sees mStop at the next buffer.
		stopDownloading();
		FileUtil.deleteDirectory(getDirectory());
		mProgress = 0;
		setState(STATE_NONE);
	}

	/**
	 * Removes the item: its download, files and row here, and the issue from the server's library.
	 */
	public void delete() {
		// The item is removed here first, then the server request is queued on sRequests, so a
		// refresh queued later reaches the server after the removal.
		remove();
		sRequests.execute(new Runnable() {
			public void run() {
				HttpRequestHelper request = new HttpRequestHelper("remove-from-library");
				// mIssueId is read after remove(), which leaves that field as it was.
				request.setRequestBody("<issue>" + XmlHelper.XmlEncode(mIssueId) + "</issue>");
				try {
					request.sendRequest();
				} catch (Exception e) {
					Log.w(TAG, "cannot remove " + mIssueId + " from the server's library", e);
				}
			}
		});
	}

	private void remove() {
		deleteFiles();
		synchronized (MyLibraryItem.class) {
			if (sItems != null) {
				sItems.remove(this);
			}
			// The current item is cleared when this item is removed.
			if (sCurrent == this) {
				sCurrent = null;
			}
		}
		SQLiteDatabase db = DataStorageHelper.getDatabase(CREATE_TABLE);
		if (db != null) {
			try {
				db.delete(TABLE, "id = ?", new String[] { String.valueOf(mId) });
			} finally {
				DataStorageHelper.closeDatabase();
			}
		}
	}

	/**
	 * Null until loaded.
	 */
	public Issue getLayout() {
		return mLayout;
	}

	public void setLayout(Issue layout) {
		mLayout = layout;
	}

	/**
	 * Calls back on the UI thread, also on failure.
	 */
	public void loadLayout(final OnLayoutLoadedListener listener) {
		// An already loaded layout is still posted instead of called directly, so the listener
		// always runs later on the UI thread.
		if (mLayout != null) {
			HandlerHolder.getHandler().post(new Runnable() {
				public void run() {
					listener.onLayoutLoaded();
				}
			});
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				Issue layout = null;
				try {
					// Reading and parsing run on a thread of their own, away from the UI thread.
					layout = Issue.load(MyLibraryItem.this, getLayoutFile());
				} catch (Exception e) {
					Log.w(TAG, "cannot read the layout of " + mIssueId, e);
				}
				final Issue loaded = layout;
				HandlerHolder.getHandler().post(new Runnable() {
					public void run() {
						// On failure mLayout stays null, so the listener has to check getLayout().
						if (loaded != null) {
							mLayout = loaded;
						}
						listener.onLayoutLoaded();
					}
				});
			}
		}).start();
	}

	public boolean hasSmartLayout() {
		return mHasSmartLayout;
	}

	public int getPagesCount() {
		return mPagesCount;
	}

	/**
	 * 1-based.
	 */
	public int getCurrentPageNumber() {
		return mCurrentPage;
	}

	public void setCurrentPageNumber(int pageNumber) {
		mCurrentPage = pageNumber;
		save();
	}

	public boolean isRightToLeft() {
		return mIsRightToLeft;
	}

	public boolean getEnableSmart() {
		return mEnableSmart;
	}

	/**
	 * 1 when supported.
	 */
	public int getIsLanguageSupported() {
		return mIsLanguageSupported;
	}

	public int getLayoutVersion() {
		return mLayoutVersion;
	}

	/**
	 * 0 when sound is allowed.
	 */
	public int getSoundDisabled() {
		return mSoundDisabled;
	}

	/**
	 * Listening needs smart mode, a supported language, a layout version (or advice) and sound.
	 */
	public boolean canListen() {
		// Example: smart mode on, language 1, sound 0, layout version 0 and not advice gives
		// false.
		return mEnableSmart && mIsLanguageSupported == 1 && (mLayoutVersion > 0 || isAdvice()) && mSoundDisabled == 0;
	}

	public void setAsCurrent() {
		synchronized (MyLibraryItem.class) {
			sCurrent = this;
		}
	}

	/**
	 * Blocking: reads the article votes of this issue from the server (get-issue-votes). On failure
	 * the earlier votes stay.
	 */
	public void updateVotingData() {
		final Map<String, Integer[]> votes = new HashMap<String, Integer[]>();
		HttpRequestHelper request = new HttpRequestHelper("get-issue-votes");
		request.setRequestBody("<issue>" + XmlHelper.XmlEncode(mIssueId) + "</issue>");
		// Integer.valueOf throws on a missing or non-numeric vote attribute; that fails the
		// request, and the earlier votes stay.
		request.getResponseElement().getChild("votes").getChild("article").setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				votes.put(attributes.getValue("article-id"), new Integer[] { Integer.valueOf(attributes.getValue("user-vote")),
						Integer.valueOf(attributes.getValue("like-it-votes")), Integer.valueOf(attributes.getValue("hate-it-votes")) });
			}
		});
		try {
			request.sendRequest();
			// The new map is published only after the whole answer was read.
			mVotes = votes;
		} catch (Exception e) {
			Log.w(TAG, "cannot read the votes of " + mIssueId, e);
		}
	}

	/**
	 * {user vote (1, -1 or 0), like count, hate count} of an article after updateVotingData, or null.
	 */
	public Integer[] getVotingData(String articleId) {
		Map<String, Integer[]> votes = mVotes;
		return votes == null ? null : votes.get(articleId);
	}


	private static List<MyLibraryItem> load(long serviceId) {
		List<MyLibraryItem> items = new ArrayList<MyLibraryItem>();
		SQLiteDatabase db = DataStorageHelper.getDatabase(CREATE_TABLE);
		if (db != null) {
			try {
				// Ordered by id, so the list keeps the order in which the rows were inserted.
				Cursor cursor = db.query(TABLE, null, "service_id = ?", new String[] { String.valueOf(serviceId) }, null, null, "id");
				try {
					while (cursor.moveToNext()) {
						items.add(fromCursor(cursor));
					}
				} finally {
					cursor.close();
				}
			} finally {
				DataStorageHelper.closeDatabase();
			}
		}
		return items;
	}

	private static MyLibraryItem fromCursor(Cursor cursor) {
		MyLibraryItem item = new MyLibraryItem();
		item.mId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
		item.mServiceId = cursor.getLong(cursor.getColumnIndexOrThrow("service_id"));
		item.mIssueId = cursor.getString(cursor.getColumnIndexOrThrow("issue_id"));
		item.mCid = cursor.getString(cursor.getColumnIndexOrThrow("cid"));
		item.mTitle = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		item.mDate = cursor.getString(cursor.getColumnIndexOrThrow("issue_date"));
		item.mIsAdvice = cursor.getInt(cursor.getColumnIndexOrThrow("is_advice")) != 0;
		item.mIsOpened = cursor.getInt(cursor.getColumnIndexOrThrow("is_opened")) != 0;
		item.mOpenDate = cursor.getLong(cursor.getColumnIndexOrThrow("open_date"));
		item.mCurrentPage = cursor.getInt(cursor.getColumnIndexOrThrow("current_page"));
		item.mPagesCount = cursor.getInt(cursor.getColumnIndexOrThrow("pages_count"));
		item.mLayoutVersion = cursor.getInt(cursor.getColumnIndexOrThrow("layout_version"));
		item.mEnableSmart = cursor.getInt(cursor.getColumnIndexOrThrow("enable_smart")) != 0;
		item.mIsLanguageSupported = cursor.getInt(cursor.getColumnIndexOrThrow("is_language_supported"));
		item.mSoundDisabled = cursor.getInt(cursor.getColumnIndexOrThrow("sound_disabled"));
		item.mIsRightToLeft = cursor.getInt(cursor.getColumnIndexOrThrow("is_right_to_left")) != 0;
		item.mHasSmartLayout = cursor.getInt(cursor.getColumnIndexOrThrow("has_smart_layout")) != 0;
		item.mCertificate = cursor.getString(cursor.getColumnIndexOrThrow("certificate"));
		item.mPreventAutoCleanup = cursor.getInt(cursor.getColumnIndexOrThrow("prevent_autocleanup")) != 0;
		item.mState = cursor.getInt(cursor.getColumnIndexOrThrow("state"));
		item.mThumbnailUrl = cursor.getString(cursor.getColumnIndexOrThrow("thumbnail_url"));
		item.mLayoutUrl = cursor.getString(cursor.getColumnIndexOrThrow("layout_url"));
		item.mPagesUrl = cursor.getString(cursor.getColumnIndexOrThrow("pages_url"));
		item.mZoomsUrl = cursor.getString(cursor.getColumnIndexOrThrow("zooms_url"));
		item.mPdfUrl = cursor.getString(cursor.getColumnIndexOrThrow("pdf_url"));
		return item;
	}

	private ContentValues toValues() {
		ContentValues values = new ContentValues();
		values.put("service_id", mServiceId);
		values.put("issue_id", mIssueId);
		values.put("cid", mCid);
		values.put("title", mTitle);
		values.put("issue_date", mDate);
		values.put("is_advice", mIsAdvice ? 1 : 0);
		values.put("is_opened", mIsOpened ? 1 : 0);
		values.put("open_date", mOpenDate);
		values.put("current_page", mCurrentPage);
		values.put("pages_count", mPagesCount);
		values.put("layout_version", mLayoutVersion);
		values.put("enable_smart", mEnableSmart ? 1 : 0);
		values.put("is_language_supported", mIsLanguageSupported);
		values.put("sound_disabled", mSoundDisabled);
		values.put("is_right_to_left", mIsRightToLeft ? 1 : 0);
		values.put("has_smart_layout", mHasSmartLayout ? 1 : 0);
		values.put("certificate", mCertificate);
		values.put("prevent_autocleanup", mPreventAutoCleanup ? 1 : 0);
		values.put("state", mState);
		values.put("thumbnail_url", mThumbnailUrl);
		values.put("layout_url", mLayoutUrl);
		values.put("pages_url", mPagesUrl);
		values.put("zooms_url", mZoomsUrl);
		values.put("pdf_url", mPdfUrl);
		return values;
	}

	private void insert() {
		SQLiteDatabase db = DataStorageHelper.getDatabase(CREATE_TABLE);
		if (db != null) {
			try {
				// SQLiteDatabase.insert returns -1 when it fails, and the item then stays out of
				// sItems.
				mId = db.insert(TABLE, null, toValues());
			} finally {
				DataStorageHelper.closeDatabase();
			}
		}
		synchronized (MyLibraryItem.class) {
			// Added only when the cached list belongs to this item's service; otherwise the next
			// getItems loads it from the table.
			if (mId > 0 && sItems != null && sServiceId == mServiceId) {
				sItems.add(this);
			}
		}
	}

	private void save() {
		SQLiteDatabase db = DataStorageHelper.getDatabase(CREATE_TABLE);
		if (db != null) {
			try {
				// Matches by row id, so an item whose id is 0 or -1 updates no row.
				db.update(TABLE, toValues(), "id = ?", new String[] { String.valueOf(mId) });
			} finally {
				DataStorageHelper.closeDatabase();
			}
		}
	}
}
