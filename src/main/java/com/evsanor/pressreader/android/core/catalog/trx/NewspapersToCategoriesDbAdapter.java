package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.Cursor;

/**
 * Links between newspapers and categories (issue #5).
 */
public class NewspapersToCategoriesDbAdapter {

	public static Cursor getCategories(long serviceId, String cid) {
		throw new UnsupportedOperationException("issue #5");
	}
}
