package com.evsanor.pressreader.android.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Helpers for view trees.
 */
public class ViewUtils {

	/**
	 * Frees a view tree: unbinds the backgrounds' callbacks and drops the images of image views, so
	 * the tree no longer holds its bitmaps. root may be null.
	 */
	public static void destroy(View root) {
		if (root == null) {
			return;
		}
		if (root.getBackground() != null) {
			root.getBackground().setCallback(null);
		}
		if (root instanceof ImageView) {
			((ImageView) root).setImageDrawable(null);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				destroy(((ViewGroup) root).getChildAt(i));
			}
		}
	}
}
