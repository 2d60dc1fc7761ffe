/*
 * Keeps one catalog of purchasable bundles per service, downloads the bundle list with the
 * "get-bundles" request, and replaces the service's stored bundles and newspaper-to-bundle links
 * in one database transaction. Building an instance through get starts an update when the stored
 * update time is at least a day old or no bundles are stored. refreshPurchasedBundles separately
 * marks bundles as purchased by matching their ids against the user's purchased bundles, which it
 * fetches through PRRequests.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.sax.Element;
import android.sax.StartElementListener;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.PRRequests;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.catalog.trx.BundleDbAdapter;
import com.evsanor.pressreader.android.core.catalog.trx.NewspapersToBundlesDbAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;

public class BundleCatalog extends AbstractCatalog implements CatalogBase{
	private static final String BUNDLE_CATALOG_UPDATE_DATE = "BundleCatalogUpdateDate";	
	private static final long BUNDLE_CATALOG_UPDATE_INTERVAL = 24 * 3600 * 1000; // 1 day
	
	/**
	 * Static cache keyed by service id and created on first use. It holds one instance per service
	 * until postDelete removes it.
	 */
	private static HashMap<Long, BundleCatalog> mBundleCatalogs;
	 
	/**
	 * Returns null for a null service. Otherwise it returns the cached instance, or builds, caches
	 * and returns a new one whose constructor may already start an update.
	 */
	public static BundleCatalog get(Service service) {
		if (service == null)
			return null;
		if (mBundleCatalogs == null)
		{
			mBundleCatalogs = new HashMap<Long, BundleCatalog>();
		}
		else if (mBundleCatalogs.containsKey(service.getId()))
		{
			return mBundleCatalogs.get(service.getId());
		}
		BundleCatalog bundleCatalog = new BundleCatalog(service);
		
		mBundleCatalogs.put(service.getId(), bundleCatalog);
		
		return bundleCatalog;
	}
	
	private BundleCatalog(Service service)
	{
		mService = service;
		if(isCatalogNeedToBeUpdated())
		{
			update();
		}
	}
	
	/**
	 * Due when the update interval has elapsed or no bundles are stored.
	 */
	public boolean isCatalogNeedToBeUpdated()
	{
		
		// The update time is stored per service, under the key with the service id appended. When
		// it is absent it reads 0, so the elapsed time equals the current epoch milliseconds and
		// always exceeds the 86,400,000 ms interval.
		SharedPreferences pref = GApp.sInstance.getUserSettings().getCustom();
		
		String key = BUNDLE_CATALOG_UPDATE_DATE + "_" + mService.getId();
		long catalogUpdateDate = pref.getLong(key, 0L);
		
		
		long currentDateInMs = new Date().getTime();

		return (currentDateInMs - catalogUpdateDate) >= getCatalogUpdateInterval()
				|| isEmpty() ;
	}
	
	public boolean isEmpty()
	{
		// Counts stored bundles once and caches the answer; later calls reuse it while the field
		// is non-null.
		if (mIsEmpty == null)
		{
			mIsEmpty =  BundleDbAdapter.getBundlesCount(mService.getId()) == 0;
		}
		return mIsEmpty;
	}
	
	public static void refreshPurchasedBundles()
	{
		ArrayList<Bundle> bundles = Bundle.getBundles(Service.getActive().getId());
		refreshPurchasedBundles(bundles);
	}
	
	/**
	 * A bundle whose id is a key in the purchased map is flagged purchased and given that entry's
	 * newspaper ids. Every other bundle is flagged not purchased, and its earlier flexible ids are
	 * left as they were. A null list does nothing.
	 */
	public static void refreshPurchasedBundles(ArrayList<Bundle> bundles)
	{
		HashMap<String, ArrayList<PurchasedBundleCid>> purchasedNewspaperCids = PRRequests.getUserBundles();
		if (bundles != null)
		{
			for (Bundle theBundle : bundles)
			{
				String id = theBundle.getId();
				if (purchasedNewspaperCids.containsKey(id))
				{
					theBundle.setIsPurchased(true);
					theBundle.setPurchasedFlexibleCids(purchasedNewspaperCids.get(id));
				}
				else
				{
					theBundle.setIsPurchased(false);
				}
			}	
		}					
	}
	
	@Override
	protected boolean load() {
		boolean result = false;
		final Service service = mService;
		
		final NDWrapper<Bundle> bundle = new NDWrapper<Bundle>(); 
		final List<Bundle> bundles = new ArrayList<Bundle>();
		HttpRequestHelper helper = new HttpRequestHelper("get-bundles");
		final NDWrapper<Boolean> isAndroidBundle = new NDWrapper<Boolean>();
		// Only flexible bundles without an iTunes product id are kept. The flag is kept across
		// callbacks so the cid handler below can skip items that belong to dropped bundles.
		Element bundles_bundle = helper.getResponseElement().getChild("bundles").getChild("bundle");
		bundles_bundle.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				bundle.value = Bundle.create(service.getId(), attributes);
				isAndroidBundle.value = bundle.value.getItunesProductId() == null && bundle.value.isFlexible();
				if (isAndroidBundle.value){
					bundles.add(bundle.value);
					bundle.value.setNewspapersBundleInfo(new ArrayList<NewspaperBundleInfo>());
				}
			}
		});

		// SAX reports the bundle start element before its cid items, so bundle.value is the
		// enclosing bundle, whose info list was created above.
		bundles_bundle.getChild("cids").getChild("item").setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				if (isAndroidBundle.value)
	            {
	            	NewspaperBundleInfo newspaperBundleInfo = new NewspaperBundleInfo(attributes);
	            	bundle.value.getNewspapersBundleInfo().add(newspaperBundleInfo);
	            }
			}
		});
		
		try {
			helper.sendRequest(service);
			SQLiteDatabase db = DataStorageHelper.getDatabase();
			if (db != null)
			{
				try
				{
					// Link rows are deleted before bundles, then the new bundles are inserted. An
					// exception skips setTransactionSuccessful, so all three steps roll back and
					// result stays false.
					db.beginTransaction();

					NewspapersToBundlesDbAdapter.deleteAll(db, mService.getId());
					BundleDbAdapter.deleteAll(db, mService.getId());
					
					BundleDbAdapter.insertBundles(db, bundles);
					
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
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
		return result;
	}
	
	@Override
	protected void postDelete()
	{
		// Dropping both the cache entry and the stored update time means the next get for this
		// service builds a fresh instance that is due for update.
		mBundleCatalogs.remove(mService.getId());
		GApp.sInstance.getUserSettings().getCustom().edit()
		.remove(BUNDLE_CATALOG_UPDATE_DATE + "_" + mService.getId())
		.commit();
	}
	
	@Override
	protected void deleteDatabaseRecords(SQLiteDatabase db) {
		NewspapersToBundlesDbAdapter.deleteAll(db, mService.getId());
		BundleDbAdapter.deleteAll(db, mService.getId());
	}	
	
	@Override
	public long getCatalogUpdateInterval()
	{
		return BUNDLE_CATALOG_UPDATE_INTERVAL;
	}
	
	@Override
	public String getCatalogUpdateKey()
	{
		return BUNDLE_CATALOG_UPDATE_DATE;
	}

	public long getServiceId() {
		return mService.getId();
	}

	public List<Language> getLanguages() {
		return null;
	}

	public List<Country> getCountries() {
		return null;
	}

	public List<Newspaper> getNewspapersByLanguage(
			String mLastSelectedLanguage) {
		return null;
	}



	public void setOnCatalogLoadedListener(OnCatalogLoadedListener onCatalogLoadedListener) {
	}
	

	public boolean checkLocale() {
		
		return false;
	}

	public String updateLocale() {
	
		return null;
	}

	public int getNewspapersCountByLanguage(String language) {
		
		return 0;
	}

}
