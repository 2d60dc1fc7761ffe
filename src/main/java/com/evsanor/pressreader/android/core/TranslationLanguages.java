/*
 * Loads a fixed list of translation languages from an app string array and keeps the user's
 * translation choices (current language, on/off flag, ignored languages) in the private
 * "translation" preferences file. Each setter commits synchronously.
 */
package com.evsanor.pressreader.android.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TranslationLanguages {

	private List<Translation> items = new ArrayList<Translation>();
	private SharedPreferences preferences;

	public static class Translation {
		public String displayName;
		public String name2ISO;
	}

	/**
	 * The string array alternates display name and ISO code. An even index starts a Translation,
	 * and the next odd entry completes it and adds it, so a trailing name with no code is dropped.
	 */
	public TranslationLanguages() {
		preferences = GApp.sInstance.getSharedPreferences("translation",
				Context.MODE_PRIVATE);
		String[] languages = GApp.sInstance.getResources().getStringArray(
				R.array.translation_languages);
		Translation t = null;
		for (int i = 0; i < languages.length; ++i) {
			if (i % 2 == 0) {
				t = new Translation();
				t.displayName = languages[i];
			} else {
				t.name2ISO = languages[i];
				items.add(t);
				t = null;
			}
		}
	}

	public List<Translation> getAll() {
		return items;
	}

	/**
	 * Compares codes case-insensitively and falls back to the first language when the stored code
	 * is empty or matches no entry. With nothing stored, the default code "en" is looked up.
	 */
	public Translation getCurrent() {
		String name2iso = this.preferences.getString("name2iso", "en");
		if (name2iso == null || name2iso.length() == 0)
			return items.get(0);

		for (Translation t : items) {
			if (name2iso.equalsIgnoreCase(t.name2ISO))
				return t;
		}
		return items.get(0);
	}

	public void setCurrent(Translation t) {
		preferences.edit().putString("name2iso", t.name2ISO).commit();
	}

	public boolean isEnabled() {
		return preferences.getBoolean("enabled", false);
	}

	public void setEnabled(boolean v) {
		preferences.edit().putBoolean("enabled", v).commit();
	}

	/**
	 * With nothing stored, splitting the empty string gives one empty element, so the returned
	 * list is never empty.
	 */
	public List<String> getIgnoreLanguageList() {
		ArrayList<String> list = new ArrayList<String>();
		Collections.addAll(list, preferences.getString("ignore_language", "")
				.split(","));
		return list;
	}

	/**
	 * Each code is written with a comma after it, e.g. "fr,de,". When read back, split drops the
	 * trailing empty piece.
	 */
	public void setIgnoreLanguage(List<Translation> list) {
		StringBuilder buffer = new StringBuilder();
		for (Translation t : list) {
			buffer.append(t.name2ISO).append(",");
		}
		preferences.edit().putString("ignore_language", buffer.toString())
				.commit();

	}
}
