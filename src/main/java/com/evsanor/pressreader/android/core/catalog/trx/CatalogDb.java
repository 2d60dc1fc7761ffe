package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evsanor.pressreader.android.core.DataStorageHelper;

/**
 * The catalog tables of the app database, created together when first used.
 */
class CatalogDb {

	private static final String TAG = "CatalogDb";

	static final String[] TABLES = {
		"CREATE TABLE IF NOT EXISTS newspapers (service_id INTEGER NOT NULL, cid TEXT NOT NULL, title TEXT, "
			+ "parent_name TEXT, reading_allowed INTEGER, printing_allowed INTEGER, export_allowed INTEGER, "
			+ "enable_smart INTEGER, background_color INTEGER, media TEXT, is_right_to_left INTEGER, rate INTEGER, supplement_name TEXT, "
			+ "schedule TEXT, subscribed INTEGER, country_iso_code TEXT, title_is_favorite INTEGER, language TEXT, "
			+ "parent_cid TEXT, title_is_free INTEGER, is_language_supported INTEGER, PRIMARY KEY (service_id, cid))",
		"CREATE TABLE IF NOT EXISTS countries (service_id INTEGER NOT NULL, iso_code TEXT NOT NULL, name TEXT, "
			+ "PRIMARY KEY (service_id, iso_code))",
		"CREATE TABLE IF NOT EXISTS newspapers_to_countries (service_id INTEGER NOT NULL, cid TEXT NOT NULL, "
			+ "iso_code TEXT NOT NULL, PRIMARY KEY (service_id, cid, iso_code))",
		"CREATE TABLE IF NOT EXISTS categories (service_id INTEGER NOT NULL, id TEXT NOT NULL, name TEXT, "
			+ "PRIMARY KEY (service_id, id))",
		"CREATE TABLE IF NOT EXISTS newspapers_to_categories (service_id INTEGER NOT NULL, cid TEXT NOT NULL, "
			+ "category_id TEXT NOT NULL)",
		"CREATE TABLE IF NOT EXISTS bundles (service_id INTEGER NOT NULL, id TEXT NOT NULL, itunes_product_id TEXT, "
			+ "is_flexible INTEGER, PRIMARY KEY (service_id, id))",
		"CREATE TABLE IF NOT EXISTS newspapers_to_bundles (service_id INTEGER NOT NULL, bundle_id TEXT NOT NULL, "
			+ "cid TEXT NOT NULL)"
	};

	/** A main title has no supplement name. */
	static final String MAIN_TITLE = "IFNULL(supplement_name, '') = ''";

	/**
	 * The rows of the query with the database left open: the reader closes the cursor and then
	 * calls DataStorageHelper.closeDatabase(). Null on failure.
	 */
	static Cursor query(String sql, Object... args) {
		String[] values = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			values[i] = String.valueOf(args[i]);
		}
		SQLiteDatabase db = null;
		try {
			db = DataStorageHelper.getDatabase(TABLES);
			return db == null ? null : db.rawQuery(sql, values);
		} catch (SQLException e) {
			Log.e(TAG, sql, e);
			if (db != null) {
				DataStorageHelper.closeDatabase();
			}
			return null;
		}
	}

	/** The first column of the query's first row, 0 when there is none or on failure. */
	static int count(String sql, Object... args) {
		Cursor cursor = query(sql, args);
		if (cursor == null) {
			return 0;
		}
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
			DataStorageHelper.closeDatabase();
		}
	}

	/**
	 * Deletes the service's rows of the table, inside the caller's transaction. The catalogs open
	 * that database themselves and delete before they insert, so the tables are created here.
	 */
	static void deleteAll(SQLiteDatabase db, String table, long serviceId) {
		for (String sql : TABLES) {
			db.execSQL(sql);
		}
		db.delete(table, "service_id = ?", new String[] { String.valueOf(serviceId) });
	}
}
