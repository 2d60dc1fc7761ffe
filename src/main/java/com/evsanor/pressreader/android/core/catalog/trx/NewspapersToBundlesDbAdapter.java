package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.sqlite.SQLiteDatabase;

/**
 * Links between bundles and newspapers (issue #5).
 */
public class NewspapersToBundlesDbAdapter {

	public static void deleteAll(SQLiteDatabase db, long serviceId) {
		throw new UnsupportedOperationException("issue #5");
	}
}
