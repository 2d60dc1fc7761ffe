/*
 * Parses catalog.xml once, in the constructor, into country names by ISO code, titles by cid in
 * file order and bundles, and register() binds the catalog commands, which each resolve the
 * request's account first and answer XML, plus the /thumbnail address. Issue dates come from a
 * title's schedule attribute: each of the last BACK_ISSUE_DAYS days, newest first, whose weekday
 * digit (1 Monday to 7 Sunday) appears in it, so "17" gives Mondays and Sundays. issueDates,
 * attribute and supplements serve the ordering commands too. A thumbnail scales the title's PNG to
 * the asked width, keeping its aspect ratio, and answers 404 on any bad parameter, date or file.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the content server's catalog: the titles, their countries and the bundles of
 * stubs/data/catalog.xml, the dates of each title's issues (the days of its schedule in the last
 * BACK_ISSUE_DAYS days), and page-1 thumbnails of those issues (stubs/data/thumbnails/&lt;cid&gt;.png
 * scaled to the asked width). Country flags are plain files under stubs/data/images/flags/.
 * What a user marked or bought (favourites, subscriptions, bundles) is the account's state.
 */
public class TitleCatalog {

	/** How many days back issues are kept, today included. */
	public static final int BACK_ISSUE_DAYS = 30;
	/** Attributes of catalog.xml the server keeps to itself instead of sending with the title. */
	private static final List<String> SERVER_ATTRIBUTES = Arrays.asList("countries", "published", "layout-version", "sound-disabled");

	private final File mData;
	private final Map<String, String> mCountries = new HashMap<String, String>();
	private final Map<String, Element> mTitles = new LinkedHashMap<String, Element>();
	private final List<Element> mBundles = new ArrayList<Element>();

