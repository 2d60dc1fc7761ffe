/*
 * Shows the current library item's articles as plain text, one at a time. Before any view is
 * built, onCreate checks that there is a current item, that its files pass the check and that its
 * layout has articles; each failed check sets its own result code and finishes. It then puts every
 * page's articles into mArticles, remembers the position of the requested id, wires the toolbar
 * and calls show. show updates the subtitle and the prev/next buttons and passes the article to
 * showArticle, which subclasses can replace, as they can initView. The text size is read from and
 * written to the user settings each time, clamped to its range.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.MyLibraryItem;
import com.evsanor.pressreader.android.core.Sharing;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Page;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Native article text view of the current library item, started by PageController.getArticleView
 * with the article id. It shows one article at a time in reading order (the pages' articles in page
 * order) and finishes with RESULT_CANCELED and the shown article's page as
 * NewspaperView.EXTRA_PAGE_NUMBER, or with NewspaperView's codes 1, 2 or 3 when it cannot show the
 * item.
 */
public class ArticleView extends Activity {

	/**
	 * Read once in onCreate; if the id is missing or matches no article, mIndex stays 0 and the
	 * first article in reading order is shown.
	 */
	private static final String EXTRA_ARTICLE_ID = "com.evsanor.pressreader.android.ArticleId";
	/** Text size in sp, kept in UserSettings' preferences. */
	private static final String TEXT_SIZE_KEY = "article_text_size";
	private static final int TEXT_SIZE_DEFAULT = 18;
	/**
	 * Each font press moves the size by this many sp: from the default 18, three presses down
	 * reach 12 and seven presses up reach 32.
	 */
	private static final int TEXT_SIZE_STEP = 2;
	private static final int TEXT_SIZE_MIN = 12;
	private static final int TEXT_SIZE_MAX = 32;

	/**
	 * Taken from MyLibraryItem.getCurrent when the activity is created and kept for its lifetime.
	 */
	protected MyLibraryItem mItem;
	/**
	 * Every article of every page in page order, filled once in onCreate; it is final, so
	 * subclasses can search it from their callbacks.
	 */
	protected final List<Article> mArticles = new ArrayList<Article>();
	/**
	 * Position in mArticles of the article on screen; show changes it only to an index that is in
	 * range.
	 */
	protected int mIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mItem = MyLibraryItem.getCurrent();
		// Each check below that fails finishes before setContentView; MyLibrary shows a dialog for
		// two of these codes.
		if (mItem == null) {
			setResult(NewspaperView.RESULT_NO_MY_LIBRARY_ITEM_SELECTED);
			finish();
			return;
		}
		if (!mItem.checkFilesConsistency()) {
			setResult(NewspaperView.RESULT_FILES_CONSISTENCY_CHECK_FAILED);
			finish();
			return;
		}
		// The null test must come first, because containsArticles is called on the layout.
		if (mItem.getLayout() == null || !mItem.getLayout().containsArticles()) {
			setResult(NewspaperView.RESULT_NO_PAGES_INFORMATION_FOUND);
			finish();
			return;
		}
		String articleId = getIntent().getStringExtra(EXTRA_ARTICLE_ID);
		for (Page page : mItem.getLayout().getPages()) {
			for (Article article : page.getArticles()) {
				// mIndex takes the index this article is about to get, which is mArticles.size()
				// before the add. If page 1 has three articles and the match is the second one on
				// page 2, mIndex becomes 4. If the id appears more than once, the last match wins.
				if (article.getArticleId().equals(articleId)) {
					mIndex = mArticles.size();
				}
				mArticles.add(article);
			}
		}

