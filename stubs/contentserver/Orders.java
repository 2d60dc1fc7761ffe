package contentserver;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the content server's ordering service: the account status, the issue dates of a
 * title, orders of issues under the account rules, purchases of back issues, and each user's
 * favourites and subscriptions. An ordered issue goes into the account's library (Library), and so
 * does, when the library is listed (get-library), each subscribed title's latest issue (auto-delivery).
 * <p>
 * Account rules: a free title is ordered at once. Any other title needs a free trial, or on a trial
 * (implicit) account a credit, one spent per issue, or on a user's (explicit) account an active
 * subscription. Those cover the issues of the last COVERED_DAYS days; an older issue must be bought
 * (answer 3 with its price) and is paid from the account's balance. Every account starts with none
 * of these.
 */
class Orders {

	/** Days, today included, whose issues a free trial, a credit or a subscription covers. */
	static final int COVERED_DAYS = 7;
	private static final DateTimeFormatter ISSUE_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

	/** Price of a back issue, in cents. */
	static final int BACK_ISSUE_PRICE = 199;

	private final TitleCatalog mCatalog;
	private final Library mLibrary;

	private Orders(TitleCatalog catalog, Library library) {
		mCatalog = catalog;
		mLibrary = library;
	}

	static void register(ContentServer server, TitleCatalog catalog) {
		final Orders orders = new Orders(catalog, server.library);
		server.command("get-account-status", request -> orders.accountStatus(server.account(request)));
		server.command("get-issue-dates", request -> {
			server.account(request);
			StringBuilder answer = new StringBuilder("<dates>");
			for (LocalDate date : catalog.issueDates(request.text("cid"))) {
				answer.append("<date>").append(date).append("</date>");
			}
			return answer.append("</dates>").toString();
		});
		server.command("request-issue", request -> orders.requestIssue(server.account(request), request));
		server.command("request-confirmed-back-issue", request -> orders.buyBackIssue(server.account(request), request));
		server.command("get-subscriptions", request -> orders.subscriptions(server.account(request)));
		server.command("manage-subscriptions", request -> orders.manageSubscriptions(server.account(request), request));
		server.command("manage-favorites", request -> orders.manageFavorites(server.account(request), request));
		server.command("get-library", request -> orders.library(server.account(request)));
	}

	private String accountStatus(ContentServer.Account account) {
		// A free trial counts as an active subscription.
		return "<account-status free-trial=\"" + (account.freeTrial ? 1 : 0) + "\" credits=\"" + account.credits
				+ "\" subscription-status=\"" + (account.freeTrial ? 1 : account.subscriptionStatus) + "\"/>";
	}

	private String requestIssue(ContentServer.Account account, ContentServer.Request request) {
		String cid = request.text("cid");
		LocalDate date = date(cid, request.text("date"));
		if (date == null) {
			return refusal(410, "This issue is not available.");
		}
		if (inLibrary(account, cid, date)) {
			return "<order result=\"0\"/>";
		}
		String refusal = charge(account, cid, date);
		if (refusal != null) {
			return refusal;
		}
		addToLibrary(account, cid, date);
		if ("1".equals(request.text("include-supplements"))) {
			for (String supplement : mCatalog.supplements(cid)) {
				if (mCatalog.issueDates(supplement).contains(date)) {
					addToLibrary(account, supplement, date);
				}
			}
		}
		return "<order result=\"0\"/>";
	}

	/** Spends what the account rules take for the issue: null when they cover it, else the order's answer. */
	private String charge(ContentServer.Account account, String cid, LocalDate date) {
		if (!"1".equals(mCatalog.attribute(cid, "is-free"))) {
			boolean covered = account.freeTrial || (account.explicit ? account.subscriptionStatus == 1 : account.credits > 0);
			if (!covered) {
				return account.explicit ? refusal(401, "Your subscription is not active.")
						: refusal(420, "Your trial has ended: no credits are left.");
			}
			if (date.isBefore(LocalDate.now().minusDays(COVERED_DAYS - 1))) {
				return "<order result=\"3\" price=\"" + price(BACK_ISSUE_PRICE) + "\" price-formatted=\"$" + price(BACK_ISSUE_PRICE) + "\"/>";
			}
			if (!account.explicit && !account.freeTrial) {
				account.credits--;
			}
		}
		return null;
	}

