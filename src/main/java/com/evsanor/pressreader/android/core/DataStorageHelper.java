package com.evsanor.pressreader.android.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.util.Log;

import com.evsanor.pressreader.android.GApp;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Where the app keeps its files and its one SQLite database.
 * <p>
 * Files go to the app's folder on external storage while it is writable; otherwise to internal
 * storage when the user allowed it (UserSettings.isInternalStorageAvailable) or the caller asks
 * for it. The database lives in the app's internal databases folder; each adapter creates its
 * own table in it (CREATE TABLE IF NOT EXISTS). Every getDatabase() is paired with a
 * closeDatabase(); the database is closed when the last user is done.
 */
public class DataStorageHelper {

	private static final String TAG = "DataStorageHelper";
	private static final String DATABASE_NAME = "app.db";

	public interface OnExternalStorageStateChangedListener {
		void onExternalStorageStateChanged(boolean available, boolean writeable);
	}

	private static final Map<Object, OnExternalStorageStateChangedListener> sListeners =
			new LinkedHashMap<Object, OnExternalStorageStateChangedListener>();

	private static SQLiteDatabase sDatabase;
	private static int sDatabaseUsers;
	private static BroadcastReceiver sReceiver;

	/**
	 * Run once at start-up on the main thread: creates the folders and listens to storage changes.
	 */
	public static synchronized void create() {
		getDataDir(true);
		getCacheDir();
		if (sReceiver == null) {
			sReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					notifyListeners();
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			filter.addAction(Intent.ACTION_MEDIA_SHARED);
			filter.addDataScheme("file");
			GApp.sInstance.registerReceiver(sReceiver, filter);
		}
	}

	private static boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean isExternalStorageWriteable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The base folder for downloaded files, created if missing.
	 *
	 * @param allowInternal use internal storage when external storage is not writable, even if the
	 *            user did not allow it (small files the app cannot work without)
	 * @return null when no storage may be used
	 */
	public static File getDataDir(boolean allowInternal) {
		File dir = null;
		if (isExternalStorageWriteable()) {
			dir = GApp.sInstance.getExternalFilesDir(null);
		}
		if (dir == null && (allowInternal || GApp.sInstance.getUserSettings().isInternalStorageAvailable())) {
			dir = GApp.sInstance.getFilesDir();
		}
		if (dir != null && !dir.exists() && !dir.mkdirs()) {
			Log.w(TAG, "cannot create " + dir);
		}
		return dir;
	}

	/**
	 * The cache folder: on external storage while it is writable, else internal. It always exists.
	 */
	public static File getCacheDir() {
		File dir = null;
		if (isExternalStorageWriteable()) {
			dir = GApp.sInstance.getExternalCacheDir();
		}
		if (dir == null) {
			dir = GApp.sInstance.getCacheDir();
		}
		if (!dir.exists() && !dir.mkdirs()) {
			Log.w(TAG, "cannot create " + dir);
		}
		return dir;
	}

	/**
	 * Opens the database (or reuses the open one) for one user, who must call closeDatabase()
	 * when done. Null when it cannot be opened.
	 */
	public static synchronized SQLiteDatabase getDatabase() {
		try {
			if (sDatabase == null || !sDatabase.isOpen()) {
				sDatabase = GApp.sInstance.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
				sDatabaseUsers = 0;
			}
			sDatabaseUsers++;
			return sDatabase;
		} catch (SQLiteException e) {
			Log.e(TAG, "cannot open the database", e);
			return null;
		}
	}

	/**
	 * getDatabase() with the tables of the given CREATE TABLE IF NOT EXISTS statements in place.
	 */
	public static SQLiteDatabase getDatabase(String... createTables) {
		SQLiteDatabase db = getDatabase();
		if (db != null) {
			try {
				for (String sql : createTables) {
					db.execSQL(sql);
				}
			} catch (SQLException e) {
				closeDatabase();
				throw e;
			}
		}
		return db;
	}

	/**
	 * Ends one use of getDatabase(); closes the database after the last one. Extra calls are harmless.
	 */
	public static synchronized void closeDatabase() {
		if (sDatabaseUsers > 0) {
			sDatabaseUsers--;
		}
		if (sDatabaseUsers == 0 && sDatabase != null) {
			sDatabase.close();
			sDatabase = null;
		}
	}

	/**
	 * Calls the listener on the main thread when external storage is mounted or removed. One
	 * listener per owner; a new one replaces the old.
	 */
	public static void addOnExternalStorageStateChangedListener(Object owner, OnExternalStorageStateChangedListener listener) {
		synchronized (sListeners) {
			sListeners.put(owner, listener);
		}
	}

	public static void removeOnExternalStorageStateChangedListener(Object owner) {
		synchronized (sListeners) {
			sListeners.remove(owner);
		}
	}

	private static void notifyListeners() {
		ArrayList<OnExternalStorageStateChangedListener> listeners;
		synchronized (sListeners) {
			listeners = new ArrayList<OnExternalStorageStateChangedListener>(sListeners.values());
		}
		boolean available = isExternalStorageAvailable();
		boolean writeable = isExternalStorageWriteable();
		for (OnExternalStorageStateChangedListener listener : listeners) {
			listener.onExternalStorageStateChanged(available, writeable);
		}
	}
}
