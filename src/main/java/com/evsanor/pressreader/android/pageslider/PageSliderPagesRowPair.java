package com.evsanor.pressreader.android.pageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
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

	/**
	 * Shows the pages' labels and, above a page that starts its section, the section's name. No
	 * thumbnail is loaded here.
	 */
	public void build(MyLibraryItem item, ZipFile pagesFile, Hashtable<Integer, List<Page>> sectionHash,
			Page page, Page pageNext, Page currentPage) {
		this.page = page;
		this.pageNext = pageNext;
		sliderPages.setPage(item, pagesFile, page);
		showSection(txtSliderPageGroupName, page);
		if (pageNext == null) {
			sliderPagesNext.setVisibility(View.GONE);
			txtSliderPageGroupNameNext.setVisibility(View.GONE);
		} else {
			sliderPagesNext.setPage(item, pagesFile, pageNext);
			showSection(txtSliderPageGroupNameNext, pageNext);
		}
		buildSelection(currentPage);
	}

	/**
	 * The section's name over its first page in display order.
	 */
	private static void showSection(TextView label, Page page) {
		boolean first = page.getPrevPage() == null || !page.getPrevPage().isSameSection(page);
		label.setText(page.getSection());
		label.setVisibility(first ? View.VISIBLE : View.INVISIBLE);
	}

	public void buildSelection(Page current) {
		sliderPages.select(current);
		sliderPagesNext.select(current);
	}

	public void recycle() {
		sliderPages.recycle();
		sliderPagesNext.recycle();
		page = null;
		pageNext = null;
	}
}
