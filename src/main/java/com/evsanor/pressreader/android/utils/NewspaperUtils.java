/*
 * Fetches the latest issue details for a list of newspapers in one request and writes them back
 * into those same Newspaper objects. getIssuesDates sends every cid in a single body and registers
 * a SAX listener on each cids/item element of the response. The listener matches each item to its
 * newspaper through findByCid, then fills in the issue date, activation date, layout version and
 * sound flag. getMainTitles is a separate filter that keeps the newspapers with no supplement
 * name.
 */
package com.evsanor.pressreader.android.utils;

import android.sax.StartElementListener;
import android.text.TextUtils;

import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.catalog.Newspaper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

public class NewspaperUtils
{

    /**
     * Returns false only when sending the request throws. Problems parsing a single item are
     * logged and do not change the result. The newspapers are updated in place as response items
     * are handled.
     */
    public static Boolean getIssuesDates(final List<Newspaper> newspapers)
    {
        final HttpRequestHelper helper = new HttpRequestHelper("get-latest-issue-info");

        final StringBuilder builder = new StringBuilder();
        // Both formats are fixed to Locale.US rather than the device locale.
        final SimpleDateFormat issueDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        final SimpleDateFormat issueActivationDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        // The body is just the concatenated cid elements, for example <cid>a</cid><cid>b</cid> for
        // two newspapers. An empty list sends an empty body.
        for (final Newspaper newspaper : newspapers) {
            builder.append("<cid>").append(newspaper.getCid()).append("</cid>");
        }

        helper.setRequestBody(builder.toString());
        // Each item element under cids in the response triggers this listener with that item's
        // attributes.
        helper.getResponseElement().getChild("cids").getChild("item").setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                final Newspaper newspaper = findByCid(newspapers, attributes.getValue("cid"));
                try {
                    // If the issue date cannot be parsed, the item is abandoned, and its
                    // activation date, layout version and sound flag are left as they were.
                    newspaper.latestIssueDate = issueDateFormat.parse(attributes.getValue("date"));
                } catch (ParseException e) {
                    e.printStackTrace();
                    return;
                }
                try {
                    newspaper.latestIssueActivationDate = issueActivationDateFormat.parse(attributes.getValue("activated"));
                } catch (ParseException e) {
                    // An unparsable activation date falls back to the current time rather than
                    // stopping the item.
                    newspaper.latestIssueActivationDate = new Date();
                    e.printStackTrace();
                }
                // getIndex returns -1 when the attribute is absent; the field then keeps its
                // previous value. A value that is not a number leaves it and the rest of this item
                // as they were, and the other items are still read.
                try {
                    if (attributes.getIndex("layout-version") != -1) {
                        newspaper.layoutVersion = Integer.parseInt(attributes.getValue("layout-version"));
                    }
                    if (attributes.getIndex("sound-disabled") != -1) {
                        newspaper.soundDisabled = Integer.parseInt(attributes.getValue("sound-disabled"));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });
        // Any exception from the request turns into a false result.
        try {
            helper.sendRequest();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Linear search that compares cids without regard to case. The first match wins, and null is
     * returned when nothing matches, including for a null cid.
     */
    public static Newspaper findByCid(final List<Newspaper> newspapers, final String cid)
    {
        Newspaper newspaper = null;
        for (final Newspaper aNewspaper : newspapers) {
            if (aNewspaper.getCid().equalsIgnoreCase(cid)) {
                newspaper = aNewspaper;
                break; // newspaper found
            }
        }

        return newspaper;
    }

    /**
     * Returns a new list, in input order, of the newspapers whose supplement name is null or
     * empty. The input list is not changed.
     */
    public static List<Newspaper> getMainTitles(final List<Newspaper> allNewspapers)
    {
        final List<Newspaper> mainTitles = new ArrayList<Newspaper>();
        for (final Newspaper newspaper : allNewspapers) {
            if (TextUtils.isEmpty(newspaper.getSupplementName())) {
                mainTitles.add(newspaper);
            }
        }

        return mainTitles;
    }


}
