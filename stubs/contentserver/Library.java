package contentserver;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Stand-in for the content server's library service: each account's library of ordered issues and
 * of advice items (issues the server suggests and the user has not ordered), and the files of each
 * issue, built from the titles' content in stubs/data/issues.xml (whose top comment gives the
 * content and layout file format) and their name and flags in the catalog (TitleCatalog): a page-1
 * thumbnail, the layout file (the title's pages, numbered and sized, and the language of its text),
 * the pages zip (p&lt;n&gt;.png) and the zooms zip (p&lt;n&gt;_bg.jpg and its cells), whose plain images draw
 * each page's articles, titles, pictures and links where the content puts them.
 * <p>
 * Commands: get-library (answered by Orders: the items with their file addresses), remove-from-library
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

	/** Page size in page units; the pages zip draws 1 pixel per unit, the zooms zip ZOOM % of that. */
	static final int PAGE_WIDTH = 600;
	static final int PAGE_HEIGHT = 800;
	private static final int ZOOM = 200;
	/** Side in pixels of the zooms zip's page cells. */
	private static final int CELL = 512;

	private final ContentServer mServer;
	private final TitleCatalog mCatalog;
	private final Map<String, Element> mTitles = new HashMap<String, Element>();
	private final Map<String, List<Issue>> mLibraries = new HashMap<String, List<Issue>>();
	private final Map<String, int[]> mVotes = new HashMap<String, int[]>();
	private final Map<String, Integer> mUserVotes = new HashMap<String, Integer>();

	Library(ContentServer server, TitleCatalog catalog) throws IOException {
		mServer = server;
		mCatalog = catalog;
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

	/** Whether the account has ordered the issue (an advice item is not ordered). */
	public synchronized boolean hasOrdered(ContentServer.Account account, String cid, String date) {
		Issue issue = find(account, cid + date);
		return issue != null && !issue.advice;
	}

	/** The account's library: its ordered issues and advice items. */
	public synchronized List<Issue> issues(ContentServer.Account account) {
		return new ArrayList<Issue>(mLibraries.getOrDefault(account.userName, new ArrayList<Issue>()));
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

	/** The title's content in issues.xml, or null for an unknown title. */
	Element title(String cid) {
		return mTitles.get(cid);
	}

	/** The article of that id in the title's content, or null. */
	Element article(String cid, String articleId) {
		Element title = mTitles.get(cid);
		NodeList articles = title == null ? null : title.getElementsByTagName("article");
		for (int i = 0; articles != null && i < articles.getLength(); i++) {
			if (((Element) articles.item(i)).getAttribute("id").equals(articleId)) {
				return (Element) articles.item(i);
			}
		}
		return null;
	}

	/** The account's vote on an article and its counts: {user vote, likes, hates}. */
	synchronized int[] articleVotes(ContentServer.Account account, String issueId, String articleId) {
		String key = issueId + "/" + articleId;
		int[] counts = mVotes.getOrDefault(key, new int[2]);
		Integer user = mUserVotes.get(account.userName + "/" + key);
		return new int[] { user == null ? 0 : user, counts[0], counts[1] };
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

	synchronized String items(ContentServer.Account account) {
		StringBuilder answer = new StringBuilder("<items>");
		for (Issue issue : mLibraries.getOrDefault(account.userName, new ArrayList<Issue>())) {
			Element title = mTitles.get(issue.cid);
			String files = mServer.url() + "issues/" + issue.id() + "/";
			String key = "?user=" + URLEncoder.encode(account.userName, StandardCharsets.UTF_8) + "&key=" + account.activationNumber;
			answer.append("<item issue-id=\"").append(issue.id()).append("\" cid=\"").append(issue.cid)
				.append("\" title=\"").append(ContentServer.escape(mCatalog.attribute(issue.cid, "title")))
				.append("\" date=\"").append(issue.date).append("\" advice=\"").append(issue.advice ? 1 : 0)
				.append("\" pages=\"").append(title.getElementsByTagName("page").getLength())
				.append("\" layout-version=\"").append(flag(issue.cid, "layout-version"))
				.append("\" enable-smart=\"").append(flag(issue.cid, "enable-smart"))
				.append("\" smart-layout=\"").append(flag(issue.cid, "enable-smart"))
				.append("\" is-language-supported=\"").append(flag(issue.cid, "is-language-supported"))
				.append("\" sound-disabled=\"").append(flag(issue.cid, "sound-disabled"))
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

	/** A number of the title in catalog.xml, 0 when absent. */
	private String flag(String cid, String name) {
		String value = mCatalog.attribute(cid, name);
		return value.isEmpty() ? "0" : value;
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
		Map<String, String> query = ContentServer.query(exchange);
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
		NodeList pages = title.getElementsByTagName("page");
		Color color = new Color(Integer.parseInt(title.getAttribute("color"), 16));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (name.equals("thumbnail.png")) {
			String width = query.get("width");
			ImageIO.write(page(color, (Element) pages.item(0), 1, width == null ? 180 : Integer.parseInt(width)), "png", bytes);
		} else if (name.equals("layout.xml")) {
			layout(title, pages, bytes);
		} else if (name.equals("pages.zip") || (name.equals("zooms.zip") && "1".equals(title.getAttribute("zooms")))) {
			boolean zooms = name.equals("zooms.zip");
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				for (int n = 1; n <= pages.getLength(); n++) {
					BufferedImage image = page(color, (Element) pages.item(n - 1), n, zooms ? PAGE_WIDTH * ZOOM / 100 : PAGE_WIDTH);
					zip.putNextEntry(new ZipEntry("p" + n + (zooms ? "_bg.jpg" : ".png")));
					ImageIO.write(image, zooms ? "jpg" : "png", zip);
					zip.closeEntry();
					for (int y = 0; zooms && y < image.getHeight(); y += CELL) {
						for (int x = 0; x < image.getWidth(); x += CELL) {
							zip.putNextEntry(new ZipEntry("p" + n + "_c" + y / CELL + "_" + x / CELL + ".png"));
							ImageIO.write(image.getSubimage(x, y, Math.min(CELL, image.getWidth() - x), Math.min(CELL, image.getHeight() - y)),
									"png", zip);
							zip.closeEntry();
						}
					}
				}
			}
		} else {
			ContentServer.send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		ContentServer.send(exchange, 200, "application/octet-stream", bytes.toByteArray());
	}

	/** The layout file: the title's pages in an issue root with its language, numbered and sized. */
	private static void layout(Element title, NodeList pages, ByteArrayOutputStream bytes) throws IOException {
		try {
			Document layout = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = (Element) layout.appendChild(layout.createElement("issue"));
			root.setAttribute("language", title.getAttribute("language"));
			for (int n = 1; n <= pages.getLength(); n++) {
				Element page = (Element) root.appendChild(layout.importNode(pages.item(n - 1), true));
				page.setAttribute("number", String.valueOf(n));
				if (!page.hasAttribute("name")) {
					page.setAttribute("name", String.valueOf(n));
				}
				page.setAttribute("width", String.valueOf(PAGE_WIDTH));
				page.setAttribute("height", String.valueOf(PAGE_HEIGHT));
				page.setAttribute("zoom", String.valueOf(ZOOM));
			}
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(layout), new StreamResult(bytes));
		} catch (Exception e) {
			throw new IOException("cannot build the layout", e);
		}
	}

	/**
	 * A plain page drawn from its content, width pixels wide: a band in the title's colour with as
	 * many white marks as the page's number, each article's blocks as grey text lines, its title as
	 * a dark bar, its pictures as grey boxes, and links and "continued" labels as blue bars.
	 */
	static BufferedImage page(Color color, Element page, int number, int width) {
		float scale = width / (float) PAGE_WIDTH;
		BufferedImage image = new BufferedImage(width, Math.round(PAGE_HEIGHT * scale), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.scale(scale, scale);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, PAGE_WIDTH, PAGE_HEIGHT);
		g.setColor(color);
		g.fillRect(0, 0, PAGE_WIDTH, 90);
		g.setColor(Color.WHITE);
		for (int i = 0; i < number; i++) {
			g.fillRect(30 + i * 50, 30, 30, 30);
		}
		NodeList articles = page.getElementsByTagName("article");
		for (int i = 0; i < articles.getLength(); i++) {
			Element article = (Element) articles.item(i);
			g.setColor(Color.LIGHT_GRAY);
			for (int[] r : rects(article.getAttribute("rect"))) {
				for (int y = r[1] + 4; y + 6 <= r[1] + r[3]; y += 14) {
					g.fillRect(r[0], y, r[2], 6);
				}
			}
			fill(g, Color.DARK_GRAY, article.getAttribute("title-rect"));
			NodeList parts = article.getElementsByTagName("*");
			for (int j = 0; j < parts.getLength(); j++) {
				Element part = (Element) parts.item(j);
				fill(g, part.getTagName().equals("image") ? Color.GRAY : new Color(0x3366ff), part.getAttribute("rect"));
			}
		}
		NodeList links = page.getElementsByTagName("link");
		for (int i = 0; i < links.getLength(); i++) {
			fill(g, new Color(0x3366ff), ((Element) links.item(i)).getAttribute("rect"));
		}
		g.dispose();
		return image;
	}

	private static void fill(Graphics2D g, Color color, String rects) {
		g.setColor(color);
		for (int[] r : rects(rects)) {
			g.fillRect(r[0], r[1], r[2], r[3]);
		}
	}

	/** The rects of a content attribute ("x y w h", several separated by ";"); none when empty. */
	static List<int[]> rects(String value) {
		List<int[]> rects = new ArrayList<int[]>();
		for (String rect : value.split(";")) {
			if (!rect.isBlank()) {
				rects.add(Arrays.stream(rect.trim().split("\\s+")).mapToInt(Integer::parseInt).toArray());
			}
		}
		return rects;
	}
}
