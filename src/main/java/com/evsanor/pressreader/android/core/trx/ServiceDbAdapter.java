/*
 * Keeps Service rows in a SQLite table and creates that table when it is first needed: every
 * method passes CREATE_TABLE to DataStorageHelper.getDatabase, so the first read or write makes
 * the table. insert, update and delete close the database themselves once their statement has run.
 * getServices leaves it open for the cursor it returns, unless the query fails. insert and update
 * log their failures and report them as -1 or false, while delete throws them. toValues maps a
 * Service onto every column except id, and rows are found by the service's id.
 */
package com.evsanor.pressreader.android.core.trx;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.Service;

/**
 * The services table of the app database (see DataStorageHelper), one row per authorized service.
 */
public class ServiceDbAdapter {

	private static final String TAG = "ServiceDbAdapter";

	private static final String TABLE = "services";
	/**
	 * The UNIQUE name means a second service with an existing name cannot be inserted.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "name TEXT NOT NULL UNIQUE, "
			+ "client_name TEXT, "
			+ "url TEXT, "
			+ "application_url TEXT, "
			+ "user_name TEXT, "
			+ "activation_number TEXT, "
			+ "activation_type INTEGER NOT NULL DEFAULT 0, "
			+ "activation_id TEXT)";

	/**
	 * Stored in activation_type; the column default of 0 matches an implicit activation.
	 */
	private static final int ACTIVATION_EXPLICIT = 1;
	private static final int ACTIVATION_IMPLICIT = 0;


	/**
	 * All services, or null when the database cannot be read. The caller closes the cursor and then
	 * calls DataStorageHelper.closeDatabase().
	 */
	public static Cursor getServices() {
		try {
			SQLiteDatabase db = DataStorageHelper.getDatabase(CREATE_TABLE);
			if (db == null) {
				return null;
			}
			try {
				// Rows come back in id order. The database stays open because the cursor reads
				// from it after this returns.
				return db.query(TABLE, null, null, null, null, null, "id");
			} catch (SQLException e) {
				// Nothing will close the database for a failed query, so it is closed here before
				// the outer catch logs the error and returns null.
				DataStorageHelper.closeDatabase();
				throw e;
			}
		} catch (SQLException e) {
			Log.e(TAG, "cannot read services", e);
			return null;
		}
	}

	/**
	 * @return the new row id, or -1 on failure
	 */
	public static long insert(Service service) {
		try {
			SQLiteDatabase db = DataStorageHelper.getDatabase(CREATE_TABLE);
			if (db == null) {
				return -1;
			}
			try {
				// SQLiteDatabase.insert reports a conflict, such as a duplicate name, by returning
				// -1 rather than throwing.
				return db.insert(TABLE, null, toValues(service));
			} finally {
				// Runs whether the insert returns or throws.
				DataStorageHelper.closeDatabase();
			}
		} catch (SQLException e) {
			Log.e(TAG, "cannot insert service " + service.getName(), e);
			return -1;
		}
	}

	/**
	 * Updates the row with the service's id.
	 *
	 * @return false when no row was changed or on failure
	 */
	public static boolean update(Service service) {
		try {
			SQLiteDatabase db = DataStorageHelper.getDatabase(CREATE_TABLE);
			if (db == null) {
				return false;
			}
			try {
				// Only the id is matched, so a service whose id has no row changes 0 rows and
				// gives false.
				return db.update(TABLE, toValues(service), "id = ?",
						new String[] { String.valueOf(service.getId()) }) > 0;
			} finally {
				DataStorageHelper.closeDatabase();
			}
		} catch (SQLException e) {
			Log.e(TAG, "cannot update service " + service.getName(), e);
			return false;
		}
	}

	/**
	 * Unlike insert and update, this lets its failures reach the caller; a database that cannot be
	 * opened becomes a SQLiteException. Deleting an id with no row is not an error.
	 */
	public static void delete(Service service) throws SQLiteException {
		SQLiteDatabase db = DataStorageHelper.getDatabase(CREATE_TABLE);
		if (db == null) {
			throw new SQLiteException("the database cannot be opened");
		}
		try {
			db.delete(TABLE, "id = ?", new String[] { String.valueOf(service.getId()) });
		} finally {
			DataStorageHelper.closeDatabase();
		}
	}

	private static ContentValues toValues(Service service) {
		ContentValues values = new ContentValues();
		values.put("name", service.getName());
		values.put("client_name", service.getClientName());
		values.put("url", service.getUrl());
		values.put("application_url", service.getApplicationUrl());
		values.put("user_name", service.getUserName());
		values.put("activation_number", service.getActivationNumber());
		// The boolean is stored as 1 for explicit and 0 for implicit.
		values.put("activation_type", service.isExplicitlyActivated() ? ACTIVATION_EXPLICIT : ACTIVATION_IMPLICIT);
		values.put("activation_id", service.getActivationId());
		return values;
	}
}
