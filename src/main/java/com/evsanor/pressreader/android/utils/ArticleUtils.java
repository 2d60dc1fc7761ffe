/*
 * Builds a plain-text version of an article and puts it on the system clipboard. getArticleText
 * assembles the text from the article's optional parts and its issue's title and date.
 * copyClipDataArticle reuses that text, reaches the clipboard service through the context in
 * GApp.sInstance, and confirms the copy with a short toast.
 */
package com.evsanor.pressreader.android.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.layout.Article;

import java.io.IOException;
import java.text.SimpleDateFormat;

public class ArticleUtils
{
    public static void copyClipDataArticle(final Article article) {
        // The title only labels the clip on newer platforms. A missing title, or a title with no
        // text, becomes an empty label rather than null.
        final String title = article.getTitle() != null && article.getTitle().getText() != null ? article.getTitle().getText() : "";
        final String text = getArticleText(article);

        // Above API 10 the ClipData clipboard is used. On API 10 and below only the older text
        // clipboard exists, and it takes the text without a label.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            final ClipboardManager clipboard = (ClipboardManager) GApp.sInstance.getSystemService(Context.CLIPBOARD_SERVICE);
            final ClipData clip = ClipData.newPlainText(title, text);
            clipboard.setPrimaryClip(clip);
        } else {
            final android.text.ClipboardManager clipboard = (android.text.ClipboardManager) GApp.sInstance.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        }

        Toast.makeText(GApp.sInstance, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    /**
     * Title, byline, copyright, newspaper, date, annotation and the text lines.
     */
    public static String getArticleText(final Article article) {
        final StringBuilder builder = new StringBuilder();

        // Each optional part is followed by a newline, and absent parts are skipped without
        // leaving a blank line.
        if (article.getTitle() != null && article.getTitle().getText() != null) {
            builder.append(article.getTitle().getText());
            builder.append("\n");
        }

        if (article.getByline() != null) {
            builder.append(article.getByline().getText());
            builder.append("\n");
        }

        if (article.getCopyright() != null) {
            builder.append(article.getCopyright().getText());
            builder.append("\n");
        }
        // The issue title and date are always written, so the article must belong to an issue. The
        // date uses the default locale: the day without padding, the full month name and a
        // four-digit year, then a blank line before the body.
        builder.append(article.getIssue().getTitle());
        builder.append("\n");
        final SimpleDateFormat format = new SimpleDateFormat("d MMMM yyyy");
        builder.append(format.format(article.getIssue().getDate()));
        builder.append("\n");
        builder.append("\n");

        // The annotation runs into the body with a period and a space instead of a newline.
        if (article.getAnnotation() != null) {
            builder.append(article.getAnnotation().getText());
            builder.append(". ");
        }

        // If reading the text lines fails, the text built so far is still returned, without the
        // body.
        try {
            for (final String line : article.getTextLines(true, false)) {
                builder.append(line);
                builder.append("\n");
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }


}
