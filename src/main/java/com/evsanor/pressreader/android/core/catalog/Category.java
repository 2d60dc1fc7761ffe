package com.evsanor.pressreader.android.core.catalog;

import android.database.Cursor;

import java.util.List;

/**
 * A catalog category a title belongs to (issue #5).
 */
public class Category {

	/**
	 * Closes the cursor and the shared database, like the other readers.
	 */
	public static List<Category> getCategories(Cursor cursor) {
		throw new UnsupportedOperationException("issue #5");
	}
}
