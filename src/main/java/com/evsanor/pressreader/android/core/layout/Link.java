package com.evsanor.pressreader.android.core.layout;

import java.util.List;

/**
 * A tappable link printed on a page. The type is "Phone", "Email", "Url" or "Page".
 */
public class Link {

	private final String mType;
	private final String mTarget;
	private final List<LayoutRect> mRects;

	public Link(String type, String target, List<LayoutRect> rects) {
		mType = type;
		mTarget = target;
		mRects = rects;
	}

	public String getType() {
		return mType;
	}

	public String getTarget() {
		return mTarget;
	}

	public List<LayoutRect> getRects() {
		return mRects;
	}
}
