package com.evsanor.pressreader.android.core.catalog;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * A bundle of titles sold together (issue #5).
 */
public class Bundle extends AbstractEntity {

	private String mId;
	private String mItunesProductId;
	private boolean mIsFlexible;
	private boolean mIsPurchased;
	private ArrayList<PurchasedBundleCid> mPurchasedFlexibleCids;
	private List<NewspaperBundleInfo> mNewspapersBundleInfo;

	public static Bundle create(long serviceId, Attributes xmlAttributes) {
		throw new UnsupportedOperationException("issue #5");
	}

	public static ArrayList<Bundle> getBundles(long serviceId) {
		throw new UnsupportedOperationException("issue #5");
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
