package com.evsanor.pressreader.android.core.layout;

/**
 * A "continued from/on" label linking two parts of one article.
 */
public class CrossArticleLink {

	private final Article mArticle;
	private final LayoutRect mRect;

	public CrossArticleLink(Article article, LayoutRect rect) {
		mArticle = article;
		mRect = rect;
	}

	public Article getArticle() {
		return mArticle;
	}

	public LayoutRect getRect() {
		return mRect;
	}
}
