package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Links between newspapers and countries. Cursor methods leave the shared database open for the
 * reader to close.
 */
public abstract class NewspapersToCountriesDbAdapterBase {

	public abstract void deleteAll(SQLiteDatabase db, long serviceId);

	public abstract int getNewspapersCount(long serviceId, String isoCode);

	/**
	 * All newspaper columns of the titles linked to the country.
	 */
	public abstract Cursor getNewspapers(long serviceId, String isoCode);

	/**
	 * Country columns of the countries linked to the title.
	 */
	public abstract Cursor getCountries(long serviceId, String cid);
}
