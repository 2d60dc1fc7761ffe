package com.evsanor.pressreader.android.samsung;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Requests to the Samsung account servers, made with the account's access token: its profile, and
 * the acceptance of the third-party terms (create3rd). The server address is the one the Samsung
 * account app names with the token.
 */
public class SSORequest {
	
	private static final String DEFAULT_SERVER_URL = "https://api.samsung-account.example/";
	private static final int TIMEOUT = 30000;
	
	private static String sServerUrl = DEFAULT_SERVER_URL;
	
	/** The API server the account app named, ending with '/'; null keeps the default. */
	static synchronized void setServerUrl(String url) {
		sServerUrl = url == null || url.length() == 0 ? DEFAULT_SERVER_URL : url;
	}
	
	/** Fills the account's user id, country, names, postal code and e-mail from its profile XML. */
	public static void parseUserInfo(SSOAccount account, String profileXml) throws Exception {
		Document profile = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(profileXml)));
		account.userId = text(profile, "userID", account.userId);
		account.email = text(profile, "email", account.email);
		account.countryCode = text(profile, "countryCode", account.countryCode);
		account.familyName = text(profile, "familyName", account.familyName);
		account.givenName = text(profile, "givenName", account.givenName);
		account.postalCode = text(profile, "postalCode", account.postalCode);
	}
	
	/** Loads the account's profile and fills the account from it. */
	void loadProfile(SSOAccount account) throws Exception {
		String profileXml = send("GET", "profile/" + account.userId, account);
		parseUserInfo(account, profileXml);
		account.profileXml = profileXml;
	}
	
	/** Records with Samsung that the account accepted the third-party terms. */
	public void create3rd(SSOAccount account) throws Exception {
		send("POST", "terms/" + account.userId + "?client_id=" + SSOAccount.CLIENT_ID, account);
		SSOAccount.setLastCreate3rd(account.email);
	}
	
	private static String send(String method, String path, SSOAccount account) throws Exception {
		String server;
		synchronized (SSORequest.class) {
			server = sServerUrl;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod(method);
			connection.setRequestProperty("Authorization", "Bearer " + account.getAccessToken());
			if ("POST".equals(method)) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.close();
			}
			boolean ok = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
			String answer = read(ok ? connection.getInputStream() : connection.getErrorStream());
			// A refusal's text is the message the caller shows.
			if (!ok) throw new Exception(answer);
			return answer;
		} finally {
			connection.disconnect();
		}
	}
	
	private static String read(InputStream in) throws Exception {
		if (in == null) return "";
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
			return bytes.toString("UTF-8");
		} finally {
			in.close();
		}
	}
	
	private static String text(Document document, String name, String fallback) {
		Node node = document.getElementsByTagName(name).item(0);
		return node == null ? fallback : node.getTextContent();
	}
}
