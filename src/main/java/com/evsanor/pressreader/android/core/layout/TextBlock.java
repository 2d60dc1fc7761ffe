package com.evsanor.pressreader.android.core.layout;

import java.util.List;

/**
 * A text part of an article (title, subtitle, byline, annotation, copyright, image caption).
 */
public class TextBlock {

	private final String mText;
	private final List<LayoutRect> mRects;

	public TextBlock(String text, List<LayoutRect> rects) {
		mText = text;
		mRects = rects;
	}

	public String getText() {
		return mText;
	}

	/**
	 * Areas of the text on the page, or null.
	 */
	public List<LayoutRect> getRects() {
		return mRects;
	}
}
