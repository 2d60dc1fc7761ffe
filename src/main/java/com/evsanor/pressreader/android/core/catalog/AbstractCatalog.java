package com.evsanor.pressreader.android.core.catalog;

import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.Service;

/**
 * Base of a per-service catalog stored in the database: loading, the update date kept under
 * getCatalogUpdateKey() + "_" + service id, and deletion.
 */
public abstract class AbstractCatalog {

	protected Service mService;
	/**
	 * Null until counted.
	 */
	protected Boolean mIsEmpty;
	protected volatile boolean mIsUpdating;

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

	public void update() {
		throw new UnsupportedOperationException("issue #5");
	}

	public void delete() {
		throw new UnsupportedOperationException("issue #5");
	}

	public void removeOnCatalogLoadedListener() {
		mOnCatalogLoadedListener = null;
	}
}
