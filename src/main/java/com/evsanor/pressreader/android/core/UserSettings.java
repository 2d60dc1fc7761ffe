package com.evsanor.pressreader.android.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsanor.pressreader.android.GApp;

/**
 * The user's settings, kept in one SharedPreferences file that other classes also use through
 * getCustom(). A tip is stored under its key (ending in "_invisibility") once it was dismissed.
 */
public class UserSettings {

	private static final String PREFS_NAME = "user_settings";

	private static final String TIPS_SUFFIX = "_invisibility";
	private static final String KEY_NEW_ARTICLE_VIEW = "new_article_view";
	private static final String KEY_SINGLE_PAGE_MODE = "newspaper_view_single_page_mode";
	private static final String KEY_SINGLE_TAP_TOGGLE_ZOOM = "single_tap_toggle_zoom";
	private static final String KEY_SMART_ZOOM = "smart_zoom_enabled";
	private static final String KEY_DEBUG_MODE = "debug_mode";
	private static final String KEY_DEBUG_SERVER_NAME = "debug_server_name";
	private static final String KEY_AUTO_CLEANUP = "auto_cleanup";
	private static final String KEY_WIFI_ONLY = "wifi_only";
	private static final String KEY_INTERNAL_STORAGE = "internal_storage_available";
	private static final String KEY_AUTO_DELIVERY = "auto_delivery";
	private static final String KEY_ACTIVE_SERVICE_NAME = "active_service_name";

	private final SharedPreferences mPrefs;

	public UserSettings() {
		mPrefs = GApp.sInstance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public SharedPreferences getCustom() {
		return mPrefs;
	}

	private void putBoolean(String key, boolean value) {
		mPrefs.edit().putBoolean(key, value).commit();
	}

	public boolean containsNewArticleView() {
		return mPrefs.contains(KEY_NEW_ARTICLE_VIEW);
	}

	public boolean isNewArticleView() {
		return mPrefs.getBoolean(KEY_NEW_ARTICLE_VIEW, false);
	}

	public void setNewArticleView(boolean value) {
		putBoolean(KEY_NEW_ARTICLE_VIEW, value);
	}

	/**
	 * A tip shows until setShowTips(key, true) marked it as seen.
	 */
	public boolean isShowTips(String key) {
		return !mPrefs.getBoolean(key, false);
	}

	/**
	 * @param invisible true hides the tip from now on
	 */
	public void setShowTips(String key, boolean invisible) {
		putBoolean(key, invisible);
	}

	/**
	 * Removes every stored tip flag, so all tips show again.
	 */
	public void resetTips() {
		SharedPreferences.Editor editor = mPrefs.edit();
		for (String key : mPrefs.getAll().keySet()) {
			if (key.endsWith(TIPS_SUFFIX)) {
				editor.remove(key);
			}
		}
		editor.commit();
	}

	public boolean isNewspaperViewSinglePageMode() {
		return mPrefs.getBoolean(KEY_SINGLE_PAGE_MODE, false);
	}

	public void setNewspaperViewSinglePageMode(boolean value) {
		putBoolean(KEY_SINGLE_PAGE_MODE, value);
	}

	public boolean isSingleTapToggleZoom() {
		return mPrefs.getBoolean(KEY_SINGLE_TAP_TOGGLE_ZOOM, false);
	}

	public void setSingleTapToggleZoom(boolean value) {
		putBoolean(KEY_SINGLE_TAP_TOGGLE_ZOOM, value);
	}

	public boolean isSmartZoomEnabled() {
		return mPrefs.getBoolean(KEY_SMART_ZOOM, true);
	}

	public void setSmartZoomEnabled(boolean value) {
		putBoolean(KEY_SMART_ZOOM, value);
	}

	public boolean isDebugMode() {
		return mPrefs.getBoolean(KEY_DEBUG_MODE, false);
	}

	public void setDebugMode(boolean value) {
		putBoolean(KEY_DEBUG_MODE, value);
	}

	/**
	 * The chosen debug server, or else the first server of the list.
	 */
	public String getDebugServerName() {
		String name = mPrefs.getString(KEY_DEBUG_SERVER_NAME, null);
		if (name == null) {
			String[] servers = HttpRequestHelper.getServers();
			if (servers != null && servers.length > 0) {
				name = servers[0];
			}
		}
		return name;
	}

	public void setDebugServerName(String name) {
		mPrefs.edit().putString(KEY_DEBUG_SERVER_NAME, name).commit();
	}

	/**
	 * Days after which read issues are removed; -1 (the default) means never.
	 */
	public int getAutoCleanUp() {
		return mPrefs.getInt(KEY_AUTO_CLEANUP, -1);
	}

	public void setAutoCleanUp(int days) {
		mPrefs.edit().putInt(KEY_AUTO_CLEANUP, days).commit();
	}

	public boolean isWifiOnly() {
		return mPrefs.getBoolean(KEY_WIFI_ONLY, false);
	}

	public void setWifiOnly(boolean value) {
		putBoolean(KEY_WIFI_ONLY, value);
	}

	public boolean isInternalStorageAvailable() {
		return mPrefs.getBoolean(KEY_INTERNAL_STORAGE, false);
	}

	public void setInternalStorageAvailable(boolean value) {
		putBoolean(KEY_INTERNAL_STORAGE, value);
	}

	/**
	 * On unless switched off on the Subscriptions screen.
	 */
	public boolean isAutoDelivery() {
		return mPrefs.getBoolean(KEY_AUTO_DELIVERY, true);
	}

	public void setAutoDelivery(boolean value) {
		putBoolean(KEY_AUTO_DELIVERY, value);
	}

	public String getActiveServiceName() {
		return mPrefs.getString(KEY_ACTIVE_SERVICE_NAME, null);
	}

	/**
	 * @param name null removes the stored name
	 */
	public void setActiveServiceName(String name) {
		if (name == null) {
			mPrefs.edit().remove(KEY_ACTIVE_SERVICE_NAME).commit();
		} else {
			mPrefs.edit().putString(KEY_ACTIVE_SERVICE_NAME, name).commit();
		}
	}
}
