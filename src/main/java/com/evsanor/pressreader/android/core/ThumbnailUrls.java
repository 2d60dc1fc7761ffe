package com.evsanor.pressreader.android.core;

import java.util.List;

/**
 * Base URLs that serve page-1 thumbnails of store issues.
 */
public class ThumbnailUrls {

	public static List<String> get() {
		throw new UnsupportedOperationException("issue #5");
	}
}
