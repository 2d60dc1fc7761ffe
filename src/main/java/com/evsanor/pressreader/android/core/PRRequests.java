/*
 * Holds the static server calls that the screens share. Each call creates an HttpRequestHelper for
 * a command name and may set an XML request body. It then attaches android.sax listeners to
 * element paths under the response element, calls sendRequest, and reads back what the listeners
 * stored. The listeners are anonymous classes, so they write their results into final collections
 * or NDWrapper holders. Some methods pass exceptions up to the caller, while others catch them and
 * return an empty map or null.
 */
package com.evsanor.pressreader.android.core;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;

import com.evsanor.pressreader.android.ResourceUrl;
import com.evsanor.pressreader.android.core.catalog.PurchasedBundleCid;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

/** Server requests shared by the screens; each one goes through HttpRequestHelper. */
public class PRRequests {
	
	/**
	 * No instances are needed; every member is static.
	 */
	private PRRequests() {}
	
	/** Resource packages keyed by service name. */
	public static Hashtable<String, ResourceUrl> getResourceUrl() throws Exception {
		final Hashtable<String, ResourceUrl> urls = new Hashtable<String, ResourceUrl>();
		// Holds the resource whose start tag came last, so each following url text is added to
		// that resource.
		final NDWrapper<ResourceUrl> current = new NDWrapper<ResourceUrl>();
		HttpRequestHelper request = new HttpRequestHelper("get-resource-urls");
		Element resource = request.getResponseElement().getChild("resources").getChild("resource");
		resource.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				current.value = new ResourceUrl(attributes.getValue("service"), attributes.getValue("version"));
				// A repeated service name replaces the earlier entry with the new resource.
				urls.put(current.value.service, current.value);
			}
		});
		resource.getChild("url").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				current.value.url.add(body);
			}
		});
		request.sendRequest();
		return urls;
	}
	
	/** The user's purchased bundles: bundle id to the titles picked in it. Never null; empty on failure. */
	public static HashMap<String, ArrayList<PurchasedBundleCid>> getUserBundles() {
		final HashMap<String, ArrayList<PurchasedBundleCid>> bundles = new HashMap<String, ArrayList<PurchasedBundleCid>>();
		final NDWrapper<ArrayList<PurchasedBundleCid>> current = new NDWrapper<ArrayList<PurchasedBundleCid>>();
		HttpRequestHelper request = new HttpRequestHelper("get-user-bundles");
		Element bundle = request.getResponseElement().getChild("bundles").getChild("bundle");
		bundle.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				current.value = new ArrayList<PurchasedBundleCid>();
				// A repeated bundle id replaces the earlier list, so the earlier cids are lost
				// from the map.
				bundles.put(attributes.getValue("id"), current.value);
			}
		});
		bundle.getChild("cid").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				current.value.add(new PurchasedBundleCid(body));
			}
		});
		try {
			request.sendRequest();
		} catch (Exception e) {
			e.printStackTrace();
			// Cleared so a partly parsed response is never returned; the caller gets an empty map
			// on failure.
			bundles.clear();
		}
		return bundles;
	}
	
	/** Always holds "result"; may hold "price", "price-formatted", "request-access-result", "result-full-description". */
	public static HashMap<String, String> requestIssue(String cid, Date date, boolean includeSupplements) throws Exception {
		final HashMap<String, String> answer = new HashMap<String, String>();
		HttpRequestHelper request = new HttpRequestHelper("request-issue");
		// The flag is sent as 1 or 0 after the cid and date elements.
		request.setRequestBody(issueBody(cid, date) + "<include-supplements>" + (includeSupplements ? 1 : 0) + "</include-supplements>");
		request.getResponseElement().getChild("order").setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// Every attribute of the order element is copied under its local name, so the keys
				// are whatever the server sends.
				for (int i = 0; i < attributes.getLength(); i++) {
					answer.put(attributes.getLocalName(i), attributes.getValue(i));
				}
			}
		});
		request.sendRequest();
		// A response without a result attribute counts as a failed request.
		if (!answer.containsKey("result")) {
			throw new Exception("request-issue: no result");
		}
		return answer;
	}
	
	/** True when bought; otherwise message.value is set to the server text. */
	public static boolean requestConfirmedBackIssue(String cid, Date date, final NDWrapper<String> message) throws Exception {
		// Stays false when the response has no purchase element.
		final NDWrapper<Boolean> confirmed = new NDWrapper<Boolean>(false);
		HttpRequestHelper request = new HttpRequestHelper("request-confirmed-back-issue");
		request.setRequestBody(issueBody(cid, date));
		request.getResponseElement().getChild("purchase").setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				confirmed.value = "1".equals(attributes.getValue("confirmed"));
				// The message is written only when present, so otherwise the caller's earlier
				// value stays.
				if (attributes.getValue("message") != null) {
					message.value = attributes.getValue("message");
				}
			}
		});
		request.sendRequest();
		return confirmed.value;
	}
	
	/** The title's issue dates at local midnight, newest first. */
	public static List<Date> getIssueDates(String cid) throws Exception {
		final List<Date> dates = new ArrayList<Date>();
		// A single parser is reused for every date; with no time set, text such as a plain
		// year-month-day parses to midnight in the default time zone.
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		// The end listener cannot throw a checked ParseException, so the error is kept here and
		// thrown after the request finishes.
		final NDWrapper<ParseException> error = new NDWrapper<ParseException>();
		HttpRequestHelper request = new HttpRequestHelper("get-issue-dates");
		request.setRequestBody("<cid>" + XmlHelper.XmlEncode(cid) + "</cid>");
		request.getResponseElement().getChild("dates").getChild("date").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				try {
					dates.add(format.parse(body));
				} catch (ParseException e) {
					// Later dates are still parsed, and only the last error is kept and thrown.
					error.value = e;
				}
			}
		});
		request.sendRequest();
		if (error.value != null) {
			throw error.value;
		}
		return dates;
	}
	
	private static String issueBody(String cid, Date date) {
		// The US locale keeps the digits ASCII, and the date is formatted in the default time
		// zone.
		return "<cid>" + XmlHelper.XmlEncode(cid) + "</cid><date>" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date) + "</date>";
	}
	
	/** {user vote (1, -1 or 0), like count, hate count}, or null on failure. */
	public static Integer[] ArticleSendVote(String cid, Date date, String articleId, Integer vote) {
		final NDWrapper<Integer[]> answer = new NDWrapper<Integer[]>();
		HttpRequestHelper request = new HttpRequestHelper("vote-article");
		request.setRequestBody(issueBody(cid, date) + "<article>" + XmlHelper.XmlEncode(articleId) + "</article><vote>" + vote + "</vote>");
		request.getResponseElement().getChild("vote").setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				answer.value = new Integer[] { Integer.valueOf(attributes.getValue("user-vote")),
						Integer.valueOf(attributes.getValue("like-it-votes")), Integer.valueOf(attributes.getValue("hate-it-votes")) };
			}
		});
		try {
			request.sendRequest();
		} catch (Exception e) {
			e.printStackTrace();
			// Null also comes back when the response has no vote element.
			return null;
		}
		return answer.value;
	}
	
	/** Ticket for online article HTML; empty or null means offline. */
	public static String getAuthTicket() {
		final NDWrapper<String> ticket = new NDWrapper<String>();
		HttpRequestHelper request = new HttpRequestHelper("get-auth-ticket");
		request.getResponseElement().getChild("ticket").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// If several ticket elements arrive, the last one wins.
				ticket.value = body;
			}
		});
		try {
			request.sendRequest();
		} catch (Exception e) {
			e.printStackTrace();
			// Null also comes back when the response has no ticket element.
			return null;
		}
		return ticket.value;
	}
}
