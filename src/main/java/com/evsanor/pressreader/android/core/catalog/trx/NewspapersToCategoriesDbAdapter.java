package com.evsanor.pressreader.android.core.catalog.trx;

import android.database.Cursor;

/**
 * Links between newspapers and categories.
 */
public class NewspapersToCategoriesDbAdapter {

	/**
	 * Columns id and name of the title's categories.
	 */
	public static Cursor getCategories(long serviceId, String cid) {
		return CatalogDb.query("SELECT c.id, c.name FROM categories c JOIN newspapers_to_categories l"
				+ " ON l.service_id = c.service_id AND l.category_id = c.id WHERE l.service_id = ? AND l.cid = ?"
				+ " ORDER BY c.name", serviceId, cid);
	}
}
