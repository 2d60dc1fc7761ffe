package com.evsanor.pressreader.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.layout.Article;

/**
 * Popup with the actions for one article of a page (text view, share, listen, copy). A button
 * closes the popup and reports its action.
 */
public class ArticlePopupWindow extends PopupWindow {

	public interface ArticlePopupListener {
		void onTextViewClicked();

		void onShareClicked();

		void onListenClicked();

		void onDismiss();

		void onCopyClicked();
	}

	public ArticlePopupWindow(Context context, Article article) {
		super(LayoutInflater.from(context).inflate(R.layout.article_popup_window, null),
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		setOutsideTouchable(true);
	}

	/**
	 * True when the text button opens the HTML smart view.
	 */
	public void setSmartViewSupported(boolean supported) {
		((TextView) getContentView().findViewById(R.id.button_text_view)).setText(supported ? R.string.btn_text_smart
				: R.string.btn_text_plain);
	}

	/**
	 * The listener also gets onDismiss whenever the popup closes.
	 */
	public void setArticlePopupListener(final ArticlePopupListener listener) {
		View.OnClickListener click = new View.OnClickListener() {
			public void onClick(View button) {
				dismiss();
				if (button.getId() == R.id.button_text_view) {
					listener.onTextViewClicked();
				} else if (button.getId() == R.id.button_share) {
					listener.onShareClicked();
				} else if (button.getId() == R.id.button_listen) {
					listener.onListenClicked();
				} else {
					listener.onCopyClicked();
				}
			}
		};
		for (int id : new int[] { R.id.button_text_view, R.id.button_share, R.id.button_listen, android.R.id.copy }) {
			getContentView().findViewById(id).setOnClickListener(click);
		}
		setOnDismissListener(new OnDismissListener() {
			public void onDismiss() {
				listener.onDismiss();
			}
		});
	}
}
