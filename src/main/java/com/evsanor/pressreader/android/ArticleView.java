package com.evsanor.pressreader.android;

import android.app.Activity;

/**
 * Native article text view, started by PageController.getArticleView (issue #9).
 */
public class ArticleView extends Activity {
}
