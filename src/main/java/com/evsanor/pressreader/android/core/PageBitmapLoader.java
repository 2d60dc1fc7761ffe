package com.evsanor.pressreader.android.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Decodes page images stored in an issue's zip files.
 */
public class PageBitmapLoader {

	private static final String TAG = "PageBitmapLoader";

	public static class ThumbnailParams {
		/** Decode from the zip when there is no cached thumbnail. */
		public boolean load;
		/** Read and write the thumbnail in the cache folder. */
		public boolean useCache;
		/** Filtered scaling. */
		public boolean useHighQualityScale;

		public ThumbnailParams() {
		}
	}

	/**
	 * The named entry of the zip at full resolution, or null when it cannot be read.
	 */
	public static Bitmap loadBitmap(File zipFile, String entryName) {
		try {
			ZipFile zip = new ZipFile(zipFile);
			try {
				return decode(zip, entryName);
			} finally {
				zip.close();
			}
		} catch (Exception e) {
			Log.w(TAG, "cannot read " + entryName + " of " + zipFile, e);
		} catch (OutOfMemoryError e) {
			Log.w(TAG, "no memory for " + entryName + " of " + zipFile);
		}
		return null;
	}

	/**
	 * The entry at full resolution (JPEG as RGB_565, PNG with alpha); null when missing.
	 */
	private static Bitmap decode(ZipFile zip, String entryName) throws Exception {
		ZipEntry entry = zip.getEntry(entryName);
		if (entry == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = entryName.endsWith(".png") ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
		InputStream in = zip.getInputStream(entry);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/**
	 * The page image of the pages zip (p&lt;n&gt;.jpg, p&lt;n&gt;.png or p&lt;n&gt;_bg.jpg) and its text layer
	 * p&lt;n&gt;_fg.png; either may be null.
	 */
	public static Bitmap[] loadPageLayers(File pagesFile, int pageNumber) {
		try {
			ZipFile zip = new ZipFile(pagesFile);
			try {
				return loadPageLayers(zip, pageNumber);
			} finally {
				zip.close();
			}
		} catch (Exception e) {
			Log.w(TAG, "cannot read page " + pageNumber + " of " + pagesFile, e);
		} catch (OutOfMemoryError e) {
			Log.w(TAG, "no memory for page " + pageNumber + " of " + pagesFile);
		}
		return new Bitmap[2];
	}

	private static Bitmap[] loadPageLayers(ZipFile pagesFile, int pageNumber) throws Exception {
		Bitmap page = null;
		for (String name : new String[] { ".jpg", ".png", "_bg.jpg" }) {
			if (page == null) {
				page = decode(pagesFile, "p" + pageNumber + name);
			}
		}
		return new Bitmap[] { page, decode(pagesFile, "p" + pageNumber + "_fg.png") };
	}

	/**
	 * The page image of the open pages zip with its text layer drawn over it, or null.
	 */
	private static Bitmap loadPageBitmap(ZipFile pagesFile, int pageNumber) throws Exception {
		Bitmap[] layers = loadPageLayers(pagesFile, pageNumber);
		Bitmap page = layers[0];
		Bitmap text = layers[1];
		if (page != null && text != null) {
			Bitmap both = page.copy(Bitmap.Config.ARGB_8888, true);
			new Canvas(both).drawBitmap(text, null, new Rect(0, 0, both.getWidth(), both.getHeight()), null);
			page.recycle();
			text.recycle();
			page = both;
		}
		return page;
	}

	/**
	 * The page image from the open pages zip scaled to width (height 0 keeps the aspect ratio).
	 * The zip is not closed. Null when width is 0, the image is missing, or only the cache was
	 * asked for and it has none.
	 */
	public static Bitmap loadThumbnailBitmap(MyLibraryItem item, int pageNumber, ZipFile pagesFile, int width,
			int height, ThumbnailParams params) {
		if (width <= 0) {
			return null;
		}
		File cached = new File(DataStorageHelper.getCacheDir(), item.getIssueId() + "_pt_" + pageNumber + "_" + width + "x" + height);
		try {
			if (params.useCache && cached.isFile()) {
				return BitmapFactory.decodeFile(cached.getPath());
			}
			if (!params.load || pagesFile == null) {
				return null;
			}
			Bitmap page = loadPageBitmap(pagesFile, pageNumber);
			if (page == null) {
				return null;
			}
			Bitmap thumbnail = Bitmap.createScaledBitmap(page, width, height > 0 ? height : width * page.getHeight() / page.getWidth(),
					params.useHighQualityScale);
			if (thumbnail != page) {
				page.recycle();
			}
			if (params.useCache) {
				OutputStream out = new FileOutputStream(cached);
				try {
					thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, out);
				} finally {
					out.close();
				}
			}
			return thumbnail;
		} catch (Exception e) {
			Log.w(TAG, "cannot make the thumbnail of page " + pageNumber + " of " + item.getIssueId(), e);
		} catch (OutOfMemoryError e) {
			Log.w(TAG, "no memory for the thumbnail of page " + pageNumber);
		}
		return null;
	}
}
