package com.evsanor.pressreader.android.core.trx;

import android.database.Cursor;

import com.evsanor.pressreader.android.core.RadioItem;
import com.evsanor.pressreader.android.core.Service;

/**
 * Saved radio position per (service, issue): columns current_article, current_section,
 * opened_articles.
 */
public class RadioItemDbAdapter {

	public static Cursor getData(Service service, RadioItem item) {
		throw new UnsupportedOperationException("issue #10");
	}

	public static void update(Service service, RadioItem item) {
		throw new UnsupportedOperationException("issue #10");
	}

	public static void insert(Service service, RadioItem item) {
		throw new UnsupportedOperationException("issue #10");
	}
}
