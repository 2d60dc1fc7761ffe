package com.evsanor.pressreader.android.pageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.layout.Page;

/**
 * One page thumbnail of the pages panel.
 */
public class PageSliderPagesRow extends FrameLayout {

	public Page page;
	public ViewGroup imagesLayout;
	public final int padding;

	public PageSliderPagesRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		padding = context.getResources().getDimensionPixelSize(R.dimen.slider_item_padding);
		LayoutInflater.from(context).inflate(R.layout.page_slider_pages_row_item, this);
		imagesLayout = (ViewGroup) findViewById(R.id.imagesLayout);
	}

	/**
	 * true: decodes the thumbnail (called on the slider's worker thread); false: drops it.
	 */
	public void loadImage(boolean load) {
		throw new UnsupportedOperationException("issue #8");
	}
}
