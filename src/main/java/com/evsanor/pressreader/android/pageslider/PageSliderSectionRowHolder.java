package com.evsanor.pressreader.android.pageslider;

import android.view.View;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.layout.Page;

/**
 * Tag of a section row: the section's first page and its page range ({min, max} or null).
 */
public class PageSliderSectionRowHolder {

	public Page page;
	public TextView pageSliderSectionName;
	private int[] mPageRange;

	public PageSliderSectionRowHolder(View row, Page page, int[] pageRange) {
		this.page = page;
		mPageRange = pageRange;
		pageSliderSectionName = (TextView) row.findViewById(R.id.pageSliderSectionName);
		pageSliderSectionName.setText(page.getSection());
	}

	public void setIsSelected(Page currentPage) {
		throw new UnsupportedOperationException("issue #8");
	}

	public boolean isSelected() {
		throw new UnsupportedOperationException("issue #8");
	}
}
