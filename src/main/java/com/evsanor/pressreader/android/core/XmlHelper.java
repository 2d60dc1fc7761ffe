/*
 * Escapes text for XML by replacing each special character with its entity while every other
 * character passes through unchanged.
 */
package com.evsanor.pressreader.android.core;

public class XmlHelper {

	/**
	 * Escapes the five XML special characters. Null gives an empty string.
	 */
	public static String XmlEncode(String text) {
		if (text == null) {
			return "";
		}
		// Sixteen spare chars leave room for a few entities, e.g. "a&b" becomes "a&amp;b", seven
		// chars.
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
