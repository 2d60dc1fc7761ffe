/*
 * Reads and writes the bundles table and its newspapers_to_bundles links through CatalogDb, keyed
 * by service id. deleteAll also creates the tables, so it runs before insertBundles writes within
 * the caller's transaction; getBundles hands its cursor to Bundle.getBundles, which closes it and
 * the database.
 */
package com.evsanor.pressreader.android.core.catalog.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.Bundle;
import com.evsanor.pressreader.android.core.catalog.NewspaperBundleInfo;

import java.util.List;

/**
 * Bundles table.
 */
public class BundleDbAdapter {

	public static int getBundlesCount(long serviceId) {
		// Returns 0 both when the service has no bundles and when the query fails.
		return CatalogDb.count("SELECT COUNT(*) FROM bundles WHERE service_id = ?", serviceId);
	}

	/**
	 * Columns id, itunes_product_id and is_flexible; the reader closes the cursor and the database.
	 */
	public static Cursor getBundles(long serviceId) {
		return CatalogDb.query("SELECT * FROM bundles WHERE service_id = ? ORDER BY id", serviceId);
	}

	public static void deleteAll(SQLiteDatabase db, long serviceId) {
		CatalogDb.deleteAll(db, "bundles", serviceId);
	}

	/**
	 * Also inserts each bundle's newspaper links.
	 */
	public static void insertBundles(SQLiteDatabase db, List<Bundle> bundles) {
		for (Bundle bundle : bundles) {
			ContentValues values = new ContentValues();
			values.put("service_id", bundle.getServiceId());
			values.put("id", bundle.getId());
			values.put("itunes_product_id", bundle.getItunesProductId());
			// The boolean is stored as an integer, which Bundle.getBundles reads back as nonzero
			// for true.
			values.put("is_flexible", bundle.isFlexible());
			// Throws on a second row with the same service_id and id, which the primary key
			// forbids.
			db.insertOrThrow("bundles", null, values);
			for (NewspaperBundleInfo info : bundle.getNewspapersBundleInfo()) {
				ContentValues link = new ContentValues();
				link.put("service_id", bundle.getServiceId());
				link.put("bundle_id", bundle.getId());
				link.put("cid", info.getCid());
				db.insertOrThrow("newspapers_to_bundles", null, link);
			}
		}
	}
}
