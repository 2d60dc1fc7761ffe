package com.evsanor.pressreader.android.core;

import android.graphics.Bitmap;

import java.io.File;
import java.util.zip.ZipFile;

/**
 * Decodes page images stored in an issue's zip files.
 */
public class PageBitmapLoader {

	public static class ThumbnailParams {
		public boolean load;
		public boolean useCache;
		public boolean useHighQualityScale;

		public ThumbnailParams() {
		}
	}

	/**
	 * The named entry of the zip at full resolution, or null when it cannot be read.
	 */
	public static Bitmap loadBitmap(File zipFile, String entryName) {
		throw new UnsupportedOperationException("issue #8");
	}

	/**
	 * The page image from the open pages zip scaled to width (height 0 keeps the aspect ratio).
	 * The zip is not closed.
	 */
	public static Bitmap loadThumbnailBitmap(MyLibraryItem item, int pageNumber, ZipFile pagesFile, int width,
			int height, ThumbnailParams params) {
		throw new UnsupportedOperationException("issue #8");
	}
}
