/*
 * Holds one article picture: its page, its area, and optional caption and byline blocks.
 * Issue.load always passes a null byline, and a null caption when the image element has none.
 */
package com.evsanor.pressreader.android.core.layout;

/**
 * A picture belonging to an article.
 */
public class Image {

	private final Page mPage;
	private final LayoutRect mRect;
	private final TextBlock mCaption;
	private final TextBlock mByline;

	public Image(Page page, LayoutRect rect, TextBlock caption, TextBlock byline) {
		mPage = page;
		mRect = rect;
		mCaption = caption;
		mByline = byline;
	}

	public Page getPage() {
		return mPage;
	}

	public LayoutRect getRect() {
		return mRect;
	}

	public TextBlock getCaption() {
		return mCaption;
	}

	public TextBlock getByline() {
		return mByline;
	}
}
