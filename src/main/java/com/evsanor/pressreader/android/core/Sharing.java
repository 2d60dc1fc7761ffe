package com.evsanor.pressreader.android.core;

import android.app.Activity;

import com.evsanor.pressreader.android.core.layout.Article;

/**
 * Shares an article.
 */
public class Sharing {

	private final Activity mActivity;
	private final Article mArticle;

	public Sharing(Activity activity, Article article) {
		mActivity = activity;
		mArticle = article;
	}

	/**
	 * Shows the choice of share targets; without services only e-mail is offered.
	 */
	public void showSelectorDialog(boolean showServices) {
		throw new UnsupportedOperationException("issue #8");
	}
}
