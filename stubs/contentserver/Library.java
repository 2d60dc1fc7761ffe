package contentserver;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the content server's library service: each account's library of ordered issues and
 * of advice items (issues the server suggests and the user has not ordered), and the files of each
 * issue, built from the titles in stubs/data/issues.xml: a page-1 thumbnail, the layout file, the
 * pages zip (p&lt;n&gt;.png) and the zooms zip (p&lt;n&gt;_bg.jpg), all plain images in the title's colour.
 * The layout file is a placeholder &lt;issue/&gt; until the reader issue (#8) fixes its format.
 * <p>
 * Commands: get-library (the account's items with their file addresses), remove-from-library
 * (&lt;issue&gt;id&lt;/issue&gt;), get-issue-votes (&lt;issue&gt;id&lt;/issue&gt;). Files are plain GETs of
 * /issues/&lt;issue id&gt;/&lt;file&gt;?user=&amp;key=, served only to the account whose library holds the
 * issue; an advice item gets its thumbnail only.
 */
public class Library {

	/** One issue of an account's library; the id is cid + yyyyMMdd. */
	public static class Issue {
		public final String cid;
		public final String date;
		public boolean advice;

		Issue(String cid, String date, boolean advice) {
			this.cid = cid;
			this.date = date;
			this.advice = advice;
		}

		public String id() {
			return cid + date;
		}
	}

	private static final int PAGE_WIDTH = 600;

	private final ContentServer mServer;
	private final Map<String, Element> mTitles = new HashMap<String, Element>();
	private final Map<String, List<Issue>> mLibraries = new HashMap<String, List<Issue>>();
	private final Map<String, int[]> mVotes = new HashMap<String, int[]>();
	private final Map<String, Integer> mUserVotes = new HashMap<String, Integer>();

	Library(ContentServer server) throws IOException {
		mServer = server;
		try {
			NodeList titles = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(server.mData, "issues.xml")).getElementsByTagName("title");
			for (int i = 0; i < titles.getLength(); i++) {
				Element title = (Element) titles.item(i);
				mTitles.put(title.getAttribute("cid"), title);
			}
		} catch (Exception e) {
			throw new IOException("cannot read issues.xml", e);
		}
		server.command("get-library", request -> items(server.account(request)));
		server.command("remove-from-library", request -> {
			remove(server.account(request), request.text("issue"));
			return "";
		});
		server.command("get-issue-votes", request -> votes(server.account(request), request.text("issue")));
		server.mServer.createContext("/issues/", this::serveFile);
	}

	/** Puts the issue into the account's library as ordered (an advice item becomes ordered). */
	public synchronized Issue order(ContentServer.Account account, String cid, String date) {
		Issue issue = find(account, cid + date);
		if (issue == null) {
			issue = add(account, cid, date, false);
		}
		issue.advice = false;
		return issue;
	}

	/** Suggests the issue to the account, unless its library already holds it. */
	public synchronized Issue advise(ContentServer.Account account, String cid, String date) {
		Issue issue = find(account, cid + date);
		return issue != null ? issue : add(account, cid, date, true);
	}

	/** Records the account's vote (1, -1, or 0 to withdraw) on an article: {user vote, likes, hates}. */
	public synchronized int[] vote(ContentServer.Account account, String issueId, String articleId, int vote) {
		String key = issueId + "/" + articleId;
		int[] counts = mVotes.computeIfAbsent(key, k -> new int[2]);
		Integer old = mUserVotes.put(account.userName + "/" + key, vote);
		if (old != null && old != 0) {
			counts[old == 1 ? 0 : 1]--;
		}
		if (vote != 0) {
			counts[vote == 1 ? 0 : 1]++;
		}
		return new int[] { vote, counts[0], counts[1] };
	}

	private Issue add(ContentServer.Account account, String cid, String date, boolean advice) {
		if (!mTitles.containsKey(cid)) {
			throw new IllegalArgumentException("no title " + cid);
		}
		Issue issue = new Issue(cid, date, advice);
		mLibraries.computeIfAbsent(account.userName, k -> new ArrayList<Issue>()).add(issue);
		return issue;
	}

	private synchronized Issue find(ContentServer.Account account, String issueId) {
		for (Issue issue : mLibraries.getOrDefault(account.userName, new ArrayList<Issue>())) {
			if (issue.id().equals(issueId)) {
				return issue;
			}
		}
		return null;
	}

	private synchronized void remove(ContentServer.Account account, String issueId) {
		List<Issue> library = mLibraries.get(account.userName);
		if (library != null) {
			library.remove(find(account, issueId));
		}
	}

	private synchronized String items(ContentServer.Account account) {
		StringBuilder answer = new StringBuilder("<items>");
		for (Issue issue : mLibraries.getOrDefault(account.userName, new ArrayList<Issue>())) {
			Element title = mTitles.get(issue.cid);
			String files = mServer.url() + "issues/" + issue.id() + "/";
			String key = "?user=" + URLEncoder.encode(account.userName, StandardCharsets.UTF_8) + "&key=" + account.activationNumber;
			answer.append("<item issue-id=\"").append(issue.id()).append("\" cid=\"").append(issue.cid)
				.append("\" title=\"").append(ContentServer.escape(title.getAttribute("name")))
				.append("\" date=\"").append(issue.date).append("\" advice=\"").append(issue.advice ? 1 : 0)
				.append("\" pages=\"").append(title.getAttribute("pages"))
				.append("\" layout-version=\"").append(title.getAttribute("layout-version"))
				.append("\" enable-smart=\"").append(title.getAttribute("enable-smart"))
				.append("\" smart-layout=\"").append(title.getAttribute("enable-smart"))
				.append("\" is-language-supported=\"").append(title.getAttribute("language-supported"))
				.append("\" sound-disabled=\"").append(title.getAttribute("sound-disabled"))
				.append("\" right-to-left=\"").append(title.getAttribute("right-to-left"))
				.append("\" thumbnail-url=\"").append(ContentServer.escape(files + "thumbnail.png" + key))
				.append("\" layout-url=\"").append(ContentServer.escape(files + "layout.xml" + key))
				.append("\" pages-url=\"").append(ContentServer.escape(files + "pages.zip" + key)).append("\"");
			if ("1".equals(title.getAttribute("zooms"))) {
				answer.append(" zooms-url=\"").append(ContentServer.escape(files + "zooms.zip" + key)).append("\"");
			}
			answer.append("/>");
		}
		return answer.append("</items>").toString();
	}

	private synchronized String votes(ContentServer.Account account, String issueId) {
		StringBuilder answer = new StringBuilder("<votes>");
		for (Map.Entry<String, int[]> entry : mVotes.entrySet()) {
			if (entry.getKey().startsWith(issueId + "/")) {
				String articleId = entry.getKey().substring(issueId.length() + 1);
				Integer user = mUserVotes.get(account.userName + "/" + entry.getKey());
				answer.append("<article article-id=\"").append(ContentServer.escape(articleId))
					.append("\" user-vote=\"").append(user == null ? 0 : user)
					.append("\" like-it-votes=\"").append(entry.getValue()[0])
					.append("\" hate-it-votes=\"").append(entry.getValue()[1]).append("\"/>");
			}
		}
		return answer.append("</votes>").toString();
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().split("/");
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
		}
		ContentServer.Account account = mServer.getAccount(query.get("user"));
		Issue issue = null;
		if (path.length == 4 && account != null && account.activationNumber.equals(query.get("key"))) {
			issue = find(account, path[2]);
		}
		String name = path.length == 4 ? path[3] : "";
		if (issue == null || (issue.advice && !name.equals("thumbnail.png"))) {
			ContentServer.send(exchange, 403, "text/plain", new byte[0]);
			return;
		}
		Element title = mTitles.get(issue.cid);
		int pages = Integer.parseInt(title.getAttribute("pages"));
		Color color = new Color(Integer.parseInt(title.getAttribute("color"), 16));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (name.equals("thumbnail.png")) {
			String width = query.get("width");
			ImageIO.write(page(color, 1, width == null ? 180 : Integer.parseInt(width)), "png", bytes);
		} else if (name.equals("layout.xml")) {
			bytes.write("<issue/>".getBytes(StandardCharsets.UTF_8));
		} else if (name.equals("pages.zip") || (name.equals("zooms.zip") && "1".equals(title.getAttribute("zooms")))) {
			boolean zooms = name.equals("zooms.zip");
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				for (int n = 1; n <= pages; n++) {
					zip.putNextEntry(new ZipEntry("p" + n + (zooms ? "_bg.jpg" : ".png")));
					ImageIO.write(page(color, n, zooms ? PAGE_WIDTH * 2 : PAGE_WIDTH), zooms ? "jpg" : "png", zip);
					zip.closeEntry();
				}
			}
		} else {
			ContentServer.send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		ContentServer.send(exchange, 200, "application/octet-stream", bytes.toByteArray());
	}

	/** A plain page: the title's colour as masthead, n marks that tell the pages apart, grey text lines. */
	private static BufferedImage page(Color color, int n, int width) {
		int height = width * 4 / 3;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setColor(color);
		g.fillRect(0, 0, width, height / 8);
		for (int i = 0; i < n; i++) {
			g.fillRect(width / 20 + i * width / 10, height / 6, width / 20, width / 20);
		}
		g.setColor(Color.LIGHT_GRAY);
		for (int y = height / 4; y < height * 19 / 20; y += height / 30) {
			g.fillRect(width / 20, y, width * 9 / 10, Math.max(1, height / 60));
		}
		g.dispose();
		return image;
	}
}
