/*
 * Declares the operations shared by the newspaper and bundle catalogs, plus the listener that is
 * called after a successful catalog load.
 */
package com.evsanor.pressreader.android.core.catalog;

import java.util.List;

public interface CatalogBase
{
	interface OnCatalogLoadedListener {
		void onCatalogLoaded();
	}

	/**
	 * One language together with its newspaper count; Catalog fills both fields from a database
	 * cursor.
	 */
	public static class Language {
		public String Name;
		public int NewspaperCount;
	}
	
	public boolean isCatalogNeedToBeUpdated();
	public boolean isUpdating();
	public void update();
	public void delete();
	public boolean isEmpty();
	public List<Language> getLanguages();
	public List<Country> getCountries();
	public List<Newspaper> getNewspapersByLanguage(String language);
	public void setOnCatalogLoadedListener(OnCatalogLoadedListener onCatalogLoadedListener);
	public void removeOnCatalogLoadedListener();
	public boolean checkLocale();
	public String updateLocale();
	public int getNewspapersCountByLanguage(String language);
}
