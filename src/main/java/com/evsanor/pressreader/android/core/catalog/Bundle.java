/*
 * Bundles come from two sources: create() builds one from a bundle element's XML attributes, and
 * getBundles() rebuilds the stored rows from BundleDbAdapter's cursor. Neither path fills the
 * purchase state, the flexible picks or the title list; callers set them, and
 * BundleDbAdapter.insertBundles reads getNewspapersBundleInfo() when storing.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.database.Cursor;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.catalog.trx.BundleDbAdapter;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * A bundle of titles sold together.
 */
public class Bundle extends AbstractEntity {

	private String mId;
	private String mItunesProductId;
	private boolean mIsFlexible;
	private boolean mIsPurchased;
	private ArrayList<PurchasedBundleCid> mPurchasedFlexibleCids;
	private List<NewspaperBundleInfo> mNewspapersBundleInfo;

	public static Bundle create(long serviceId, Attributes xmlAttributes) {
		Bundle bundle = new Bundle();
		bundle.mServiceId = serviceId;
		bundle.mId = xmlAttributes.getValue("id");
		bundle.mItunesProductId = xmlAttributes.getValue("itunes-product-id");
		// Only "1" or "true" in any case counts as flexible; a missing attribute gives false.
		bundle.mIsFlexible = getBoolAttrValue(xmlAttributes.getValue("is-flexible"));
		return bundle;
	}

	/**
	 * The stored bundles of the service, without their titles; null on a database failure.
	 */
	public static ArrayList<Bundle> getBundles(long serviceId) {
		Cursor cursor = BundleDbAdapter.getBundles(serviceId);
		if (cursor == null)
			return null;
		ArrayList<Bundle> bundles = new ArrayList<Bundle>();
		try {
			while (cursor.moveToNext()) {
				Bundle bundle = new Bundle();
				// Column indexes are looked up by name for each row; is_flexible is stored as an
				// integer, so any nonzero value reads as true.
				bundle.mServiceId = cursor.getLong(cursor.getColumnIndex("service_id"));
				bundle.mId = cursor.getString(cursor.getColumnIndex("id"));
				bundle.mItunesProductId = cursor.getString(cursor.getColumnIndex("itunes_product_id"));
				bundle.mIsFlexible = cursor.getInt(cursor.getColumnIndex("is_flexible")) != 0;
				bundles.add(bundle);
			}
		} finally {
			// CatalogDb.query left the database open, so both the cursor and the database are
			// closed here, even when reading a row throws.
			cursor.close();
			DataStorageHelper.closeDatabase();
		}
		return bundles;
	}

	public String getId() {
		return mId;
	}

	/**
	 * Null for a bundle sold outside the iTunes store.
	 */
	public String getItunesProductId() {
		return mItunesProductId;
	}

	public boolean isFlexible() {
		return mIsFlexible;
	}

	public void setIsPurchased(boolean isPurchased) {
		mIsPurchased = isPurchased;
	}

	public void setPurchasedFlexibleCids(ArrayList<PurchasedBundleCid> cids) {
		mPurchasedFlexibleCids = cids;
	}

	public List<NewspaperBundleInfo> getNewspapersBundleInfo() {
		return mNewspapersBundleInfo;
	}

	public void setNewspapersBundleInfo(ArrayList<NewspaperBundleInfo> info) {
		mNewspapersBundleInfo = info;
	}
}
