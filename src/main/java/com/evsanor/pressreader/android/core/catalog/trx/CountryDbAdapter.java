package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.Country;

import java.util.Collection;

/**
 * Countries table (issue #5).
 */
public class CountryDbAdapter {

	public static void deleteAll(SQLiteDatabase db, long serviceId) {
		throw new UnsupportedOperationException("issue #5");
	}

	public static void insertCountries(SQLiteDatabase db, Collection<Country> countries) {
		throw new UnsupportedOperationException("issue #5");
	}

	/**
	 * Columns service_id, iso_code, name and optionally news_count.
	 */
	public static Cursor getCountries(long serviceId) {
		throw new UnsupportedOperationException("issue #5");
	}

	public static Cursor getCountry(long serviceId, String isoCode) {
		throw new UnsupportedOperationException("issue #5");
	}
}
