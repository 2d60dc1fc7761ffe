/*
 * A LinearLayout that inflates a web view and a page preview control and hands both to an
 * ArticleHtmlController, which drives the article's HTML display. Construction only sets up the
 * views. init builds the controller for a library item and issue, and setting the controller
 * starts its loading at once. When the view leaves the window, it blanks the web view and recycles
 * the controller.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.MyLibraryItem;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.pageslider.PageSliderHTMLPreview;

public class ArticleHtmlWebView extends LinearLayout {

    public PageSliderHTMLPreview article_html_preview;
    public WebView mWebView;
    /**
     * Null until init or setArticleController runs, and null again after the view is detached.
     */
    private ArticleHtmlController mController;

    public ArticleHtmlWebView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.article_html_webview_layout, this);
        this.mWebView  = (WebView)findViewById(R.id.article_html_webView);
        final WebSettings settings = this.mWebView.getSettings();
        // JavaScript is enabled before any controller exists, so it applies to whatever the
        // controller later loads.
        settings.setJavaScriptEnabled(true);
        this.mWebView.setBackgroundColor(Color.WHITE);
        this.article_html_preview = (PageSliderHTMLPreview)findViewById(R.id.article_html_preview);
        article_html_preview.setText(context.getString(R.string.btn_text_page_view));
    }

    /**
     * Must run after construction. Each call builds a new controller and starts a fresh load.
     */
    public void init(final MyLibraryItem item, final Issue layout, final ArticleHtmlController.Listener listener) {
        mWebView.setDrawingCacheEnabled(true);
        final ArticleHtmlController articleHtmlController = new ArticleHtmlController(this.mWebView, article_html_preview,item,layout);
        articleHtmlController.setListener(listener);
        this.setArticleController(articleHtmlController);
    }

    public ArticleHtmlController getArticleController()
    {
        return this.mController;
    }

    /**
     * Assigning a controller starts its load right away. Passing null only clears the field.
     */
    public void setArticleController(final ArticleHtmlController controller) {
        this.mController = controller;
        if (this.mController != null) {
            this.mController.invokeStartLoad();
        }
    }

    public WebView getWebView()
    {
        return mWebView;
    }

    @Override
    public void onDetachedFromWindow() {
        // The client is removed and a blank page is loaded before the controller is recycled.
        if (mWebView != null) {
            mWebView.setWebViewClient(null);
            mWebView.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null);
        }
        if (mController != null) {
            mController.recycle();
            // Clearing the reference makes getArticleController return null, which the fragment's
            // hide and updatePage check for.
            mController = null;
        }
        super.onDetachedFromWindow();
    }

}
