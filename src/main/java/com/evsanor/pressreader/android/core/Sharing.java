package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.layout.Article;

import java.io.IOException;
import java.text.DateFormat;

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
	 * the title, the byline, the newspaper and date, and the article's text.
	 */
	public void showSelectorDialog(boolean showServices) {
		StringBuilder text = new StringBuilder(mArticle.getTitle().getText()).append('\n');
		if (mArticle.getByline() != null) {
			text.append(mArticle.getByline().getText()).append('\n');
		}
		text.append(mArticle.getIssue().getTitle()).append(", ")
				.append(DateFormat.getDateInstance(DateFormat.LONG).format(mArticle.getIssue().getDate())).append("\n\n");
		try {
			for (String line : mArticle.getTextLines(true, false)) {
				text.append(line).append('\n');
			}
		} catch (IOException e) {
			// the header alone is shared
		}
		Intent send = showServices ? new Intent(Intent.ACTION_SEND).setType("text/plain")
				: new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		send.putExtra(Intent.EXTRA_SUBJECT, mArticle.getTitle().getText());
		send.putExtra(Intent.EXTRA_TEXT, text.toString());
		mActivity.startActivity(Intent.createChooser(send, mActivity.getString(R.string.btn_share)));
	}
}
