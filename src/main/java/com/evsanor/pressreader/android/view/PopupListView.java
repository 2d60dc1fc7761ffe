package com.evsanor.pressreader.android.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.evsanor.pressreader.android.R;

/**
 * Drop-down list of items; a click reports the item's id.
 */
public class PopupListView extends PopupWindow {

	public static class IdString {
		public final String id;
		public final String text;

		public IdString(String id, String text) {
			this.id = id;
			this.text = text;
		}
	}

	public interface OnListItemClickListener {
		void onListItemClick(String id);
	}

	public PopupListView(View anchor) {
		super(anchor.getContext());
		setContentView(LayoutInflater.from(anchor.getContext()).inflate(R.layout.popup_window, null));
		setFocusable(true);
		setOutsideTouchable(true);
	}

	public void setItems(IdString[] items) {
		throw new UnsupportedOperationException("issue #10");
	}

	public void hideTitle() {
		throw new UnsupportedOperationException("issue #10");
	}

	public void setOnListItemClickListener(OnListItemClickListener listener) {
		throw new UnsupportedOperationException("issue #10");
	}
}
