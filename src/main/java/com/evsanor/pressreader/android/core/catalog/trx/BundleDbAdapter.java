package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.Bundle;

import java.util.List;

/**
 * Bundles table (issue #5).
 */
public class BundleDbAdapter {

	public static int getBundlesCount(long serviceId) {
		throw new UnsupportedOperationException("issue #5");
	}

	public static void deleteAll(SQLiteDatabase db, long serviceId) {
		throw new UnsupportedOperationException("issue #5");
	}

	/**
	 * Also inserts each bundle's newspaper links.
	 */
	public static void insertBundles(SQLiteDatabase db, List<Bundle> bundles) {
		throw new UnsupportedOperationException("issue #5");
	}
}
