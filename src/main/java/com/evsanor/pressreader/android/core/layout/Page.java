package com.evsanor.pressreader.android.core.layout;

import android.graphics.PointF;
import android.view.View;

import java.util.List;

/**
 * One page of an issue. Next/previous follow the display direction.
 */
public class Page {

	public int getNumber() {
		throw new UnsupportedOperationException("issue #8");
	}

	public String getName() {
		throw new UnsupportedOperationException("issue #8");
	}

	public String getSection() {
		throw new UnsupportedOperationException("issue #8");
	}

	public boolean isSameSection(Page page) {
		throw new UnsupportedOperationException("issue #8");
	}

	public LayoutRect getRect() {
		throw new UnsupportedOperationException("issue #8");
	}

	/**
	 * Zoom levels in percent.
	 */
	public int[] getZoomScales() {
		throw new UnsupportedOperationException("issue #8");
	}

	public Page getNextPage() {
		throw new UnsupportedOperationException("issue #8");
	}

	public Page getPrevPage() {
		throw new UnsupportedOperationException("issue #8");
	}

	public boolean isFirstPage() {
		throw new UnsupportedOperationException("issue #8");
	}

	public boolean isLastPage() {
		throw new UnsupportedOperationException("issue #8");
	}

	/**
	 * True when no further spread exists in the next direction.
	 */
	public boolean isLastPages() {
		throw new UnsupportedOperationException("issue #8");
	}

	public boolean isLeftPage() {
		throw new UnsupportedOperationException("issue #8");
	}

	public boolean isRightPage() {
		throw new UnsupportedOperationException("issue #8");
	}

	public Issue getIssue() {
		throw new UnsupportedOperationException("issue #8");
	}

	public List<Article> getArticles() {
		throw new UnsupportedOperationException("issue #8");
	}

	public List<Link> getLinks() {
		throw new UnsupportedOperationException("issue #8");
	}

	/**
	 * Stores this page as the library item's current page.
	 */
	public void setAsCurrent() {
		throw new UnsupportedOperationException("issue #8");
	}

	/**
	 * The block to align to the view's left edge after a fling in zoom mode, or null.
	 */
	public LayoutRect getNearLayout(View view, float scale, float x, float y) {
		throw new UnsupportedOperationException("issue #8");
	}

	/**
	 * Top-left of the article's area (or of the article under p when article is null); p when
	 * nothing applies.
	 */
	public PointF moveToArticle(Article article, PointF p) {
		throw new UnsupportedOperationException("issue #8");
	}
}
