/*
 * A popup window holding a list. setItems shows the items' texts, and a click passes the id of the
 * item at the clicked position to the listener.
 */
package com.evsanor.pressreader.android.view;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.evsanor.pressreader.android.R;

/**
 * Drop-down list of items; a click reports the item's id.
 */
public class PopupListView extends PopupWindow {

	/**
	 * Separates the text shown in the list from the id that is reported.
	 */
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

	private OnListItemClickListener mListener;

	public PopupListView(View anchor) {
		super(anchor.getContext());
		setContentView(LayoutInflater.from(anchor.getContext()).inflate(R.layout.popup_window, null));
		// A focusable popup that is also outside-touchable is dismissed by a touch outside it.
		setFocusable(true);
		setOutsideTouchable(true);
	}

	/** Shows the items' texts; a click reports the item's id. */
	public void setItems(final IdString[] items) {
		String[] texts = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			texts[i] = items[i].text;
		}
		ListView list = (ListView) getContentView().findViewById(R.id.popup_list);
		list.setAdapter(new ArrayAdapter<String>(getContentView().getContext(), R.layout.popup_list_item, R.id.text, texts));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The listener is read at click time, so it can be set before or after setItems.
				// Clicks made while it is null are ignored.
				if (mListener != null) {
					// The position indexes the same array that supplied the texts, so the reported
					// id belongs to the clicked text.
					mListener.onListItemClick(items[position].id);
				}
			}
		});
	}

	public void hideTitle() {
		getContentView().findViewById(R.id.title_header).setVisibility(View.GONE);
		getContentView().findViewById(R.id.popup_title).setVisibility(View.GONE);
	}

	public void setOnListItemClickListener(OnListItemClickListener listener) {
		mListener = listener;
	}
}
