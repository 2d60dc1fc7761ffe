package com.evsanor.pressreader.android.newspaperview;

import android.graphics.PointF;

import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Page;

/**
 * What the reader screen needs from a page render view.
 */
public interface NewspaperViewCommon {

	interface OnPageChangedListener {
		void onPageChanged(Page page);
	}

	interface OnPageClickedListener {
		void onPageClicked(Page page);

		/**
		 * link is a Link, CrossPageLink or CrossArticleLink.
		 */
		void onLinkClicked(Object link);
	}

	interface OnArticleClickedListener {
		void onArticleClicked(Article article);

		void onArticleLongTap(Article article, PointF point, float scale);
	}

	void setPaddingTop(int top, int bottom);

	boolean isSinglePageMode();

	void setHighlightTitles(boolean highlight);

	void setHighlightCurrentArticle(boolean highlight, Article article);

	void onScrollPositionChanged();
}
