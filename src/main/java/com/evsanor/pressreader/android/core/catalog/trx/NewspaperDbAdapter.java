package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.Newspaper;

import java.util.List;

/**
 * SQLite implementation of the newspapers table (issue #5).
 */
public class NewspaperDbAdapter extends NewspaperDbAdapterBase {

	@Override
	public void deleteAll(SQLiteDatabase db, long serviceId) {
		throw new UnsupportedOperationException("issue #5");
	}

	@Override
	public void insertNewspapers(SQLiteDatabase db, List<Newspaper> newspapers) {
		throw new UnsupportedOperationException("issue #5");
	}

	@Override
	public Cursor getLanguages(long serviceId) {
		throw new UnsupportedOperationException("issue #5");
	}

	@Override
	public int getNewspapersCountByLanguage(long serviceId, String language) {
		throw new UnsupportedOperationException("issue #5");
	}

	@Override
	public Cursor getNewspapersByLanguage(long serviceId, String language) {
		throw new UnsupportedOperationException("issue #5");
	}

	@Override
	public Cursor getNewspapers(long serviceId) {
		throw new UnsupportedOperationException("issue #5");
	}

	@Override
	public Cursor getNewspaper(long serviceId, String cid) {
		throw new UnsupportedOperationException("issue #5");
	}

	@Override
	public int getNewspapersCount(long serviceId) {
		throw new UnsupportedOperationException("issue #5");
	}

	@Override
	public int countSupplements(long serviceId, String cid) {
		throw new UnsupportedOperationException("issue #5");
	}

	@Override
	public Cursor getSupplements(long serviceId, String cid) {
		throw new UnsupportedOperationException("issue #5");
	}

	@Override
	public Cursor getFavoriteNewspapers(long serviceId) {
		throw new UnsupportedOperationException("issue #5");
	}

	@Override
	public Cursor getFilteredByTitle(long serviceId, String filterByTitle) {
		throw new UnsupportedOperationException("issue #5");
	}

	@Override
	public void updateFavorite(String cid, boolean isFavorite) {
		throw new UnsupportedOperationException("issue #5");
	}
}
