package com.evsanor.pressreader.android.core.catalog;

import android.database.Cursor;

import com.evsanor.pressreader.android.core.DataStorageHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A catalog category a title belongs to.
 */
public class Category {

	private String mName;

	public String getName() {
		return mName;
	}

	/**
	 * Closes the cursor and the shared database, like the other readers; null for a null cursor.
	 */
	public static List<Category> getCategories(Cursor cursor) {
		if (cursor == null)
			return null;
		List<Category> list = new ArrayList<Category>();
		try {
			int columnIndexName = cursor.getColumnIndex("name");
			while (cursor.moveToNext()) {
				Category category = new Category();
				category.mName = cursor.getString(columnIndexName);
				list.add(category);
			}
		} finally {
			cursor.close();
			DataStorageHelper.closeDatabase();
		}
		return list;
	}
}
