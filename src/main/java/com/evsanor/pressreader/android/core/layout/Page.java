package com.evsanor.pressreader.android.core.layout;

import android.graphics.PointF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of an issue. Next/previous follow the display direction.
 */
public class Page {

	/** Page units left free around an article that a zoom aligns on. */
	private static final int ARTICLE_MARGIN = 5;

	private final Issue mIssue;
	private final int mNumber;
	private final String mName;
	private final String mSection;
	private final LayoutRect mRect;
	private final int[] mZoomScales;
	final List<Article> mArticles = new ArrayList<Article>();
	final List<Link> mLinks = new ArrayList<Link>();
	Page mNextPage;
	Page mPrevPage;

	Page(Issue issue, int number, String name, String section, LayoutRect rect, int[] zoomScales) {
		mIssue = issue;
		mNumber = number;
		mName = name;
		mSection = section;
		mRect = rect;
		mZoomScales = zoomScales;
	}

	public int getNumber() {
		return mNumber;
	}

	public String getName() {
		return mName;
	}

	public String getSection() {
		return mSection;
	}

	public boolean isSameSection(Page page) {
		return mSection.equals(page.mSection);
	}

	public LayoutRect getRect() {
		return mRect;
	}

	/**
	 * Zoom levels in percent.
	 */
	public int[] getZoomScales() {
		return mZoomScales;
	}

	public Page getNextPage() {
		return mNextPage;
	}

	public Page getPrevPage() {
		return mPrevPage;
	}

	public boolean isFirstPage() {
		return mPrevPage == null;
	}

	public boolean isLastPage() {
		return mNextPage == null;
	}

	/**
	 * True when no further spread exists in the next direction. Spreads are page 1 alone, then
	 * {2k, 2k+1}; right to left the last spread is page 1.
	 */
	public boolean isLastPages() {
		int count = mIssue.getPages().size();
		if (mIssue.isRightToLeft()) {
			return mNumber == 1;
		}
		return count == 1 || mNumber == count || (mNumber % 2 == 0 && mNumber + 1 == count);
	}

	/**
	 * Left to right, even pages are the left halves of spreads; right to left, odd pages are.
	 */
	public boolean isLeftPage() {
		return (mNumber % 2 == 0) != mIssue.isRightToLeft();
	}

	public boolean isRightPage() {
		return !isLeftPage();
	}

	public Issue getIssue() {
		return mIssue;
	}

	public List<Article> getArticles() {
		return mArticles;
	}

	public List<Link> getLinks() {
		return mLinks;
	}

	/**
	 * Stores this page as the library item's current page.
	 */
	public void setAsCurrent() {
		mIssue.getMyLibraryItem().setCurrentPageNumber(mNumber);
	}

	/**
	 * The block to align to the view's left edge after a fling in zoom mode, or null: of the article
	 * blocks in the visible band from y, the one whose left edge is nearest to x.
	 */
	public LayoutRect getNearLayout(View view, float scale, float x, float y) {
		float bottom = y + view.getHeight() / scale;
		LayoutRect near = null;
		for (Article article : mArticles) {
			for (LayoutRect rect : article.getRects()) {
				if (rect.y < bottom && rect.y + rect.height > y && (near == null || Math.abs(rect.x - x) < Math.abs(near.x - x))) {
					near = rect;
				}
			}
		}
		return near;
	}

	/**
	 * Top-left of the article's area (or of the article under p when article is null); p when
	 * nothing applies.
	 */
	public PointF moveToArticle(Article article, PointF p) {
		for (int i = 0; article == null && i < mArticles.size(); i++) {
			for (LayoutRect rect : mArticles.get(i).getRects()) {
				if (p.x >= rect.x && p.x <= rect.x + rect.width && p.y >= rect.y && p.y <= rect.y + rect.height) {
					article = mArticles.get(i);
				}
			}
		}
		if (article == null || article.getRects().isEmpty()) {
			return p;
		}
		float x = Float.MAX_VALUE;
		float y = Float.MAX_VALUE;
		for (LayoutRect rect : article.getRects()) {
			x = Math.min(x, rect.x);
			y = Math.min(y, rect.y);
		}
		return new PointF(Math.max(0, x - ARTICLE_MARGIN), Math.max(0, y - ARTICLE_MARGIN));
	}
}
