/*
 * Maintains one newspaper catalog per service, downloaded with the "get-titles" request and stored
 * in newspaper, country and newspaper-to-country tables, and answers language, country and
 * newspaper queries from those tables. Building an instance through getCatalog starts an update
 * when the stored update time is at least a day old, the device language differs from the one
 * recorded at the last update, or no newspapers are stored. update runs load on an AsyncTask. On
 * success it records the time and language and notifies the listener; on failure or with no
 * network it retries a minute later through a Handler. delete waits for a running update by
 * setting a pending flag, which the update's completion handler acts on.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.sax.Element;
import android.sax.StartElementListener;
import android.text.TextUtils;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.NetworkConnectionChecker;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.trx.CountryDbAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

public class Catalog implements CatalogBase
{
	private static final String CATALOG_UPDATE_LOCALE = "CatalogUpdateLocale";
	private static final String CATALOG_UPDATE_DATE = "CatalogUpdateDate";
	private static final long CATALOG_UPDATE_INTERVAL = 24 * 3600 * 1000; //1 day
	private static final int CHECK_NETWORK_CONNECTION_INTERVAL = 1 * 60 * 1000; // 1 minute
	
	private static HashMap<Long, Catalog> mCatalogs;
	private static Handler mHandler;
	
	private Service mService;
	/**
	 * Cached answer to whether no newspapers are stored; null means it must be counted again.
	 */
	private Boolean mIsEmpty;
	/**
	 * Set while an update runs. It blocks a second update and makes delete defer.
	 */
	private volatile boolean mIsUpdating;
	/**
	 * Set by delete during an update, so the update's completion performs the delete instead of
	 * recording its result.
	 */
	private volatile boolean mIsDeletePending;
	
	private OnCatalogLoadedListener mOnCatalogLoadedListener;
	
	public Service getService()
	{
		return mService;
	}
	
	public boolean isEmpty()
	{
		if (mIsEmpty == null)
		{
			mIsEmpty = Newspaper.getNewspapersCount(mService.getId()) == 0;
		}
		return mIsEmpty;
	}
	
	public void setOnCatalogLoadedListener(OnCatalogLoadedListener onCatalogLoadedListener)
	{
		mOnCatalogLoadedListener = onCatalogLoadedListener;
	}

	public void removeOnCatalogLoadedListener()
	{
		mOnCatalogLoadedListener = null;
	}	
	
	private Catalog(Service service)
	{
		mService = service;
		SharedPreferences pref = GApp.sInstance.getUserSettings().getCustom();
		
		long updateDate = pref.getLong(CATALOG_UPDATE_DATE + "_" + service.getId(), 0L);
		long currentDate = new Date().getTime();
		
		// When no language was recorded, updateLocale stores the current one and returns it, so
		// the language test below passes. An update still follows, because the update time then
		// reads 0.
		String oldLocale = pref.getString(CATALOG_UPDATE_LOCALE + "_" + service.getId(), "");
		if (TextUtils.isEmpty(oldLocale))
			oldLocale = updateLocale();
		
		// Example: a recorded language of "de" with the device now in "en" triggers an update even
		// if the last update was recent.
		if (currentDate - updateDate >= CATALOG_UPDATE_INTERVAL || (!(Locale.getDefault().getLanguage()).equalsIgnoreCase(oldLocale)) || isEmpty())
			update();
	}
	
	public static CatalogBase getCatalog(Service service)
	{
		if (service == null) 
			return null;
		
		if (mCatalogs == null)
		{
			mCatalogs = new HashMap<Long, Catalog>();
		}
		else if (mCatalogs.containsKey(service.getId()))
		{
			return mCatalogs.get(service.getId());
		}
		
		Catalog catalog = new Catalog(service);
		mCatalogs.put(service.getId(), catalog);
		
		return catalog;
	}
	
	public boolean checkLocale(){
		SharedPreferences pref = GApp.sInstance.getUserSettings().getCustom();
		// A missing stored language defaults to the current one, so it counts as a match.
		String oldLocale = pref.getString(CATALOG_UPDATE_LOCALE + "_" + mService.getId(), Locale.getDefault().getLanguage());
		return (Locale.getDefault().getLanguage()).equalsIgnoreCase(oldLocale);
	}
	
	public String updateLocale(){
		GApp.sInstance.getUserSettings().getCustom().edit()
			.putString(CATALOG_UPDATE_LOCALE + "_" + mService.getId(), Locale.getDefault().getLanguage())
			.commit();
		return (Locale.getDefault().getLanguage());
	}
	
	public boolean isUpdating()
	{
		return mIsUpdating;
	}
	
	public void update()
	{
		// The flag is set before the task starts, so repeated calls while loading do nothing.
		if (!mIsUpdating)
		{
			if (NetworkConnectionChecker.isNetworkAvailable())
			{
				mIsUpdating = true;
				
				class UpdateCatalog extends AsyncTask<Void, Void, Boolean> {
		            protected Boolean doInBackground(Void... params) {
		                return load();
		            }
		            
		            /**
		             * A pending delete takes priority: the result is then not recorded and the
		             * listener is not called.
		             */
		            protected void onPostExecute(Boolean result) {
		            	mIsUpdating = false;
		            	if (mIsDeletePending)
		            	{
		            		delete();
		            	}
		            	else
		            	{
		            		if (result)
		            		{
		            			GApp.sInstance.getUserSettings().getCustom().edit()
		            				.putLong(CATALOG_UPDATE_DATE + "_" + mService.getId(), new Date().getTime())
		            				.putString(CATALOG_UPDATE_LOCALE + "_" + mService.getId(), Locale.getDefault().getLanguage())
		            				.commit();
		            			
		            			// Clearing the cached flag makes isEmpty count newspapers again
		            			// after the new data is stored.
		            			mIsEmpty = null;
		            			if (mOnCatalogLoadedListener != null)
		            			{
		            				mOnCatalogLoadedListener.onCatalogLoaded();
		            			}
		            		}
		            		else
		            		{
		            			updateLater();
		            		}
		            	}
		            }
		        }
		        new UpdateCatalog().execute();
			}
			else
			{
				updateLater();
			}
		}
	}
	
	private void updateLater()
	{
		// The Handler is created once, on the first retry. Each retry runs update again 60,000 ms
		// later, and that call may schedule another retry.
		if (mHandler == null) mHandler = new Handler();
		Runnable r = new Runnable() {
			
			public void run() {
				update();
			}
		};
		mHandler.postDelayed(r, CHECK_NETWORK_CONNECTION_INTERVAL);
	}
	
	private boolean load() {
		boolean result = false;
		
		final NDWrapper<Newspaper> newspaper = new NDWrapper<Newspaper>(); 
		final List<Newspaper> newspapers = new ArrayList<Newspaper>();
		final HashMap<String, Country> allCountries = new HashMap<String, Country>();
		
		HttpRequestHelper helper = new HttpRequestHelper("get-titles"); 
		
		Element element = helper.getResponseElement();
		Element newspaperElm = element.getChild("newspaper");
		
		newspaperElm.setStartElementListener(new StartElementListener() {
			public void start(Attributes attrs) {
				newspaper.value = Newspaper.create(mService.getId(), attrs);
				newspapers.add(newspaper.value);
				
			}
		});
		// Countries are deduplicated by ISOCode across all newspapers, so newspapers share one
		// Country object and each country is inserted once.
		newspaperElm.getChild("countries").getChild("country").setStartElementListener(new StartElementListener() {
			public void start(Attributes attrs) {
				Country c = null;
				String isoCode = attrs.getValue("ISOCode");
				if (allCountries.containsKey(isoCode))
					c = allCountries.get(isoCode);
				else
				{
					c = Country.create(mService.getId(), attrs);
					allCountries.put(isoCode, c);
				}
				
				// The newspaper start handler runs before its country children, so newspaper.value
				// is the enclosing newspaper.
				if (newspaper.value.Countries == null) newspaper.value.Countries = new ArrayList<Country>();
				newspaper.value.Countries.add(c);
			}
		});
		try 
		{
			helper.sendRequest(mService);

			SQLiteDatabase db = DataStorageHelper.getDatabase();
			if (db != null)
			{
				try
				{
					// Link rows are deleted before newspapers and countries. An exception skips
					// setTransactionSuccessful, so every delete and insert rolls back, load
					// returns false, and the completion handler schedules a retry.
					db.beginTransaction();
					GApp.sInstance.getNewspapersToCountriesDbAdapter().deleteAll(db, mService.getId());
					GApp.sInstance.getNewspaperDbAdapter().deleteAll(db, mService.getId());
					CountryDbAdapter.deleteAll(db, mService.getId());

					CountryDbAdapter.insertCountries(db, allCountries.values());
					GApp.sInstance.getNewspaperDbAdapter().insertNewspapers(db, newspapers);
					
					db.setTransactionSuccessful();
					result = true;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				finally
				{
					db.endTransaction();
					DataStorageHelper.closeDatabase();
				}
			}			
		} catch (AssertionError e) {
        	e.printStackTrace();
        }
		catch (Exception ex) {
	    	ex.printStackTrace();
	    }
		
		return result;
	}
	
	public List<Country> getCountries()
	{
		return Country.getCountries(mService.getId());
	}
	
	public List<Language> getLanguages()
	{
		Cursor cursor = GApp.sInstance.getNewspaperDbAdapter().getLanguages(mService.getId());
		// A null cursor gives null, not an empty list.
		if (cursor == null)
		{
			return null;
		}
		else
		{
			List<Language> languages = new ArrayList<Language>();
			try
			{
				int idxLanguage = cursor.getColumnIndex("language");
				int idxNewsCount = cursor.getColumnIndex("news_count");
				
				while (cursor.moveToNext()) 
				{
					Language l = new Language();
					l.Name = cursor.getString(idxLanguage);
					// When the column is absent, NewspaperCount keeps its default of 0.
					if (idxNewsCount >= 0) // news_count column is optional
						l.NewspaperCount = cursor.getInt(idxNewsCount);
					languages.add(l);
				}
			}
			finally
			{
				// The cursor and the shared database are closed even if reading fails.
				cursor.close();
				DataStorageHelper.closeDatabase();
			}
			return languages;
			
		}
	}
	
	public int getNewspapersCount()
	{
		return Newspaper.getNewspapersCount(mService.getId());
	}
	
	public int getNewspapersCountByLanguage(String language)
	{
		return  GApp.sInstance.getNewspaperDbAdapter().getNewspapersCountByLanguage(mService.getId(), language);
	}
	
	public List<Newspaper> getNewspapersByLanguage(String language)
	{
		Cursor cursor = GApp.sInstance.getNewspaperDbAdapter().getNewspapersByLanguage(mService.getId(), language);
		return Newspaper.getNewspapers(cursor);
	}
	
	public void delete()
	{
		// A running update is not stopped; delete is only flagged, and the update's completion
		// handler calls delete again after clearing mIsUpdating.
		if (mIsUpdating)
		{
			mIsDeletePending = true;
		}
		else
		{
			mIsDeletePending = false;
			
			SQLiteDatabase db = DataStorageHelper.getDatabase();
			if (db != null)
			{
				try
				{
					db.beginTransaction();
					GApp.sInstance.getNewspapersToCountriesDbAdapter().deleteAll(db, mService.getId());
					GApp.sInstance.getNewspaperDbAdapter().deleteAll(db, mService.getId());
					CountryDbAdapter.deleteAll(db, mService.getId());
					db.setTransactionSuccessful();
					// mIsEmpty becomes true only when the delete transaction completes without an
					// exception.
					mIsEmpty = true;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				finally
				{
					db.endTransaction();
					DataStorageHelper.closeDatabase();
				}
			}
			
			// The cache entry and the stored time and language are removed even if the database
			// was unavailable, so the next getCatalog builds a new instance that updates at once.
			mCatalogs.remove(mService.getId());
			GApp.sInstance.getUserSettings().getCustom().edit()
				.remove(CATALOG_UPDATE_DATE + "_" + mService.getId())
				.remove(CATALOG_UPDATE_LOCALE + "_" + mService.getId())
				.commit();
		}
	}

	public boolean isCatalogNeedToBeUpdated() {
		return false;
	}

}
