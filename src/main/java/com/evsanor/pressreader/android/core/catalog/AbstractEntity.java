package com.evsanor.pressreader.android.core.catalog;

/**
 * Base of the catalog entities of one service, with helpers for XML attribute values.
 */
public abstract class AbstractEntity {

	protected long mServiceId;

	public long getServiceId() {
		return mServiceId;
	}

	/**
	 * "1" or "true" (any case) is true; null or anything else is false.
	 */
	protected static boolean getBoolAttrValue(String value) {
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}

	/**
	 * defaultValue for null or unparseable input.
	 */
	protected static int getIntAttrValue(String value, int radix, int defaultValue) {
		if (value == null)
			return defaultValue;
		try {
			return Integer.parseInt(value, radix);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
