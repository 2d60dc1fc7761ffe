/*
 * A horizontal scroll view that passes each change of its scroll position to an optional listener,
 * after its own handling, so other views can follow it.
 */
package com.evsanor.pressreader.android.pageslider;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class PageSliderScrollView extends HorizontalScrollView {

	public interface Listener {
		void onScrollChanged(int l, int t, int oldl, int oldt);
	}

	public Listener listener;

	public PageSliderScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The listener is a public field; while it is null, scrolling is handled as usual and
		// nobody is told.
		if (listener != null) {
			listener.onScrollChanged(l, t, oldl, oldt);
		}
	}
}
