package com.evsanor.pressreader.android.core;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;

import com.evsanor.pressreader.android.ResourceUrl;
import com.evsanor.pressreader.android.core.catalog.PurchasedBundleCid;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.xml.sax.Attributes;

/** Server requests shared by the screens; each one goes through HttpRequestHelper. */
public class PRRequests {
	
	private PRRequests() {}
	
	/** Resource packages keyed by service name. */
	public static Hashtable<String, ResourceUrl> getResourceUrl() throws Exception {
		final Hashtable<String, ResourceUrl> urls = new Hashtable<String, ResourceUrl>();
		final NDWrapper<ResourceUrl> current = new NDWrapper<ResourceUrl>();
		HttpRequestHelper request = new HttpRequestHelper("get-resource-urls");
		Element resource = request.getResponseElement().getChild("resources").getChild("resource");
		resource.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				current.value = new ResourceUrl(attributes.getValue("service"), attributes.getValue("version"));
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
			bundles.clear();
		}
		return bundles;
	}
	
	/** Always holds "result"; may hold "price", "price-formatted", "request-access-result", "result-full-description". */
	public static HashMap<String, String> requestIssue(String cid, Date date, boolean includeSupplements) throws Exception {
		throw new UnsupportedOperationException("issue #6");
	}
	
	/** True when bought; otherwise message.value is set to the server text. */
	public static boolean requestConfirmedBackIssue(String cid, Date date, NDWrapper<String> message) throws Exception {
		throw new UnsupportedOperationException("issue #6");
	}
	
	public static List<Date> getIssueDates(String cid) throws Exception {
		throw new UnsupportedOperationException("issue #6");
	}
	
	/** {user vote (1, -1 or 0), like count, hate count}, or null on failure. */
	public static Integer[] ArticleSendVote(String cid, Date date, String articleId, Integer vote) {
		throw new UnsupportedOperationException("issue #9");
	}
	
	/** Ticket for online article HTML; empty or null means offline. */
	public static String getAuthTicket() {
		throw new UnsupportedOperationException("issue #9");
	}
}
