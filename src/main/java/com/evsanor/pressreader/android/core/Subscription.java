package com.evsanor.pressreader.android.core;

import android.sax.Element;
import android.sax.StartElementListener;

import com.evsanor.pressreader.android.core.catalog.Newspaper;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * A title the user is subscribed to. The server keeps the user's subscriptions; they are read
 * once per service and kept here, and every change answers the new list.
 */
public class Subscription {

	public interface OnSubscriptionProcessedListener {
		void onSubscriptionProcessed();
	}

	private static List<Subscription> sSubscriptions;
	private static long sServiceId;

	private final String mCid;
	private final String mTitle;

	private Subscription(String cid, String title) {
		mCid = cid;
		mTitle = title;
	}

	public String getCid() {
		return mCid;
	}

	public String getTitle() {
		return mTitle;
	}

	/**
	 * The user's subscription for this cid, or null. Asks the server on first use, so call it off
	 * the UI thread.
	 */
	public static Subscription getByCid(String cid) throws Exception {
		for (Subscription subscription : getAll()) {
			if (subscription.mCid.equals(cid)) {
				return subscription;
			}
		}
		return null;
	}

	/**
	 * The user's subscriptions. Asks the server on first use, so call it off the UI thread.
	 */
	public static synchronized List<Subscription> getAll() throws Exception {
		Service service = Service.getActive();
		if (sSubscriptions == null || sServiceId != service.getId()) {
			send(new HttpRequestHelper("get-subscriptions"), service);
		}
		return new ArrayList<Subscription>(sSubscriptions);
	}

	/**
	 * Subscribes or unsubscribes the title and, when asked, its supplements. The listener is
	 * called on the main thread, on success and on failure.
	 */
	public static void manageSubscriptions(final String cid, boolean wasIncludeSupplements, boolean supplementsOnly,
			final boolean subscribe, final boolean includeSupplements, final OnSubscriptionProcessedListener listener) {
		new Thread() {
			public void run() {
				try {
					Service service = Service.getActive();
					StringBuilder body = new StringBuilder(item(cid, subscribe));
					Newspaper title = Newspaper.getNewspaper(service.getId(), cid);
					if (title != null) {
						for (Newspaper supplement : title.getSupplements()) {
							body.append(item(supplement.getCid(), subscribe && includeSupplements));
						}
					}
					HttpRequestHelper request = new HttpRequestHelper("manage-subscriptions");
					request.setRequestBody(body.toString());
					synchronized (Subscription.class) {
						send(request, service);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				HandlerHolder.getHandler().post(new Runnable() {
					public void run() {
						listener.onSubscriptionProcessed();
					}
				});
			}
		}.start();
	}

	private static String item(String cid, boolean subscribe) {
		return "<item cid=\"" + XmlHelper.XmlEncode(cid) + "\" subscribe=\"" + (subscribe ? 1 : 0) + "\"/>";
	}

	/** Sends a request that answers the subscriptions and keeps them. */
	private static void send(HttpRequestHelper request, Service service) throws Exception {
		final List<Subscription> subscriptions = new ArrayList<Subscription>();
		Element item = request.getResponseElement().getChild("subscriptions").getChild("item");
		item.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				subscriptions.add(new Subscription(attributes.getValue("cid"), attributes.getValue("title")));
			}
		});
		request.sendRequest(service);
		sSubscriptions = subscriptions;
		sServiceId = service.getId();
	}
}
