package com.evsanor.pressreader.android.core;

/**
 * Base URL of the server's images (flags) and its version.
 */
public class ImagesUrl {

	private static final String IMAGES_VERSION = "480";

	private final String mUrl;
	private final String mVersion;

	public ImagesUrl(String url, String version) {
		mUrl = url;
		mVersion = version;
	}

	/**
	 * The images base on the current server; never null.
	 */
	public static ImagesUrl get() {
		return new ImagesUrl(HttpRequestHelper.getCurrentServerUrl() + "images/", IMAGES_VERSION);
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
