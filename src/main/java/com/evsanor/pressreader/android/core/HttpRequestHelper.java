package com.evsanor.pressreader.android.core;

import android.sax.Element;

/**
 * Sends one server command with an XML body. Listeners are added to getResponseElement() before
 * sending and fire while the answer is parsed inside sendRequest.
 */
public class HttpRequestHelper {
	
	private final String mCommand;
	
	public HttpRequestHelper(String command) {
		mCommand = command;
	}
	
	public void setRequestBody(String body) {
		throw new UnsupportedOperationException("issue #3");
	}
	
	public Element getResponseElement() {
		throw new UnsupportedOperationException("issue #3");
	}
	
	/** Sends with the active service. */
	public void sendRequest() throws Exception {
		throw new UnsupportedOperationException("issue #3");
	}
	
	public void sendRequest(Service service) throws Exception {
		throw new UnsupportedOperationException("issue #3");
	}
	
	public static String[] getServers() {
		throw new UnsupportedOperationException("issue #3");
	}
	
	public static void setCurrentServer(String name) {
		throw new UnsupportedOperationException("issue #3");
	}
	
	public static void restoreProductiveServer() {
		throw new UnsupportedOperationException("issue #3");
	}
}