	public TitleCatalog(File data) throws IOException {
		mData = data;
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(data, "catalog.xml")).getDocumentElement();
		} catch (Exception e) {
			throw new IOException(e);
		}
		for (Element country : elements(root, "country")) {
			mCountries.put(country.getAttribute("ISOCode"), country.getAttribute("name"));
		}
		for (Element title : elements(root, "newspaper")) {
			mTitles.put(title.getAttribute("cid"), title);
		}
		mBundles.addAll(elements(root, "bundle"));
	}

	/** Adds the catalog commands and the thumbnail address to the server. */
	static TitleCatalog register(final ContentServer server, HttpServer http, File data) throws IOException {
		final TitleCatalog catalog = new TitleCatalog(data);
		server.command("get-titles", request -> catalog.titles(server.account(request)));
		server.command("get-latest-issue-info", request -> {
			server.account(request);
			return catalog.latestIssues(request.root.getElementsByTagName("cid"));
		});
		server.command("get-bundles", request -> {
			server.account(request);
			return catalog.bundles();
		});
		server.command("get-user-bundles", request -> userBundles(server.account(request)));
		http.createContext("/thumbnail", catalog::thumbnail);
		return catalog;
	}

	/** The title's issue dates, newest first; empty for an unknown title. */
	public List<LocalDate> issueDates(String cid) {
		List<LocalDate> dates = new ArrayList<LocalDate>();
		Element title = mTitles.get(cid);
		if (title != null) {
			String schedule = title.getAttribute("schedule");
			LocalDate day = LocalDate.now();
			for (int i = 0; i < BACK_ISSUE_DAYS; i++, day = day.minusDays(1)) {
				if (schedule.indexOf('0' + day.getDayOfWeek().getValue()) >= 0) {
					dates.add(day);
				}
			}
		}
		return dates;
	}

	/** An attribute of the title as catalog.xml gives it ("" when absent), or null for an unknown title. */
	String attribute(String cid, String name) {
		Element title = mTitles.get(cid);
		return title == null ? null : title.getAttribute(name);
	}

	/** The cids of the title's supplements. */
	List<String> supplements(String cid) {
		List<String> supplements = new ArrayList<String>();
		for (Element title : mTitles.values()) {
			if (cid.equals(title.getAttribute("parent-cid"))) {
				supplements.add(title.getAttribute("cid"));
			}
		}
		return supplements;
	}

	private String titles(ContentServer.Account account) {
		StringBuilder answer = new StringBuilder();
		for (Element title : mTitles.values()) {
			String cid = title.getAttribute("cid");
			answer.append("<newspaper");
			NamedNodeMap attributes = title.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Node attribute = attributes.item(i);
				if (!SERVER_ATTRIBUTES.contains(attribute.getNodeName())) {
					attribute(answer, attribute.getNodeName(), attribute.getNodeValue());
				}
			}
			attribute(answer, "is-favorite", account.favorites.contains(cid) ? "1" : "0");
			attribute(answer, "subscribed", account.subscriptions.contains(cid) ? "1" : "0");
			answer.append("><countries>");
			for (String iso : title.getAttribute("countries").split(" ")) {
				answer.append("<country");
				attribute(answer, "ISOCode", iso);
				attribute(answer, "name", mCountries.get(iso));
				answer.append("/>");
			}
			answer.append("</countries></newspaper>");
		}
		return answer.toString();
	}

	/** The latest issue of each asked title that has one; unknown titles are left out. */
	private String latestIssues(NodeList cids) {
		StringBuilder answer = new StringBuilder("<cids>");
		for (int i = 0; i < cids.getLength(); i++) {
			String cid = cids.item(i).getTextContent();
			List<LocalDate> dates = issueDates(cid);
			if (dates.isEmpty()) {
				continue;
			}
			Element title = mTitles.get(cid);
			answer.append("<item");
			attribute(answer, "cid", cid);
			attribute(answer, "date", dates.get(0).toString());
			attribute(answer, "activated", dates.get(0) + " " + title.getAttribute("published"));
			attribute(answer, "layout-version", title.getAttribute("layout-version"));
			attribute(answer, "sound-disabled", title.getAttribute("sound-disabled"));
			answer.append("/>");
		}
		return answer.append("</cids>").toString();
	}

	private String bundles() {
		StringBuilder answer = new StringBuilder("<bundles>");
		for (Element bundle : mBundles) {
			answer.append("<bundle");
			NamedNodeMap attributes = bundle.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Node attribute = attributes.item(i);
				if (!"cids".equals(attribute.getNodeName())) {
					attribute(answer, attribute.getNodeName(), attribute.getNodeValue());
				}
			}
			answer.append("><cids>");
			for (String cid : bundle.getAttribute("cids").split(" ")) {
				answer.append("<item");
				attribute(answer, "cid", cid);
				answer.append("/>");
			}
			answer.append("</cids></bundle>");
		}
		return answer.append("</bundles>").toString();
	}

	private static String userBundles(ContentServer.Account account) {
		StringBuilder answer = new StringBuilder("<bundles>");
		for (Map.Entry<String, List<String>> bundle : account.bundles.entrySet()) {
			answer.append("<bundle");
			attribute(answer, "id", bundle.getKey());
			answer.append(">");
			for (String cid : bundle.getValue()) {
				answer.append("<cid>").append(ContentServer.escape(cid)).append("</cid>");
			}
			answer.append("</bundle>");
		}
		return answer.append("</bundles>").toString();
	}

	/** GET thumbnail?cid=&amp;date=yyyyMMdd&amp;page=1&amp;width=: page 1 of an issue, or 404. */
	private void thumbnail(HttpExchange exchange) throws IOException {
		Map<String, String> query = ContentServer.query(exchange);
		byte[] body = new byte[0];
		String cid = query.get("cid");
		File file = new File(mData, "thumbnails/" + cid + ".png");
		try {
			LocalDate date = LocalDate.parse(query.get("date"), DateTimeFormatter.BASIC_ISO_DATE);
			if (issueDates(cid).contains(date) && file.isFile()) {
				BufferedImage page = ImageIO.read(file);
				int width = Integer.parseInt(query.get("width"));
				BufferedImage scaled = new BufferedImage(width, page.getHeight() * width / page.getWidth(), BufferedImage.TYPE_INT_RGB);
				scaled.createGraphics().drawImage(page, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ImageIO.write(scaled, "png", bytes);
				body = bytes.toByteArray();
			}
		} catch (RuntimeException e) {
			// a missing or malformed parameter: not found
		}
		ContentServer.send(exchange, body.length == 0 ? 404 : 200, "application/octet-stream", body);
	}

	private static void attribute(StringBuilder answer, String name, String value) {
		answer.append(' ').append(name).append("=\"").append(ContentServer.escape(value)).append('"');
	}

	private static List<Element> elements(Element root, String name) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = root.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add((Element) nodes.item(i));
		}
		return list;
	}
}
