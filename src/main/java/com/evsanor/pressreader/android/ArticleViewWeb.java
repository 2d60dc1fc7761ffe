package com.evsanor.pressreader.android;

import android.graphics.Bitmap;
import android.view.View;

import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.view.ArticleHtmlController;
import com.evsanor.pressreader.android.view.ArticleHtmlWebView;

/**
 * Web article text view, started by PageController.getArticleView when the app uses the web text
 * view: the article in the downloaded HTML article page (ArticleHtmlController), with the same
 * input, toolbar and results as ArticleView. The font buttons open the page's font menu; the page's
 * share, listen and page view requests act as the buttons do.
 */
public class ArticleViewWeb extends ArticleView implements ArticleHtmlController.Listener {

	private ArticleHtmlWebView mWebView;

	@Override
	protected void initView() {
		setContentView(R.layout.article_text_webview);
		mWebView = (ArticleHtmlWebView) findViewById(R.id.articleHtmlWebView);
		mWebView.init(mItem, mItem.getLayout(), this);
		mWebView.getArticleController().pause(false);
		View.OnClickListener fontMenu = new View.OnClickListener() {
			public void onClick(View v) {
				mWebView.getArticleController().showFontMenu();
			}
		};
		findViewById(R.id.control_font_minus).setOnClickListener(fontMenu);
		findViewById(R.id.control_font_plus).setOnClickListener(fontMenu);
	}

	/**
	 * Before the page is ready the article reaches it with the issue (initIssue), later as a jump.
	 */
	@Override
	protected void showArticle(Article article) {
		mWebView.getArticleController().setArticle(article);
	}

	public void onContentClick(final boolean show) {
		runOnUiThread(new Runnable() {
			public void run() {
				findViewById(R.id.textview_toolbar).setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
	}

	public void onShareClick(Article article) {
		share(article);
	}

	public void onListenClick(Article article) {
		listen(article);
	}

	public void onPageChanged() {
	}

	/**
	 * Back to the reader at the page of the article the page last named.
	 */
	public void onPreviewClick(boolean enableScrolling) {
		runOnUiThread(new Runnable() {
			public void run() {
				Article article = mWebView.getArticleController() != null ? mWebView.getArticleController().getArticle() : null;
				if (mArticles.contains(article)) {
					mIndex = mArticles.indexOf(article);
				}
				onBackPressed();
			}
		});
	}

	public void onPreviewLoaded(Bitmap bitmap) {
	}
}
