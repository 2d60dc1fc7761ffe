package com.evsanor.pressreader.android.core.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.RadioItem;
import com.evsanor.pressreader.android.core.Service;

/**
 * Saved radio position per (service, issue) in the radio_items table of the app database: columns
 * current_article, current_section, opened_articles.
 */
public class RadioItemDbAdapter {

	private static final String TABLE = "radio_items";
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
			+ "service_id INTEGER NOT NULL, issue_id TEXT NOT NULL, current_article INTEGER, current_section INTEGER, "
			+ "opened_articles TEXT, PRIMARY KEY (service_id, issue_id))";
	private static final String WHERE = "service_id = ? AND issue_id = ?";

	/**
	 * The item's saved row (an empty cursor when none is saved), or null when the database cannot
	 * be opened. The caller closes the cursor and then calls DataStorageHelper.closeDatabase().
	 */
	public static Cursor getData(Service service, RadioItem item) {
		SQLiteDatabase db = DataStorageHelper.getDatabase(CREATE_TABLE);
		if (db == null) {
			return null;
		}
		return db.query(TABLE, new String[] { "current_article", "current_section", "opened_articles" }, WHERE,
				key(service, item), null, null, null);
	}

	public static void update(Service service, RadioItem item) {
		SQLiteDatabase db = DataStorageHelper.getDatabase(CREATE_TABLE);
		if (db != null) {
			try {
				db.update(TABLE, values(item), WHERE, key(service, item));
			} finally {
				DataStorageHelper.closeDatabase();
			}
		}
	}

	public static void insert(Service service, RadioItem item) {
		SQLiteDatabase db = DataStorageHelper.getDatabase(CREATE_TABLE);
		if (db != null) {
			try {
				ContentValues values = values(item);
				values.put("service_id", service.getId());
				values.put("issue_id", item.getIssueId());
				db.insert(TABLE, null, values);
			} finally {
				DataStorageHelper.closeDatabase();
			}
		}
	}

	private static String[] key(Service service, RadioItem item) {
		return new String[] { String.valueOf(service.getId()), item.getIssueId() };
	}

	/** The position, and the opened articles as "[a, b, c]" (RadioItem.Load reads that form). */
	private static ContentValues values(RadioItem item) {
		ContentValues values = new ContentValues();
		values.put("current_article", item.mCurrentArticle);
		values.put("current_section", item.mCurrentSection);
		values.put("opened_articles", item.mLicenseOpenedArticles.toString());
		return values;
	}
}
