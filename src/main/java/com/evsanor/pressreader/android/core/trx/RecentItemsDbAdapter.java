package com.evsanor.pressreader.android.core.trx;

import com.evsanor.pressreader.android.core.RecentItem;

/**
 * Stores the recent orders (issue #6).
 */
public class RecentItemsDbAdapter {

	public static long insert(RecentItem item) {
		throw new UnsupportedOperationException("issue #6");
	}

	/**
	 * Keeps the newest max top-level rows and their supplement rows.
	 */
	public static void trimHitory(int max) {
		throw new UnsupportedOperationException("issue #6");
	}
}
