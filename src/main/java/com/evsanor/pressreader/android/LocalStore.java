package com.evsanor.pressreader.android;

import android.app.Activity;

/**
 * The store: catalog categories and their titles (issue #5).
 */
public class LocalStore extends Activity {

	/**
	 * How the current list of titles was picked.
	 */
	public enum LocalStoreCategoryMode {
		CountryList,
		LanguageList,
		Favorites,
		Filter
	}
}
