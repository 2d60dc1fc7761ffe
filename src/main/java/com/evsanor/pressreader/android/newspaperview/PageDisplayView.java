package com.evsanor.pressreader.android.newspaperview;

import android.graphics.Canvas;

/**
 * The display box of a render view: one page or one spread.
 */
public interface PageDisplayView {

	void onDraw(Canvas canvas, float dx, float dy, float scale, boolean usePdf);

	void recycle();

	int getPageViewWidth();

	int getPageViewWidth(float scale);

	int getPageViewHeight(float scale);

	void addHighlights();

	float getDefaultScale(boolean fitWidth);

	boolean isInZoomMode(float scale);

	int getCenterDx();

	int getCenterDx(float scale);

	/**
	 * [page] for a single page, [left, right] for a spread.
	 */
	BasePageDisplay[] getPageDisplay();
}
