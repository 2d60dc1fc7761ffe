package com.evsanor.pressreader.android.view;

import android.view.View;

/**
 * Helpers for view trees.
 */
public class ViewUtils {

	/**
	 * Frees a view tree (drawables, callbacks, listeners). root may be null.
	 */
	public static void destroy(View root) {
		throw new UnsupportedOperationException("issue #8");
	}
}
