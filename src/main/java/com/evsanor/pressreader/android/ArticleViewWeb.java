package com.evsanor.pressreader.android;

import android.app.Activity;

/**
 * Web article text view, started by PageController.getArticleView when the app uses the web text
 * view (issue #9).
 */
public class ArticleViewWeb extends Activity {
}
