/*
 * initView rebuilds one image dot per item, and setCurrentItem gives the selected image only to
 * the dot at the index and the unselected image to every other dot.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.R;

/**
 * Row of dots, one per article of the current radio section.
 */
public class DotPager extends LinearLayout {

	public DotPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initView(int count, int current) {
		removeAllViews();
		for (int i = 0; i < count; i++) {
			ImageView dot = new ImageView(getContext());
			// The padding is in raw pixels, not density-scaled.
			dot.setPadding(4, 0, 4, 0);
			addView(dot);
		}
		// An index outside 0 to count-1 leaves every dot unselected.
		setCurrentItem(current);
	}

	public void setCurrentItem(int index) {
		for (int i = 0; i < getChildCount(); i++) {
			((ImageView) getChildAt(i)).setImageResource(i == index ? R.drawable.dot_selected : R.drawable.dot_unselected);
		}
	}
}
