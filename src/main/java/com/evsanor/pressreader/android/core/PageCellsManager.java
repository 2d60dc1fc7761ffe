package com.evsanor.pressreader.android.core;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import com.evsanor.pressreader.android.core.layout.Page;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manages the sharp zoom cells of one page of an image issue. The zooms zip holds, beside
 * the page's zoom background p&lt;n&gt;_bg.jpg, its cells p&lt;n&gt;_c&lt;row&gt;_&lt;column&gt;.png: the page at
 * zoom resolution cut into CELL_SIZE-pixel squares from the top left (the last row and column cut
 * at the page edge).
 */
public class PageCellsManager {

	private static final int CELL_SIZE = 512;

	public interface OnBitmapLoadedListener {
		void onBitmapLoaded();
	}

	/**
	 * One cell: its area in page units and its bitmap at zoom resolution (null until loaded).
	 */
	public static class PageCell {
		private final Rect mRect;
		private final String mEntryName;
		private Bitmap mBitmap;
		private boolean mRequested;

		public PageCell(Rect rect, String entryName) {
			mRect = rect;
			mEntryName = entryName;
		}

		public Bitmap getBitmap() {
			return mBitmap;
		}

		public Rect getRect() {
			return mRect;
		}
	}

	/** Cell bitmaps of all pages load one after another. */
	private static final ExecutorService sLoader = Executors.newSingleThreadExecutor();

	private final List<PageCell> mCells = new ArrayList<PageCell>();
	/** The zooms zip, null when the issue has none. */
	private final File mZoomsFile;
	private OnBitmapLoadedListener mListener;
	private volatile boolean mRecycled;

	public PageCellsManager(Page page) {
		MyLibraryItem item = MyLibraryItem.getCurrent();
		mZoomsFile = item.hasZooms() ? item.getZoomsFile() : null;
		// Cell size in page units. Example: zoom scale 200 gives 256.
		float size = CELL_SIZE * 100f / page.getZoomScales()[0];
		for (int row = 0; row * size < page.getRect().height; row++) {
			for (int col = 0; col * size < page.getRect().width; col++) {
				mCells.add(new PageCell(new Rect(Math.round(col * size), Math.round(row * size),
						Math.min(Math.round((col + 1) * size), page.getRect().width),
						Math.min(Math.round((row + 1) * size), page.getRect().height)),
						"p" + page.getNumber() + "_c" + row + "_" + col + ".png"));
			}
		}
	}

	/**
	 * The listener is called on the UI thread after a cell bitmap has loaded.
	 */
	public void setOnBitmapLoadedListener(OnBitmapLoadedListener listener) {
		mListener = listener;
	}

	/**
	 * Cells meeting viewRect (scaled coordinates); missing ones start loading.
	 */
	public List<PageCell> getVisiblePageCells(RectF viewRect, float scale) {
		List<PageCell> cells = new ArrayList<PageCell>();
		for (PageCell cell : mCells) {
			if (viewRect.intersects(cell.mRect.left * scale, cell.mRect.top * scale, cell.mRect.right * scale, cell.mRect.bottom * scale)) {
				cells.add(cell);
				if (!cell.mRequested && mZoomsFile != null) {
					cell.mRequested = true;
					load(cell);
				}
			}
		}
		return cells;
	}

	/**
	 * Loads the cell's bitmap off the UI thread at background priority and hands it over on the UI
	 * thread, unless recycle() came first.
	 */
	private void load(final PageCell cell) {
		sLoader.execute(new Runnable() {
			public void run() {
				if (mRecycled) {
					return;
				}
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				final Bitmap bitmap = PageBitmapLoader.loadBitmap(mZoomsFile, cell.mEntryName);
				if (bitmap != null) {
					HandlerHolder.getHandler().post(new Runnable() {
						public void run() {
							if (mRecycled) {
								bitmap.recycle();
							} else {
								cell.mBitmap = bitmap;
								mListener.onBitmapLoaded();
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Stops loading and recycles the cell bitmaps.
	 */
	public void recycle() {
		mRecycled = true;
		for (PageCell cell : mCells) {
			if (cell.mBitmap != null) {
				cell.mBitmap.recycle();
				cell.mBitmap = null;
			}
		}
	}
}
