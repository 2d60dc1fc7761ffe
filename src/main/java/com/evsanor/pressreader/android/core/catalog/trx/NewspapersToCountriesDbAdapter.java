/*
 * Joins the newspapers_to_countries link rows to either newspapers or countries. Each join matches
 * on service_id plus the key, so rows from different services never pair up. Parameters bind as
 * service id first, then the ISO code or cid.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * SQLite implementation of the newspaper-to-country links. The count takes main titles only, as
 * the store lists them.
 */
public class NewspapersToCountriesDbAdapter extends NewspapersToCountriesDbAdapterBase {

	/**
	 * Callers append extra conditions or ORDER BY after this WHERE clause.
	 */
	private static final String JOIN = " FROM newspapers n JOIN newspapers_to_countries l"
			+ " ON l.service_id = n.service_id AND l.cid = n.cid WHERE l.service_id = ? AND l.iso_code = ?";

	@Override
	public void deleteAll(SQLiteDatabase db, long serviceId) {
		CatalogDb.deleteAll(db, "newspapers_to_countries", serviceId);
	}

	@Override
	public int getNewspapersCount(long serviceId, String isoCode) {
		// IFNULL treats a NULL supplement_name the same as '', so both count as main titles; a row
		// named "Sports" is skipped.
		return CatalogDb.count("SELECT COUNT(*)" + JOIN + " AND IFNULL(n.supplement_name, '') = ''", serviceId, isoCode);
	}

	@Override
	public Cursor getNewspapers(long serviceId, String isoCode) {
		// Unlike the count, this list includes supplements linked to the country.
		return CatalogDb.query("SELECT n.*" + JOIN + " ORDER BY n.title", serviceId, isoCode);
	}

	@Override
	public Cursor getCountries(long serviceId, String cid) {
		return CatalogDb.query("SELECT c.* FROM countries c JOIN newspapers_to_countries l"
				+ " ON l.service_id = c.service_id AND l.iso_code = c.iso_code WHERE l.service_id = ? AND l.cid = ?"
				+ " ORDER BY c.name", serviceId, cid);
	}
}
