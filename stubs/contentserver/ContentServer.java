package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the app's content server, which cannot be had here: an HTTP server on loopback that
 * speaks the app's own protocol (core.HttpRequestHelper). A command is a POST of
 * &lt;request&gt;credentials, device and body&lt;/request&gt; to /&lt;command&gt;; the answer is
 * &lt;response result="0"&gt;children&lt;/response&gt;, or a non-zero result with a message. Files are
 * plain GETs: /resources/&lt;package&gt;.zip is zipped from stubs/data/resources/&lt;package&gt;/, and
 * /images/... (the country flags) is served from stubs/data/images/.
 * State is kept in memory for the run; its data comes from stubs/data/.
 */
public class ContentServer {

	/** One server command: returns the children of &lt;response&gt;, or throws a Refusal. */
	public interface Command {
		String handle(Request request) throws Refusal;
	}

	/** A refused command: its code and message go back as the answer's result. */
	public static class Refusal extends Exception {
		final int code;

		public Refusal(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** A parsed &lt;request&gt;. */
	public static class Request {
		final Element root;

		Request(Element root) {
			this.root = root;
		}

		/** Text of the first element of that name, or null. */
		public String text(String name) {
			Node node = root.getElementsByTagName(name).item(0);
			return node == null ? null : node.getTextContent();
		}
	}

	/**
	 * One account of the server: a trial device (implicit) or a user (explicit). Every account
	 * starts unpaid: no credits, no free trial, no subscription; only a test's own call grants any.
	 */
	public static class Account {
		public final String userName;
		public final boolean explicit;
		public String activationNumber;
		public int credits;
		public boolean freeTrial;
		public int subscriptionStatus;
		String deviceId;
		/** Titles (cids) the user marked favourite. */
		public final Set<String> favorites = new HashSet<String>();
		/** Titles (cids) the user subscribes to. */
		public final Set<String> subscriptions = new HashSet<String>();
		/** Purchased flexible bundles: bundle id to the titles picked in it. */
		public final Map<String, List<String>> bundles = new HashMap<String, List<String>>();
		/** Money for buying back issues, in cents. */
		public int balance;

		Account(String userName, boolean explicit) {
			this.userName = userName;
			this.explicit = explicit;
		}
	}

	public static final String RESOURCES_VERSION = "1";
	static final String[] RESOURCE_PACKAGES = { "dialogs", "online-view-files", "online-view-fonts" };

	final HttpServer mServer;
	final File mData;
	/** Each account's library and the issue files (Library). */
	public final Library library;
	private final Map<String, Command> mCommands = new HashMap<String, Command>();
	private final Map<String, Account> mAccounts = new HashMap<String, Account>();
	private int mActivations;
	/** Stand-in of the payment service that registrations are charged through. */
	public final Billing billing = new Billing();

	public ContentServer(File data) throws IOException {
		mData = data;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::serve);
		new Registrations(this, new Activations(this, data), data);
		mCommands.put("get-resource-urls", request -> {
			account(request);
			return resourceUrls();
		});
		TitleCatalog catalog = TitleCatalog.register(this, mServer, mData);
		library = new Library(this, catalog);
		Orders.register(this, catalog);
		ArticleServices.register(this);
		IssueRadio.register(this, catalog);
	}

	/** Starts a server on the data in stubs/data. */
	public static ContentServer start() throws IOException {
		ContentServer server = new ContentServer(new File("stubs/data"));
		server.mServer.start();
		return server;
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Adds a command (later commands of the same name replace earlier ones). */
	public void command(String name, Command command) {
		mCommands.put(name, command);
	}

	/** Creates (or renews) an account with a new activation number. */
	public synchronized Account addAccount(String userName, boolean explicit) {
		Account account = new Account(userName, explicit);
		account.activationNumber = String.valueOf(++mActivations);
		mAccounts.put(userName, account);
		return account;
	}

	/** Ends the account's activation: its device is free and its credentials no longer pass. */
	synchronized void deactivate(Account account) {
		account.deviceId = null;
		account.activationNumber = String.valueOf(++mActivations);
	}

	public synchronized Account getAccount(String userName) {
		return mAccounts.get(userName);
	}

	/** The account whose credentials the request carries, or a refusal. */
	public synchronized Account account(Request request) throws Refusal {
		Account account = mAccounts.get(request.text("user"));
		if (account == null || !account.activationNumber.equals(request.text("activation"))) {
			throw new Refusal(2, "The device is not authorized");
		}
		return account;
	}

	/** The server's address, ending with '/'. */
	public String url() {
		return "http://localhost:" + mServer.getAddress().getPort() + "/";
	}

	private String resourceUrls() {
		StringBuilder answer = new StringBuilder("<resources>");
		for (String name : RESOURCE_PACKAGES) {
			answer.append("<resource service=\"").append(name).append("\" version=\"").append(RESOURCES_VERSION).append("\">")
				.append("<url>").append(url()).append("resources/").append(name).append(".zip</url></resource>");
		}
		return answer.append("</resources>").toString();
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		try {
			if ("POST".equals(exchange.getRequestMethod())) {
				send(exchange, 200, "text/xml", answer(path, exchange).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("resources/") && path.endsWith(".zip")) {
				File dir = new File(mData, path.substring(0, path.length() - 4));
				if (dir.isDirectory()) {
					send(exchange, 200, "application/zip", zip(dir));
				} else {
					send(exchange, 404, "text/plain", new byte[0]);
				}
			} else {
				// only the images under stubs/data/images/ (the flags) are plain files
				File file = new File(mData, path);
				boolean image = file.toPath().normalize().startsWith(new File(mData, "images").toPath().normalize()) && file.isFile();
				send(exchange, image ? 200 : 404, "application/octet-stream", image ? Files.readAllBytes(file.toPath()) : new byte[0]);
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private String answer(String command, HttpExchange exchange) throws Exception {
		Command handler = mCommands.get(command);
		try {
			if (handler == null) {
				throw new Refusal(1, "Unknown command " + command);
			}
			Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
			return "<response result=\"0\">" + handler.handle(new Request(request.getDocumentElement())) + "</response>";
		} catch (Refusal refusal) {
			return "<response result=\"" + refusal.code + "\" message=\"" + escape(refusal.getMessage()) + "\"/>";
		}
	}

	static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] zip(File dir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			addToZip(zip, dir, "");
		}
		return bytes.toByteArray();
	}

	private static void addToZip(ZipOutputStream zip, File dir, String prefix) throws IOException {
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				addToZip(zip, file, prefix + file.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + file.getName()));
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
		}
	}

	/** The parameters of the request's query, URL-decoded ("" for a name without a value). */
	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
