/*
 * Static helpers for the countries table, keyed by service: deleteAll and insertCountries write
 * through a database the caller passes in, while the two readers go through CatalogDb.query. The
 * service id is always bound as the first query parameter.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.Country;

import java.util.Collection;

/**
 * Countries table.
 */
public class CountryDbAdapter {

	public static void deleteAll(SQLiteDatabase db, long serviceId) {
		CatalogDb.deleteAll(db, "countries", serviceId);
	}

	public static void insertCountries(SQLiteDatabase db, Collection<Country> countries) {
		for (Country country : countries) {
			ContentValues values = new ContentValues();
			values.put("service_id", country.getServiceId());
			values.put("iso_code", country.getISOCode());
			values.put("name", country.getName());
			// insertOrThrow raises an SQLException on a failed row, which stops the loop with
			// earlier countries already written.
			db.insertOrThrow("countries", null, values);
		}
	}

	/**
	 * Columns service_id, iso_code and name, by name.
	 */
	public static Cursor getCountries(long serviceId) {
		return CatalogDb.query("SELECT * FROM countries WHERE service_id = ? ORDER BY name", serviceId);
	}

	public static Cursor getCountry(long serviceId, String isoCode) {
		// Both the service and the ISO code must match, so an unknown code gives an empty cursor
		// rather than null.
		return CatalogDb.query("SELECT * FROM countries WHERE service_id = ? AND iso_code = ?", serviceId, isoCode);
	}
}
