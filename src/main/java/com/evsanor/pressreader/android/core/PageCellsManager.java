package com.evsanor.pressreader.android.core;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.evsanor.pressreader.android.core.layout.Page;

import java.util.List;

/**
 * Manages the sharp zoom cells of one page of an image issue.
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

	private final Page mPage;

	public PageCellsManager(Page page) {
		mPage = page;
	}

	/**
	 * The listener is called on the UI thread after a cell bitmap has loaded.
	 */
	public void setOnBitmapLoadedListener(OnBitmapLoadedListener listener) {
		throw new UnsupportedOperationException("issue #8");
	}

	/**
	 * Cells meeting viewRect (scaled coordinates); missing ones start loading.
	 */
	public List<PageCell> getVisiblePageCells(RectF viewRect, float scale) {
		throw new UnsupportedOperationException("issue #8");
	}

	public void recycle() {
		throw new UnsupportedOperationException("issue #8");
	}
}
