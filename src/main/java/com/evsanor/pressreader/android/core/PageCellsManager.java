package com.evsanor.pressreader.android.core;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.evsanor.pressreader.android.core.layout.Page;

import java.util.Collections;
import java.util.List;

/**
 * Manages the sharp zoom cells of one page of an image issue. The issues' zooms zip holds one
 * picture per page, the whole page with its text at zoom resolution (p&lt;n&gt;_bg.jpg, drawn by the
 * render view as the zoom background), and no cells: so a page has no cells to show or load.
 */
public class PageCellsManager {

	public interface OnBitmapLoadedListener {
		void onBitmapLoaded();
	}

	/**
	 * One cell: its area in page units and its bitmap at zoom resolution (null until loaded).
	 */
	public static class PageCell {
		private final Rect mRect;
		private Bitmap mBitmap;

		public PageCell(Rect rect) {
			mRect = rect;
		}

		public Bitmap getBitmap() {
			return mBitmap;
		}

		public Rect getRect() {
			return mRect;
		}
	}

	public PageCellsManager(Page page) {
	}

	/**
	 * The listener would be called on the UI thread after a cell bitmap has loaded; no cell loads.
	 */
	public void setOnBitmapLoadedListener(OnBitmapLoadedListener listener) {
	}

	/**
	 * Cells meeting viewRect (scaled coordinates): none.
	 */
	public List<PageCell> getVisiblePageCells(RectF viewRect, float scale) {
		return Collections.emptyList();
	}

	/**
	 * Nothing to stop or free: no cell loads.
	 */
	public void recycle() {
	}
}