	/** Auto-delivery: each subscribed title's latest issue not yet in the library goes into it under the account rules. */
	private String library(ContentServer.Account account) {
		for (String cid : account.subscriptions) {
			List<LocalDate> dates = mCatalog.issueDates(cid);
			if (!dates.isEmpty() && !inLibrary(account, cid, dates.get(0)) && charge(account, cid, dates.get(0)) == null) {
				addToLibrary(account, cid, dates.get(0));
			}
		}
		return mLibrary.items(account);
	}

	private String buyBackIssue(ContentServer.Account account, ContentServer.Request request) {
		String cid = request.text("cid");
		LocalDate date = date(cid, request.text("date"));
		String refusal = null;
		if (date == null) {
			refusal = "This issue is not available.";
		} else if (!account.explicit) {
			refusal = "A trial account cannot buy issues.";
		} else if (account.balance < BACK_ISSUE_PRICE) {
			refusal = "Your balance of $" + price(account.balance) + " does not cover the price of this issue ($"
					+ price(BACK_ISSUE_PRICE) + ").";
		}
		if (refusal != null) {
			return "<purchase confirmed=\"0\" message=\"" + ContentServer.escape(refusal) + "\"/>";
		}
		if (!inLibrary(account, cid, date)) {
			account.balance -= BACK_ISSUE_PRICE;
			addToLibrary(account, cid, date);
		}
		return "<purchase confirmed=\"1\"/>";
	}

	private String subscriptions(ContentServer.Account account) {
		StringBuilder answer = new StringBuilder("<subscriptions>");
		for (String cid : account.subscriptions) {
			answer.append("<item cid=\"").append(ContentServer.escape(cid)).append("\" title=\"")
				.append(ContentServer.escape(mCatalog.attribute(cid, "title"))).append("\"/>");
		}
		return answer.append("</subscriptions>").toString();
	}

	/** Items &lt;item cid="" subscribe="1|0"/&gt;; answers the subscriptions as they then are. */
	private String manageSubscriptions(ContentServer.Account account, ContentServer.Request request) throws ContentServer.Refusal {
		NodeList items = request.root.getElementsByTagName("item");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			if (mCatalog.attribute(item.getAttribute("cid"), "cid") == null) {
				throw new ContentServer.Refusal(300, "Unknown title " + item.getAttribute("cid"));
			}
		}
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			if ("1".equals(item.getAttribute("subscribe"))) {
				account.subscriptions.add(item.getAttribute("cid"));
			} else {
				account.subscriptions.remove(item.getAttribute("cid"));
			}
		}
		return subscriptions(account);
	}

	/** &lt;CID&gt;&lt;/CID&gt;&lt;add-favorites&gt;1|0&lt;/add-favorites&gt;; echoes the cid. */
	private String manageFavorites(ContentServer.Account account, ContentServer.Request request) throws ContentServer.Refusal {
		String cid = request.text("CID");
		if (mCatalog.attribute(cid, "cid") == null) {
			throw new ContentServer.Refusal(300, "Unknown title " + cid);
		}
		if ("1".equals(request.text("add-favorites"))) {
			account.favorites.add(cid);
		} else {
			account.favorites.remove(cid);
		}
		return "<cid>" + ContentServer.escape(cid) + "</cid>";
	}

	/** The issue's date when the title has an issue that day, else null. */
	private LocalDate date(String cid, String text) {
		try {
			LocalDate date = LocalDate.parse(text);
			return mCatalog.issueDates(cid).contains(date) ? date : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private boolean inLibrary(ContentServer.Account account, String cid, LocalDate date) {
		return mLibrary.hasOrdered(account, cid, date.format(ISSUE_DATE));
	}

	private void addToLibrary(ContentServer.Account account, String cid, LocalDate date) {
		mLibrary.order(account, cid, date.format(ISSUE_DATE));
	}

	private static String refusal(int code, String description) {
		return "<order result=\"7\" request-access-result=\"" + code + "\" result-full-description=\""
				+ ContentServer.escape(description) + "\"/>";
	}

	private static String price(int cents) {
		return String.format(Locale.US, "%d.%02d", cents / 100, cents % 100);
	}
}
