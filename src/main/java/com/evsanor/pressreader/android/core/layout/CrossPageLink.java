/*
 * Holds the target page number of a "continued on page" label together with the label's area.
 * Issue.load builds it from a continued element's page attribute.
 */
package com.evsanor.pressreader.android.core.layout;

/**
 * A "continued on page N" label.
 */
public class CrossPageLink {

	private final int mPageNumber;
	private final LayoutRect mRect;

	public CrossPageLink(int pageNumber, LayoutRect rect) {
		mPageNumber = pageNumber;
		mRect = rect;
	}

	public int getPageNumber() {
		return mPageNumber;
	}

	public LayoutRect getRect() {
		return mRect;
	}
}
