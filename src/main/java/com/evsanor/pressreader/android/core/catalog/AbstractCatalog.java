package com.evsanor.pressreader.android.core.catalog;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.Service;

import java.util.Date;

/**
 * Base of a per-service catalog stored in the database: loading, the update date kept under
 * getCatalogUpdateKey() + "_" + service id, and deletion.
 */
public abstract class AbstractCatalog {

	private static final int RETRY_INTERVAL = 60 * 1000;

	protected Service mService;
	/**
	 * Null until counted.
	 */
	protected Boolean mIsEmpty;
	protected volatile boolean mIsUpdating;
	private volatile boolean mIsDeletePending;

	protected CatalogBase.OnCatalogLoadedListener mOnCatalogLoadedListener;

	/**
	 * Loads the catalog from the server into the database; true on success.
	 */
	protected abstract boolean load();

	protected abstract void postDelete();

	/**
	 * Runs inside the caller's transaction.
	 */
	protected abstract void deleteDatabaseRecords(SQLiteDatabase db);

	public abstract long getCatalogUpdateInterval();

	public abstract String getCatalogUpdateKey();

	public boolean isUpdating() {
		return mIsUpdating;
	}

	/**
	 * Loads in the background unless a load runs; when offline or after a failed load, tries again
	 * a minute later. Success records the date and tells the listener.
	 */
	public void update() {
		if (mIsUpdating)
			return;
		if (!NetworkConnectionChecker.isNetworkAvailable()) {
			updateLater();
			return;
		}
		mIsUpdating = true;
		new AsyncTask<Void, Void, Boolean>() {
			protected Boolean doInBackground(Void... params) {
				return load();
			}

			protected void onPostExecute(Boolean result) {
				mIsUpdating = false;
				if (mIsDeletePending) {
					delete();
				} else if (result) {
					GApp.sInstance.getUserSettings().getCustom().edit()
						.putLong(getCatalogUpdateKey() + "_" + mService.getId(), new Date().getTime())
						.commit();
					mIsEmpty = null;
					if (mOnCatalogLoadedListener != null)
						mOnCatalogLoadedListener.onCatalogLoaded();
				} else {
					updateLater();
				}
			}
		}.execute();
	}

	private void updateLater() {
		HandlerHolder.getHandler().postDelayed(new Runnable() {
			public void run() {
				update();
			}
		}, RETRY_INTERVAL);
	}

	/**
	 * Deletes the records in one transaction, then postDelete(); during a load, once it ends.
	 */
	public void delete() {
		if (mIsUpdating) {
			mIsDeletePending = true;
			return;
		}
		mIsDeletePending = false;
		SQLiteDatabase db = DataStorageHelper.getDatabase();
		if (db != null) {
			try {
				db.beginTransaction();
				deleteDatabaseRecords(db);
				db.setTransactionSuccessful();
				mIsEmpty = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.endTransaction();
				DataStorageHelper.closeDatabase();
			}
		}
		postDelete();
	}

	public void removeOnCatalogLoadedListener() {
		mOnCatalogLoadedListener = null;
	}
}
