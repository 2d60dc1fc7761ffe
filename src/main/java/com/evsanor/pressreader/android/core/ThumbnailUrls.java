package com.evsanor.pressreader.android.core;

import java.util.Collections;
import java.util.List;

/**
 * Base URLs that serve page-1 thumbnails of store issues.
 */
public class ThumbnailUrls {

	/**
	 * The thumbnail address of the current server.
	 */
	public static List<String> get() {
		return Collections.singletonList(HttpRequestHelper.getCurrentServerUrl() + "thumbnail");
	}
}
