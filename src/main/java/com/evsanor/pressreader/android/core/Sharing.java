package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.utils.ArticleUtils;

/**
 * Shares an article through the apps of the device that take text (an ACTION_SEND chooser).
 */
public class Sharing {

	private final Activity mActivity;
	private final Article mArticle;

	public Sharing(Activity activity, Article article) {
		mActivity = activity;
		mArticle = article;
	}

	/**
	 * Shows the choice of share targets; without services only e-mail is offered. The message is
	 * the article's text as it is copied (ArticleUtils.getArticleText).
	 */
	public void showSelectorDialog(boolean showServices) {
		Intent send = showServices ? new Intent(Intent.ACTION_SEND).setType("text/plain")
				: new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		send.putExtra(Intent.EXTRA_SUBJECT, mArticle.getTitle().getText());
		send.putExtra(Intent.EXTRA_TEXT, ArticleUtils.getArticleText(mArticle));
		mActivity.startActivity(Intent.createChooser(send, mActivity.getString(R.string.btn_share)));
	}
}
