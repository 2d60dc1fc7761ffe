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
	private boolean mSelected;

	public PageSliderSectionRowHolder(View row, Page page, int[] pageRange) {
		this.page = page;
		mPageRange = pageRange;
		pageSliderSectionName = (TextView) row.findViewById(R.id.pageSliderSectionName);
		pageSliderSectionName.setText(page.getSection());
	}

	/**
	 * Selected when the current page is in this section's page range (in its section when there
	 * is no range).
	 */
	public void setIsSelected(Page currentPage) {
		int number = currentPage == null ? 0 : currentPage.getNumber();
		mSelected = currentPage != null && (mPageRange == null ? page.isSameSection(currentPage)
				: number >= mPageRange[0] && number <= mPageRange[1]);
		pageSliderSectionName.setTextAppearance(pageSliderSectionName.getContext(),
				mSelected ? R.style.page_slider_section_text_selected : R.style.page_slider_section_text_unselected);
		pageSliderSectionName.setBackgroundResource(mSelected ? R.drawable.page_slider_selected_section : 0);
	}

	public boolean isSelected() {
		return mSelected;
	}
}
