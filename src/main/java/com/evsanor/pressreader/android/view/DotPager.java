package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Row of dots, one per article of the current radio section.
 */
public class DotPager extends LinearLayout {

	public DotPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initView(int count, int current) {
		throw new UnsupportedOperationException("issue #10");
	}

	public void setCurrentItem(int index) {
		throw new UnsupportedOperationException("issue #10");
	}
}
