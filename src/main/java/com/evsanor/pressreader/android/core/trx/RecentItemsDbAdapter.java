package com.evsanor.pressreader.android.core.trx;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.RecentItem;
import com.evsanor.pressreader.android.core.Service;

/**
 * The recent orders of the active service in the recent_items table of the app database; a
 * supplement row points to its main issue through parent_issue_id.
 */
public class RecentItemsDbAdapter {

	private static final String TABLE = "recent_items";
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, service_id INTEGER NOT NULL, issue_id TEXT NOT NULL, "
			+ "cid TEXT, order_with_supplements INTEGER, order_date INTEGER, parent_issue_id TEXT)";

	/** The new row's id, or -1 when it cannot be stored. */
	public static long insert(RecentItem item) {
		SQLiteDatabase db = DataStorageHelper.getDatabase(CREATE_TABLE);
		if (db == null) {
			return -1;
		}
		try {
			ContentValues values = new ContentValues();
			values.put("service_id", Service.getActive().getId());
			values.put("issue_id", item.getIssueId());
			values.put("cid", item.getCid());
			values.put("order_with_supplements", item.isOrderWithSupplements());
			values.put("order_date", item.getOrderDate().getTime());
			values.put("parent_issue_id", item.getParentIssueId());
			return db.insert(TABLE, null, values);
		} finally {
			DataStorageHelper.closeDatabase();
		}
	}

	/**
	 * Keeps the newest max top-level rows and their supplement rows.
	 */
	public static void trimHistory(int max) {
		SQLiteDatabase db = DataStorageHelper.getDatabase(CREATE_TABLE);
		if (db == null) {
			return;
		}
		try {
			long serviceId = Service.getActive().getId();
			db.execSQL("DELETE FROM " + TABLE + " WHERE service_id = ? AND parent_issue_id IS NULL AND id NOT IN "
					+ "(SELECT id FROM " + TABLE + " WHERE service_id = ? AND parent_issue_id IS NULL "
					+ "ORDER BY order_date DESC, id DESC LIMIT ?)", new Object[] { serviceId, serviceId, max });
			db.execSQL("DELETE FROM " + TABLE + " WHERE service_id = ? AND parent_issue_id IS NOT NULL AND parent_issue_id NOT IN "
					+ "(SELECT issue_id FROM " + TABLE + " WHERE service_id = ? AND parent_issue_id IS NULL)",
					new Object[] { serviceId, serviceId });
		} finally {
			DataStorageHelper.closeDatabase();
		}
	}
}