		// Must run before any findViewById below, because it sets the content view that the
		// toolbar views come from.
		initView();
		((TextView) findViewById(R.id.textview_title)).setText(mItem.getTitle());
		// The page button goes through onBackPressed so that the page number result is set before
		// finishing.
		findViewById(R.id.textview_tbbtn_page).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// show ignores an out-of-range index, so prev on the first article and next on the last do
		// nothing.
		findViewById(R.id.textview_tbbtn_prev).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				show(mIndex - 1);
			}
		});
		findViewById(R.id.textview_tbbtn_next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				show(mIndex + 1);
			}
		});
		findViewById(R.id.control_share).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				share(mArticles.get(mIndex));
			}
		});
		View listen = findViewById(R.id.control_listen);
		listen.setVisibility(mItem.canListen() ? View.VISIBLE : View.GONE);
		listen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				listen(mArticles.get(mIndex));
			}
		});
		// Also sets the initial enabled state of prev and next.
		show(mIndex);
	}

	/**
	 * Sets the content view and the font buttons.
	 */
	protected void initView() {
		setContentView(R.layout.article_view);
		findViewById(R.id.control_font_minus).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setTextSize(getTextSize() - TEXT_SIZE_STEP);
			}
		});
		findViewById(R.id.control_font_plus).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setTextSize(getTextSize() + TEXT_SIZE_STEP);
			}
		});
		setTextSize(getTextSize());
	}

	/**
	 * Shows the article at that reading-order index, if there is one.
	 */
	private void show(int index) {
		if (index < 0 || index >= mArticles.size()) {
			return;
		}
		mIndex = index;
		Page page = mArticles.get(index).getPage();
		((TextView) findViewById(R.id.textview_subtitle)).setText(page.getSection() + " " + page.getName());
		// For example, with 5 articles and index 4, prev stays enabled and next is disabled.
		findViewById(R.id.textview_tbbtn_prev).setEnabled(index > 0);
		findViewById(R.id.textview_tbbtn_next).setEnabled(index < mArticles.size() - 1);
		showArticle(mArticles.get(index));
	}

	/**
	 * Title; byline, the page it is continued from and the paragraphs.
	 */
	protected void showArticle(Article article) {
		((TextView) findViewById(R.id.textview_articletitle)).setText(article.getTitle().getText());
		// Each part is followed by a blank line; the trim at the end removes the last one.
		StringBuilder text = new StringBuilder();
		if (article.getByline() != null) {
			text.append(article.getByline().getText()).append("\n\n");
		}
		// The "continued from" line appears only when the link resolves to an article, whose page
		// name it uses.
		if (article.getArticleLinkFrom() != null && article.getArticleLinkFrom().getArticle() != null) {
			text.append(getString(R.string.continued_from_page, article.getArticleLinkFrom().getArticle().getPage().getName())).append("\n\n");
		}
		// If reading the lines throws, the title, byline and any lines already appended are still
		// shown.
		try {
			for (String line : article.getTextLines(true, false)) {
				text.append(line).append("\n\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.textview_leftcolumn)).setText(text.toString().trim());
		// Scrolls back to the top so each new article starts at its beginning.
		findViewById(R.id.textview_scrollview).scrollTo(0, 0);
	}

	private int getTextSize() {
		return GApp.sInstance.getUserSettings().getCustom().getInt(TEXT_SIZE_KEY, TEXT_SIZE_DEFAULT);
	}

	private void setTextSize(int size) {
		// Clamps to 12..32: a request for 34 becomes 32 and a request for 10 becomes 12.
		size = Math.max(TEXT_SIZE_MIN, Math.min(TEXT_SIZE_MAX, size));
		// commit writes synchronously, so getTextSize on the next press sees the new value.
		GApp.sInstance.getUserSettings().getCustom().edit().putInt(TEXT_SIZE_KEY, size).commit();
		((TextView) findViewById(R.id.textview_leftcolumn)).setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		// At a bound, the button that would cross it is disabled.
		findViewById(R.id.control_font_minus).setEnabled(size > TEXT_SIZE_MIN);
		findViewById(R.id.control_font_plus).setEnabled(size < TEXT_SIZE_MAX);
	}

	protected void share(Article article) {
		// The string resource is parsed as a boolean; "true" hides sharing by passing false to the
		// selector dialog.
		new Sharing(this, article).showSelectorDialog(!Boolean.parseBoolean(getString(R.string.hide_sharing)));
	}

	/**
	 * The issue's radio, starting at the article.
	 */
	protected void listen(Article article) {
		Intent radio = GApp.sInstance.getPageController().getRadio(mItem.getTitle(), mItem.getCid(), mItem.getIssueDateString());
		// The radio gets the article id so it starts with this article.
		radio.putExtra("issue_article_id", article.getArticleId());
		startActivity(radio);
	}

	/**
	 * Back to the reader at the shown article's page.
	 */
	@Override
	public void onBackPressed() {
		// Whichever way the activity ends, the page of the article last shown goes back to the
		// reader.
		setResult(RESULT_CANCELED, new Intent().putExtra(NewspaperView.EXTRA_PAGE_NUMBER, mArticles.get(mIndex).getPage().getNumber()));
		finish();
	}
}
