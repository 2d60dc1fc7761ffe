package com.evsanor.pressreader.android.core;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;

import com.evsanor.pressreader.android.GApp;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

/**
 * Sends one server command with an XML body. Listeners are added to getResponseElement() before
 * sending and fire while the answer is parsed inside sendRequest.
 * <p>
 * The command is POSTed to the current server as &lt;server&gt;&lt;command&gt; with the body
 * &lt;request&gt;credentials and device&lt;/request&gt;; the answer is &lt;response result="0"&gt;children&lt;/response&gt;,
 * and a non-zero result raises a ServerException with the server's message.
 */
public class HttpRequestHelper {
	
	private static final String PRODUCTIVE_SERVER = "productive";
	private static final String PRODUCTIVE_SERVER_URL = "http://services.news-portal.example/";
	/** The debug server on this machine; its address is the system property of this name. */
	public static final String LOCAL_SERVER = "local";
	private static final String LOCAL_SERVER_PROPERTY = "pressreader.local.server";
	private static final int TIMEOUT = 30000;
	
	private static String sCurrentServer;
	
	private final String mCommand;
	private final RootElement mResponse = new RootElement("response");
	private String mBody = "";
	private int mResult;
	private String mMessage;
	
	/** The answer's non-zero result code and its message. */
	public static class ServerException extends Exception {
		private final int mCode;
		
		public ServerException(int code, String message) {
			super(message);
			mCode = code;
		}
		
		public int getCode() {
			return mCode;
		}
	}
	
	public HttpRequestHelper(String command) {
		mCommand = command;
		mResponse.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				String result = attributes.getValue("result");
				mResult = result == null ? 0 : Integer.parseInt(result);
				mMessage = attributes.getValue("message");
			}
		});
	}
	
	public void setRequestBody(String body) {
		mBody = body;
	}
	
	public Element getResponseElement() {
		return mResponse;
	}
	
	/** Sends with the active service. */
	public void sendRequest() throws Exception {
		sendRequest(Service.getActive());
	}
	
	/** Sends with the service's credentials; without a service only the device is named. */
	public void sendRequest(Service service) throws Exception {
		StringBuilder request = new StringBuilder("<request>");
		if (service != null) {
			request.append("<service>").append(XmlHelper.XmlEncode(service.getName())).append("</service>")
				.append("<user>").append(XmlHelper.XmlEncode(service.getUserName())).append("</user>")
				.append("<activation>").append(XmlHelper.XmlEncode(service.getActivationNumber())).append("</activation>");
		}
		request.append("<device>").append(XmlHelper.XmlEncode(GeneralInfo.getDeviceId())).append("</device>")
			.append("<language>").append(Locale.getDefault().getLanguage()).append("</language>")
			.append(mBody).append("</request>");
		
		HttpURLConnection connection = (HttpURLConnection) new URL(getCurrentServerUrl() + mCommand).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(request.toString().getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception(mCommand + ": HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			try {
				mResult = 0;
				parse(in);
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
		if (mResult != 0) {
			throw new ServerException(mResult, mMessage);
		}
	}
	
	private void parse(InputStream in) throws Exception {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(mResponse.getContentHandler());
			reader.parse(new InputSource(in));
		} catch (SAXException e) {
			throw new Exception(mCommand + ": invalid response", e);
		}
	}
	
	/** The address of the server in use, ending with '/'. */
	public static synchronized String getCurrentServerUrl() {
		if (sCurrentServer == null) {
			UserSettings settings = GApp.sInstance.getUserSettings();
			if (settings.isDebugMode()) {
				setCurrentServer(settings.getDebugServerName());
			} else {
				restoreProductiveServer();
			}
		}
		return LOCAL_SERVER.equals(sCurrentServer) ? System.getProperty(LOCAL_SERVER_PROPERTY) : PRODUCTIVE_SERVER_URL;
	}
	
	public static String[] getServers() {
		return new String[] { PRODUCTIVE_SERVER, LOCAL_SERVER };
	}
	
	public static synchronized void setCurrentServer(String name) {
		sCurrentServer = name;
	}
	
	public static synchronized void restoreProductiveServer() {
		sCurrentServer = PRODUCTIVE_SERVER;
	}
}
