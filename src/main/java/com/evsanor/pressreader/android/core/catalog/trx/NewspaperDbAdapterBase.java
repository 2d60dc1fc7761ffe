package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.Newspaper;

import java.util.List;

/**
 * Newspapers table. Cursor methods leave the shared database open for the reader to close;
 * methods taking a database run inside the caller's transaction and do not close it.
 */
public abstract class NewspaperDbAdapterBase {

	public abstract void deleteAll(SQLiteDatabase db, long serviceId);

	/**
	 * Also inserts the newspaper-to-country links of each title.
	 */
	public abstract void insertNewspapers(SQLiteDatabase db, List<Newspaper> newspapers);

	/**
	 * Columns language and, optionally, news_count.
	 */
	public abstract Cursor getLanguages(long serviceId);

	public abstract int getNewspapersCountByLanguage(long serviceId, String language);

	public abstract Cursor getNewspapersByLanguage(long serviceId, String language);

	public abstract Cursor getNewspapers(long serviceId);

	public abstract Cursor getNewspaper(long serviceId, String cid);

	public abstract int getNewspapersCount(long serviceId);

	public abstract int countSupplements(long serviceId, String cid);

	public abstract Cursor getSupplements(long serviceId, String cid);

	public abstract Cursor getFavoriteNewspapers(long serviceId);

	public abstract Cursor getFilteredByTitle(long serviceId, String filterByTitle);

	public abstract void updateFavorite(String cid, boolean isFavorite);
}
