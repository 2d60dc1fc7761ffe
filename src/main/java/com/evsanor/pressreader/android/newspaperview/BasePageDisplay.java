package com.evsanor.pressreader.android.newspaperview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.PageBitmapLoader;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.LayoutRect;
import com.evsanor.pressreader.android.core.layout.Link;
import com.evsanor.pressreader.android.core.layout.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws one page. The subclasses are inner classes of BaseRenderView, so no member here may share
 * a name with a BaseRenderView member (mPaint, invalidate, getWidth, isInZoomMode, ...).
 */
public abstract class BasePageDisplay {

	protected Page mPage;
	/** Page units per preview pixel. */
	protected float mPreviewScale;
	protected Bitmap mPreviewBg;
	protected Bitmap mPreviewFg;
	private final List<LayoutRect> mTitleRects = new ArrayList<LayoutRect>();
	private final List<LayoutRect> mLinkRects = new ArrayList<LayoutRect>();
	private final Paint mHighlightsPaint = new Paint();

	public BasePageDisplay() {
	}

	/**
	 * Shows the page and loads its previews from the issue's pages zip. Returns false for null or
	 * when nothing changed.
	 */
	public boolean setPage(Page page) {
		if (page == mPage && (page == null || mPreviewBg != null)) {
			return false;
		}
		recycle();
		if (page == null) {
			return false;
		}
		mPage = page;
		Bitmap[] layers = PageBitmapLoader.loadPageLayers(page.getIssue().getMyLibraryItem().getPagesFile(), page.getNumber());
		mPreviewBg = layers[0];
		mPreviewFg = layers[1];
		mPreviewScale = mPreviewBg == null ? 1 : page.getRect().width / (float) mPreviewBg.getWidth();
		return true;
	}

	/**
	 * Recycles the previews and clears the fields.
	 */
	public void recycle() {
		if (mPreviewBg != null) {
			mPreviewBg.recycle();
			mPreviewBg = null;
		}
		if (mPreviewFg != null) {
			mPreviewFg.recycle();
			mPreviewFg = null;
		}
		mPage = null;
		mTitleRects.clear();
		mLinkRects.clear();
	}

	abstract void recycleTiles();

	public abstract void draw(Canvas canvas, float scale, float x, float y, boolean usePdf);

	/**
	 * Collects the title, link and continuation rects to highlight.
	 */
	public void addHighlights() {
		mTitleRects.clear();
		mLinkRects.clear();
		if (mPage == null) {
			return;
		}
		for (Article article : mPage.getArticles()) {
			if (article.getTitle().getRects() != null) {
				mTitleRects.addAll(article.getTitle().getRects());
			}
			if (article.getPageLinkTo() != null) {
				mLinkRects.add(article.getPageLinkTo().getRect());
			}
			if (article.getArticleLinkFrom() != null) {
				mLinkRects.add(article.getArticleLinkFrom().getRect());
			}
			if (article.getArticleLinkTo() != null) {
				mLinkRects.add(article.getArticleLinkTo().getRect());
			}
		}
		for (Link link : mPage.getLinks()) {
			mLinkRects.addAll(link.getRects());
		}
	}

	protected void drawHighlights(Canvas canvas, float x, float y, float scale) {
		mHighlightsPaint.setColor(GApp.sInstance.getResources().getColor(R.color.highlight));
		for (LayoutRect rect : mTitleRects) {
			RectF r = rect.getRectF(scale);
			r.offset(x, y);
			canvas.drawRect(r, mHighlightsPaint);
		}
		mHighlightsPaint.setColor(GApp.sInstance.getResources().getColor(R.color.highlight_link));
		for (LayoutRect rect : mLinkRects) {
			RectF r = rect.getRectF(scale);
			r.offset(x, y);
			canvas.drawRect(r, mHighlightsPaint);
		}
	}
}
