/*
 * Builds the strip from its layout resource and keeps public references to the scroll view, its
 * content group and the two floating labels. Owning code fills the strip and moves the labels
 * through these fields.
 */
package com.evsanor.pressreader.android.pageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

/**
 * A horizontal strip (sections or page pairs) with the floating current-section labels. The
 * labels are direct children of this FrameLayout.
 */
public class PageSliderScrollViewLayout extends FrameLayout {

	public PageSliderScrollView scrollView;
	public ViewGroup scrollViewChild;
	public TextView txtCurrentGroupLeft;
	public TextView txtCurrentGroupRight;

	public PageSliderScrollViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflating with this as the root attaches the layout's views as children, so the
		// findViewById calls below find them at once.
		LayoutInflater.from(context).inflate(R.layout.page_slider_scroll_view_layout, this);
		scrollView = (PageSliderScrollView) findViewById(R.id.scrollView);
		scrollViewChild = (ViewGroup) findViewById(R.id.scrollViewChild);
		txtCurrentGroupLeft = (TextView) findViewById(R.id.txtCurrentGroupLeft);
		txtCurrentGroupRight = (TextView) findViewById(R.id.txtCurrentGroupRight);
	}
}
