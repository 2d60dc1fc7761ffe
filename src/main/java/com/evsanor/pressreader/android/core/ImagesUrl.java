package com.evsanor.pressreader.android.core;

/**
 * Base URL of the server's images (flags) and its version.
 */
public class ImagesUrl {

	private final String mUrl;
	private final String mVersion;

	public ImagesUrl(String url, String version) {
		mUrl = url;
		mVersion = version;
	}

	/**
	 * The current images base, or null.
	 */
	public static ImagesUrl get() {
		throw new UnsupportedOperationException("issue #3");
	}

	/**
	 * Ends with '/'.
	 */
	public String getUrl() {
		return mUrl;
	}

	public String getVersion() {
		return mVersion;
	}
}
