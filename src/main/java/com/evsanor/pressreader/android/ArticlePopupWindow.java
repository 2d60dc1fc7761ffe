package com.evsanor.pressreader.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.evsanor.pressreader.android.core.layout.Article;

/**
 * Popup with the actions for one article of a page (text view, share, listen, copy).
 */
public class ArticlePopupWindow extends PopupWindow {

	public interface ArticlePopupListener {
		void onTextViewClicked();

		void onShareClicked();

		void onListenClicked();

		void onDismiss();

		void onCopyClicked();
	}

	private final Article mArticle;

	public ArticlePopupWindow(Context context, Article article) {
		super(LayoutInflater.from(context).inflate(R.layout.article_popup_window, null),
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mArticle = article;
		setOutsideTouchable(true);
	}

	/**
	 * True when the text button opens the HTML smart view.
	 */
	public void setSmartViewSupported(boolean supported) {
		throw new UnsupportedOperationException("issue #8");
	}

	/**
	 * The listener also gets onDismiss whenever the popup closes.
	 */
	public void setArticlePopupListener(ArticlePopupListener listener) {
		throw new UnsupportedOperationException("issue #8");
	}
}
