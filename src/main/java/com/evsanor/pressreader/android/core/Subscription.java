package com.evsanor.pressreader.android.core;

/**
 * A title the user is subscribed to (issue #6).
 */
public class Subscription {

	public interface OnSubscriptionProcessedListener {
		void onSubscriptionProcessed();
	}

	/**
	 * The user's subscription for this cid, or null.
	 */
	public static Subscription getByCid(String cid) {
		throw new UnsupportedOperationException("issue #6");
	}

	/**
	 * Subscribes or unsubscribes the title and, when asked, its supplements. The listener is
	 * called on success and on failure.
	 */
	public static void manageSubscriptions(String cid, boolean wasIncludeSupplements, boolean supplementsOnly,
			boolean subscribe, boolean includeSupplements, OnSubscriptionProcessedListener listener) {
		throw new UnsupportedOperationException("issue #6");
	}
}
