package contentserver;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the content server's radio service: an issue read aloud story by story, built from
 * the title's content in stubs/data/issues.xml (any issue date of a title has that content).
 * <p>
 * Command get-newspaper-radio (&lt;cid&gt;, &lt;issueDate&gt;yyyy-MM-dd): the free-play limit (the
 * title's radio-free-play seconds and radio-free-articles count, FREE_PLAY and FREE_ARTICLES when it
 * gives none; no limit once the account has ordered the issue or when the catalog's title is free),
 * the page image address, the pages, and the sections (the runs of pages of one section) with their
 * stories: every article but the parts continued from another, with its rect, the account's and
 * everyone's votes on it (Library), its audio address and, when it has pictures, the first one's
 * address and size in page units. A title whose sound is disabled in the catalog, or an unknown one,
 * has no sections. Files are plain GETs on loopback, open to anyone:
 * /radio/page?cid=&amp;date=&amp;height=&amp;page= (the page drawn as Library draws it, that many
 * pixels high, a PNG), /radio/picture?cid=&amp;date=&amp;page=&amp;article=&amp;scale= (the story's
 * picture cut from its page drawn at scale percent of the page units, a PNG) and
 * /radio/audio?cid=&amp;date=&amp;article= (a WAV tone as long as the story's text, its continued
 * parts included, takes to read: MS_PER_CHAR a character).
 */
public class IssueRadio {

	static final int MS_PER_CHAR = 50;
	/** The free-play limit of a title whose content gives none: stories heard in full, seconds of the others. */
	private static final String FREE_ARTICLES = "1";
	private static final String FREE_PLAY = "30";
	private static final int SAMPLE_RATE = 8000;

	private final ContentServer mServer;
	private final TitleCatalog mCatalog;

	private IssueRadio(ContentServer server, TitleCatalog catalog) {
		mServer = server;
		mCatalog = catalog;
	}

	static void register(ContentServer server, TitleCatalog catalog) {
		IssueRadio radio = new IssueRadio(server, catalog);
		server.command("get-newspaper-radio", radio::radio);
		server.mServer.createContext("/radio/", radio::serve);
	}

	/** The address of a story's audio. */
	public static String audioUrl(ContentServer server, String cid, String date, String articleId) {
		return server.url() + "radio/audio?cid=" + cid + "&date=" + date + "&article=" + articleId;
	}

	private String radio(ContentServer.Request request) throws ContentServer.Refusal {
		ContentServer.Account account = mServer.account(request);
		String cid = request.text("cid");
		String date;
		try {
			date = LocalDate.parse(request.text("issueDate")).format(DateTimeFormatter.BASIC_ISO_DATE);
		} catch (DateTimeParseException | NullPointerException e) {
			throw new ContentServer.Refusal(1, "Bad issue date");
		}
		Element title = mServer.library.title(cid);
		if (title == null || "1".equals(mCatalog.attribute(cid, "sound-disabled"))) {
			return "<sections/>";
		}
		boolean limited = !mServer.library.hasOrdered(account, cid, date) && !"1".equals(mCatalog.attribute(cid, "is-free"));
		StringBuilder answer = new StringBuilder("<issue free-play-duration=\"")
				.append(number(title.getAttribute("radio-free-play"), FREE_PLAY)).append("\" free-articles=\"")
				.append(limited ? number(title.getAttribute("radio-free-articles"), FREE_ARTICLES) : "0").append("\"/>")
				.append("<page-image-url>").append(ContentServer.escape(mServer.url() + "radio/page?cid=" + cid + "&date=" + date))
				.append("</page-image-url><pages>");
		NodeList pages = title.getElementsByTagName("page");
		for (int n = 1; n <= pages.getLength(); n++) {
			Element page = (Element) pages.item(n - 1);
			answer.append("<page page-number=\"").append(n).append("\" page-name=\"")
				.append(ContentServer.escape(page.hasAttribute("name") ? page.getAttribute("name") : String.valueOf(n)))
				.append("\" page-width=\"").append(Library.PAGE_WIDTH).append("\" page-height=\"").append(Library.PAGE_HEIGHT).append("\"/>");
		}
		answer.append("</pages><sections>");
		String section = null;
		for (int n = 1; n <= pages.getLength(); n++) {
			Element page = (Element) pages.item(n - 1);
			if (!page.getAttribute("section").equals(section)) {
				answer.append(section == null ? "" : "</articles></section>").append("<section name=\"")
					.append(ContentServer.escape(page.getAttribute("section"))).append("\"><articles>");
				section = page.getAttribute("section");
			}
			NodeList articles = page.getElementsByTagName("article");
			for (int i = 0; i < articles.getLength(); i++) {
				Element article = (Element) articles.item(i);
				if (continued(article, "from") != null) {
					continue;
				}
				String id = article.getAttribute("id");
				String[] rect = article.getAttribute("rect").split(";")[0].trim().split("\\s+");
				int[] votes = mServer.library.articleVotes(account, cid + date, id);
				answer.append("<article article-id=\"").append(ContentServer.escape(id))
					.append("\" title=\"").append(ContentServer.escape(article.getAttribute("title")))
					.append("\" page-number=\"").append(n)
					.append("\" article-x=\"").append(rect[0]).append("\" article-y=\"").append(rect[1])
					.append("\" article-width=\"").append(rect[2]).append("\" article-height=\"").append(rect[3])
					.append("\" article-audio-url=\"").append(ContentServer.escape(audioUrl(mServer, cid, date, id)))
					.append("\" user-vote=\"").append(votes[0]).append("\" like-it-votes=\"").append(votes[1])
					.append("\" hate-it-votes=\"").append(votes[2]).append("\"");
				Element picture = (Element) article.getElementsByTagName("image").item(0);
				if (picture != null) {
					String[] size = picture.getAttribute("rect").trim().split("\\s+");
					answer.append(" picture-url=\"")
						.append(ContentServer.escape(mServer.url() + "radio/picture?cid=" + cid + "&date=" + date + "&page=" + n + "&article=" + id))
						.append("\" picture-width=\"").append(size[2]).append("\" picture-height=\"").append(size[3]).append("\"");
				}
				answer.append("/>");
			}
		}
		return answer.append(section == null ? "" : "</articles></section>").append("</sections>").toString();
	}

	private void serve(HttpExchange exchange) throws IOException {
		Map<String, String> query = ContentServer.query(exchange);
		String cid = query.get("cid");
		Element title = mServer.library.title(cid);
		String path = exchange.getRequestURI().getPath();
		try {
			if (title != null && (path.equals("/radio/page") || path.equals("/radio/picture"))) {
				int number = Integer.parseInt(query.get("page"));
				boolean picture = path.equals("/radio/picture");
				int width = picture ? Integer.parseInt(query.get("scale")) * Library.PAGE_WIDTH / 100
						: Integer.parseInt(query.get("height")) * Library.PAGE_WIDTH / Library.PAGE_HEIGHT;
				BufferedImage image = Library.page(new Color(Integer.parseInt(title.getAttribute("color"), 16)),
						(Element) title.getElementsByTagName("page").item(number - 1), number, width);
				if (picture) {
					int[] r = Library.rects(((Element) mServer.library.article(cid, query.get("article"))
							.getElementsByTagName("image").item(0)).getAttribute("rect")).get(0);
					image = image.getSubimage(r[0] * width / Library.PAGE_WIDTH, r[1] * width / Library.PAGE_WIDTH,
							r[2] * width / Library.PAGE_WIDTH, r[3] * width / Library.PAGE_WIDTH);
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ImageIO.write(image, "png", bytes);
				ContentServer.send(exchange, 200, "application/octet-stream", bytes.toByteArray());
				return;
			}
			Element article = mServer.library.article(cid, query.get("article"));
			if (article != null && path.equals("/radio/audio")) {
				ContentServer.send(exchange, 200, "audio/wav", wav(textLength(cid, article) * MS_PER_CHAR));
				return;
			}
		} catch (RuntimeException e) {
			// a missing or bad parameter or page: not found
		}
		ContentServer.send(exchange, 404, "text/plain", new byte[0]);
	}

	/** The characters of the story: its title and paragraphs, and those of the parts it continues into. */
	private int textLength(String cid, Element article) {
		int length = 0;
		for (; article != null; article = mServer.library.article(cid, continued(article, "to"))) {
			length += article.getAttribute("title").length();
			NodeList paragraphs = article.getElementsByTagName("p");
			for (int i = 0; i < paragraphs.getLength(); i++) {
				length += paragraphs.item(i).getTextContent().length();
			}
		}
		return length;
	}

	/** The article id in the article's "continued" element's attribute (from or to), or null. */
	private static String continued(Element article, String attribute) {
		NodeList continued = article.getElementsByTagName("continued");
		for (int i = 0; i < continued.getLength(); i++) {
			if (((Element) continued.item(i)).hasAttribute(attribute)) {
				return ((Element) continued.item(i)).getAttribute(attribute);
			}
		}
		return null;
	}

	private static String number(String value, String otherwise) {
		return value.isEmpty() ? otherwise : value;
	}

	/** A mono 8-bit WAV of a 440 Hz tone, millis long. */
	private static byte[] wav(int millis) {
		int samples = SAMPLE_RATE * millis / 1000;
		ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples);
		out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
		int32(out, 36 + samples);
		out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		int32(out, 16);
		int32(out, 1 | 1 << 16);              // PCM, one channel
		int32(out, SAMPLE_RATE);
		int32(out, SAMPLE_RATE);              // bytes a second
		int32(out, 1 | 8 << 16);              // block of one byte, 8 bits a sample
		out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
		int32(out, samples);
		for (int i = 0; i < samples; i++) {
			out.write(128 + (int) (60 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE)));
		}
		return out.toByteArray();
	}

	private static void int32(ByteArrayOutputStream out, int value) {
		for (int i = 0; i < 4; i++) {
			out.write(value >> (8 * i));
		}
	}
}
