package com.evsanor.pressreader.android.pageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.MyLibraryItem;
import com.evsanor.pressreader.android.core.layout.Page;

import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * One spread of the pages panel: a page and, unless null, the page after it. Built off the UI
 * thread.
 */
public class PageSliderPagesRowPair extends LinearLayout {

	public Page page;
	public Page pageNext;
	public PageSliderPagesRow sliderPages;
	public PageSliderPagesRow sliderPagesNext;
	public TextView txtSliderPageGroupName;
	public TextView txtSliderPageGroupNameNext;

	public PageSliderPagesRowPair(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.page_slider_pages_row_pair, this);
		sliderPages = (PageSliderPagesRow) findViewById(R.id.sliderPages);
		sliderPagesNext = (PageSliderPagesRow) findViewById(R.id.sliderPagesNext);
		txtSliderPageGroupName = (TextView) findViewById(R.id.txtSliderPageGroupName);
		txtSliderPageGroupNameNext = (TextView) findViewById(R.id.txtSliderPageGroupNameNext);
	}

	public void build(MyLibraryItem item, ZipFile pagesFile, Hashtable<Integer, List<Page>> sectionHash,
			Page page, Page pageNext, Page currentPage) {
		throw new UnsupportedOperationException("issue #8");
	}

	public void buildSelection(Page current) {
		throw new UnsupportedOperationException("issue #8");
	}

	public void recycle() {
		throw new UnsupportedOperationException("issue #8");
	}
}
