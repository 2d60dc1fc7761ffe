package com.evsanor.pressreader.android.newspaperview;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.evsanor.pressreader.android.core.layout.Page;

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

	public BasePageDisplay() {
	}

	/**
	 * Shows the page and loads its previews. Returns false for null or when nothing changed.
	 */
	public boolean setPage(Page page) {
		throw new UnsupportedOperationException("issue #8");
	}

	/**
	 * Recycles the previews and clears the fields.
	 */
	public void recycle() {
		throw new UnsupportedOperationException("issue #8");
	}

	abstract void recycleTiles();

	public abstract void draw(Canvas canvas, float scale, float x, float y, boolean usePdf);

	/**
	 * Collects the title, link and continuation rects to highlight.
	 */
	public void addHighlights() {
		throw new UnsupportedOperationException("issue #8");
	}

	protected void drawHighlights(Canvas canvas, float x, float y, float scale) {
		throw new UnsupportedOperationException("issue #8");
	}
}
