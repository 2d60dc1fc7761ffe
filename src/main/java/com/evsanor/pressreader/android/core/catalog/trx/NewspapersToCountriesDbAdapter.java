package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * SQLite implementation of the newspaper-to-country links (issue #5).
 */
public class NewspapersToCountriesDbAdapter extends NewspapersToCountriesDbAdapterBase {

	@Override
	public void deleteAll(SQLiteDatabase db, long serviceId) {
		throw new UnsupportedOperationException("issue #5");
	}

	@Override
	public int getNewspapersCount(long serviceId, String isoCode) {
		throw new UnsupportedOperationException("issue #5");
	}

	@Override
	public Cursor getNewspapers(long serviceId, String isoCode) {
		throw new UnsupportedOperationException("issue #5");
	}

	@Override
	public Cursor getCountries(long serviceId, String cid) {
		throw new UnsupportedOperationException("issue #5");
	}
}
