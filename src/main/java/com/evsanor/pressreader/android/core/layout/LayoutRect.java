package com.evsanor.pressreader.android.core.layout;

import android.graphics.RectF;

/**
 * A rectangle in page units.
 */
public class LayoutRect {

	public int x;
	public int y;
	public int width;
	public int height;

	public LayoutRect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Built from text attributes; decimals are rounded and a missing or bad value gives 0.
	 */
	public LayoutRect(String x, String y, String width, String height) {
		this(parse(x), parse(y), parse(width), parse(height));
	}

	private static int parse(String value) {
		if (value == null) {
			return 0;
		}
		try {
			return (int) Math.round(Double.parseDouble(value.trim()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public RectF getRectF(float scale) {
		return new RectF(x * scale, y * scale, (x + width) * scale, (y + height) * scale);
	}
}
