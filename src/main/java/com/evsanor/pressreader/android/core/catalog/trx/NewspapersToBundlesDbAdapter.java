package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.sqlite.SQLiteDatabase;

/**
 * Links between bundles and newspapers; BundleDbAdapter.insertBundles writes them.
 */
public class NewspapersToBundlesDbAdapter {

	public static void deleteAll(SQLiteDatabase db, long serviceId) {
		CatalogDb.deleteAll(db, "newspapers_to_bundles", serviceId);
	}
}
