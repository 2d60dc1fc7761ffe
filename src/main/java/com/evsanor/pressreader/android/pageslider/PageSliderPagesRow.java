package com.evsanor.pressreader.android.pageslider;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.MyLibraryItem;
import com.evsanor.pressreader.android.core.PageBitmapLoader;
import com.evsanor.pressreader.android.core.layout.Page;

import java.util.zip.ZipFile;

/**
 * One page thumbnail of the pages panel.
 */
public class PageSliderPagesRow extends FrameLayout {

	public Page page;
	public ViewGroup imagesLayout;
	public final int padding;
	private final ImageView mImage;
	private final int mImageWidth;
	private MyLibraryItem mItem;
	private ZipFile mPagesFile;
	private Bitmap mBitmap;
	/** The last loadImage call asked for the image. */
	private volatile boolean mWanted;

	public PageSliderPagesRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		padding = context.getResources().getDimensionPixelSize(R.dimen.slider_item_padding);
		mImageWidth = context.getResources().getDimensionPixelSize(R.dimen.slider_item_width);
		LayoutInflater.from(context).inflate(R.layout.page_slider_pages_row_item, this);
		imagesLayout = (ViewGroup) findViewById(R.id.imagesLayout);
		mImage = (ImageView) findViewById(R.id.imagePageSliderPreview);
	}

	/**
	 * Shows the page's label; its thumbnail comes from the pages zip on loadImage(true).
	 */
	void setPage(MyLibraryItem item, ZipFile pagesFile, Page page) {
		mItem = item;
		mPagesFile = pagesFile;
		this.page = page;
		((TextView) findViewById(R.id.txtSliderPageNumber)).setText(page.getName());
	}

	/**
	 * Frames the thumbnail when it shows the current page.
	 */
	void select(Page current) {
		imagesLayout.setBackgroundResource(page != null && page == current ? R.drawable.page_slider_selected_page : 0);
	}

	/**
	 * true: decodes the thumbnail (called on the slider's worker thread) and shows it on the UI
	 * thread; false: drops it.
	 */
	public void loadImage(boolean load) {
		mWanted = load;
		if (!load) {
			mImage.setImageBitmap(null);
			synchronized (this) {
				if (mBitmap != null) {
					mBitmap.recycle();
					mBitmap = null;
				}
			}
			return;
		}
		synchronized (this) {
			if (mBitmap != null || page == null) {
				return;
			}
		}
		PageBitmapLoader.ThumbnailParams params = new PageBitmapLoader.ThumbnailParams();
		params.load = true;
		params.useCache = true;
		final Bitmap bitmap = PageBitmapLoader.loadThumbnailBitmap(mItem, page.getNumber(), mPagesFile, mImageWidth, 0, params);
		if (bitmap == null) {
			return;
		}
		HandlerHolder.getHandler().post(new Runnable() {
			public void run() {
				synchronized (PageSliderPagesRow.this) {
					if (!mWanted || mBitmap != null) {
						bitmap.recycle();
						return;
					}
					mBitmap = bitmap;
				}
				mImage.setImageBitmap(bitmap);
			}
		});
	}

	void recycle() {
		loadImage(false);
		page = null;
		mPagesFile = null;
	}
}
