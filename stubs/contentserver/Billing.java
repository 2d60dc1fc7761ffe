package contentserver;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the payment service the content server charges a paid registration through. It
 * takes no money: every charge is declined (unpaid) unless a test's own call marked that card's
 * payment paid.
 */
public class Billing {

	private final Set<String> mPaid = new HashSet<String>();

	/** A test's own call: charges of this card are paid from now on. */
	public synchronized void markPaid(String cardNumber) {
		mPaid.add(cardNumber);
	}

	synchronized boolean charge(String cardNumber) {
		return mPaid.contains(cardNumber);
	}
}
