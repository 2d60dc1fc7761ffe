/*
 * Stores and reads catalog titles. insertNewspapers writes one newspapers row per title, followed
 * by its newspapers_to_countries link rows. The read and count methods all filter on service_id,
 * mostly through the shared SELECT prefix. updateFavorite differs from the rest because it opens
 * and closes the database itself.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Newspaper;

import java.util.List;

/**
 * SQLite implementation of the newspapers table. Languages and their counts take main titles only,
 * as the store lists them.
 */
public class NewspaperDbAdapter extends NewspaperDbAdapterBase {

	/**
	 * The trailing space lets callers append "AND …" or "ORDER BY …" directly; removing it would
	 * join words and break the SQL.
	 */
	private static final String SELECT = "SELECT * FROM newspapers WHERE service_id = ? ";

	@Override
	public void deleteAll(SQLiteDatabase db, long serviceId) {
		CatalogDb.deleteAll(db, "newspapers", serviceId);
	}

	@Override
	public void insertNewspapers(SQLiteDatabase db, List<Newspaper> newspapers) {
		for (Newspaper newspaper : newspapers) {
			ContentValues values = new ContentValues();
			values.put("service_id", newspaper.getServiceId());
			values.put("cid", newspaper.getCid());
			values.put("title", newspaper.getTitle());
			values.put("parent_name", newspaper.getParentName());
			values.put("reading_allowed", newspaper.getReadingAllowed());
			values.put("printing_allowed", newspaper.getPrintingAllowed());
			values.put("export_allowed", newspaper.getExportAllowed());
			values.put("enable_smart", newspaper.getEnableSmart());
			values.put("background_color", newspaper.getBackgroundColor());
			values.put("media", newspaper.getMedia());
			values.put("is_right_to_left", newspaper.getIsRightToLeft());
			values.put("rate", newspaper.getRate());
			values.put("supplement_name", newspaper.getSupplementName());
			values.put("schedule", newspaper.getSchedule());
			values.put("subscribed", newspaper.getSubscribed());
			values.put("country_iso_code", newspaper.getCountryISOCode());
			values.put("title_is_favorite", newspaper.isFavorite());
			values.put("language", newspaper.getLanguage());
			values.put("parent_cid", newspaper.getParentCid());
			values.put("title_is_free", newspaper.isFree());
			values.put("is_language_supported", newspaper.isLanguageSupported());
			// The title row goes in before its links, and an SQLException here stops the whole
			// batch part-way.
			db.insertOrThrow("newspapers", null, values);
			// A title with a null or empty Countries list gets no link rows, so it is missing from
			// country listings.
			if (newspaper.Countries != null) {
				for (Country country : newspaper.Countries) {
					ContentValues link = new ContentValues();
					link.put("service_id", newspaper.getServiceId());
					link.put("cid", newspaper.getCid());
					link.put("iso_code", country.getISOCode());
					db.insertOrThrow("newspapers_to_countries", null, link);
				}
			}
		}
	}

	@Override
	public Cursor getLanguages(long serviceId) {
		// CatalogDb.MAIN_TITLE is appended as a further condition, so supplements are not counted.
		// For example, three main titles in "en" and one in "fr" give the rows (en, 3) and (fr,
		// 1). A NULL language forms its own group, which SQLite sorts first.
		return CatalogDb.query("SELECT language, COUNT(*) AS news_count FROM newspapers WHERE service_id = ? AND "
				+ CatalogDb.MAIN_TITLE + " GROUP BY language ORDER BY language", serviceId);
	}

	@Override
	public int getNewspapersCountByLanguage(long serviceId, String language) {
		// This counts main titles only, while getNewspapersByLanguage lists supplements too, so
		// the count can be smaller than the list.
		return CatalogDb.count("SELECT COUNT(*) FROM newspapers WHERE service_id = ? AND language = ? AND "
				+ CatalogDb.MAIN_TITLE, serviceId, language);
	}

	@Override
	public Cursor getNewspapersByLanguage(long serviceId, String language) {
		// language = ? never matches a NULL language, so titles without one are reachable only
		// through getNewspapers.
		return CatalogDb.query(SELECT + "AND language = ? ORDER BY title", serviceId, language);
	}

	@Override
	public Cursor getNewspapers(long serviceId) {
		return CatalogDb.query(SELECT + "ORDER BY title", serviceId);
	}

	@Override
	public Cursor getNewspaper(long serviceId, String cid) {
		return CatalogDb.query(SELECT + "AND cid = ?", serviceId, cid);
	}

	@Override
	public int getNewspapersCount(long serviceId) {
		return CatalogDb.count("SELECT COUNT(*) FROM newspapers WHERE service_id = ?", serviceId);
	}

	@Override
	public int countSupplements(long serviceId, String cid) {
		// A supplement is any row whose parent_cid equals the given cid; main titles have no such
		// rows pointing at them.
		return CatalogDb.count("SELECT COUNT(*) FROM newspapers WHERE service_id = ? AND parent_cid = ?", serviceId, cid);
	}

	@Override
	public Cursor getSupplements(long serviceId, String cid) {
		return CatalogDb.query(SELECT + "AND parent_cid = ? ORDER BY title", serviceId, cid);
	}

	@Override
	public Cursor getFavoriteNewspapers(long serviceId) {
		// Any nonzero flag counts as a favourite, so a stored true of 1 is matched.
		return CatalogDb.query(SELECT + "AND title_is_favorite != 0 ORDER BY title", serviceId);
	}

	@Override
	public Cursor getFilteredByTitle(long serviceId, String filterByTitle) {
		// The filter is wrapped in % so it matches anywhere in the title; "times" finds "The
		// Times". A % or _ typed by the user also acts as a wildcard.
		return CatalogDb.query(SELECT + "AND title LIKE ? ORDER BY title", serviceId, "%" + filterByTitle + "%");
	}

	/**
	 * Sets the flag of the title in every service.
	 */
	@Override
	public void updateFavorite(String cid, boolean isFavorite) {
		// A null database means it could not be opened, and the flag is then silently left
		// unchanged.
		SQLiteDatabase db = DataStorageHelper.getDatabase(CatalogDb.TABLES);
		if (db == null) {
			return;
		}
		try {
			ContentValues values = new ContentValues();
			values.put("title_is_favorite", isFavorite);
			// When no row has the cid, zero rows change and no error is raised.
			db.update("newspapers", values, "cid = ?", new String[] { cid });
		} finally {
			// Runs even when update throws, so the shared database is always released.
			DataStorageHelper.closeDatabase();
		}
	}
}
