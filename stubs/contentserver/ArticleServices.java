package contentserver;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the content server's article services: the ticket that the HTML article view's page
 * carries on its own server calls (get-auth-ticket, answering &lt;ticket&gt;), and the readers' votes
 * on an article (vote-article: &lt;cid&gt;, &lt;date&gt;yyyy-MM-dd, &lt;article&gt; id, &lt;vote&gt; 1, -1 or 0; answering
 * &lt;vote user-vote= like-it-votes= hate-it-votes=/&gt;), kept by the Library per issue and article.
 */
class ArticleServices {

	private final Map<String, String> mTickets = new HashMap<String, String>();

	static void register(ContentServer server) {
		ArticleServices services = new ArticleServices();
		server.command("get-auth-ticket", request -> "<ticket>" + services.ticket(server.account(request)) + "</ticket>");
		server.command("vote-article", request -> vote(server, request));
	}

	/** The account's ticket: one per account, the same on every ask. */
	private synchronized String ticket(ContentServer.Account account) {
		return mTickets.computeIfAbsent(account.userName, k -> UUID.randomUUID().toString().replace("-", ""));
	}

	private static String vote(ContentServer server, ContentServer.Request request) throws ContentServer.Refusal {
		ContentServer.Account account = server.account(request);
		String cid = request.text("cid");
		String date = request.text("date");
		String article = request.text("article");
		String vote = request.text("vote");
		if (date == null || !date.matches("\\d{4}-\\d{2}-\\d{2}") || server.library.article(cid, article) == null) {
			throw new ContentServer.Refusal(300, "Unknown article " + article);
		}
		if (!"1".equals(vote) && !"-1".equals(vote) && !"0".equals(vote)) {
			throw new ContentServer.Refusal(1, "The vote must be 1, -1 or 0");
		}
		int[] counts = server.library.vote(account, cid + date.replace("-", ""), article, Integer.parseInt(vote));
		return "<vote user-vote=\"" + counts[0] + "\" like-it-votes=\"" + counts[1] + "\" hate-it-votes=\"" + counts[2] + "\"/>";
	}
}
