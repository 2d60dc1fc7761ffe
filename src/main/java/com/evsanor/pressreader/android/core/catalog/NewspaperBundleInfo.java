package com.evsanor.pressreader.android.core.catalog;

import org.xml.sax.Attributes;

/**
 * One title of a bundle, from a cids/item element.
 */
public class NewspaperBundleInfo {

	private String mCid;

	public NewspaperBundleInfo(Attributes xmlAttributes) {
		mCid = xmlAttributes.getValue("cid");
	}

	public String getCid() {
		return mCid;
	}
}
