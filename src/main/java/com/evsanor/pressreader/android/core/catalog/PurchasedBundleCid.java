package com.evsanor.pressreader.android.core.catalog;

/**
 * A title the user picked in a purchased flexible bundle.
 */
public class PurchasedBundleCid {

	private String mCid;

	public PurchasedBundleCid(String cid) {
		mCid = cid;
	}

	public String getCid() {
		return mCid;
	}
}
