package com.evsanor.pressreader.android;

import android.graphics.Bitmap;

import java.io.FileDescriptor;

/**
 * Stand-in for the native PDF renderer. PDF rendering is not supported (IS_SUPPORTED is false),
 * so issues are drawn from their page images and nothing creates a document.
 */
public class PDFDocument {

	public static final boolean IS_SUPPORTED = false;

	public static void setPressReaderMapFileDir() {
		throw new UnsupportedOperationException("issue #8");
	}

	public PDFDocument(FileDescriptor fd, String userPassword, String ownerPassword, String certificate,
			int clientNumber, String clientAddress) {
		throw new UnsupportedOperationException("issue #8");
	}

	public boolean isOk() {
		throw new UnsupportedOperationException("issue #8");
	}

	/**
	 * Page size in points; page numbers are 1-based.
	 */
	public int getPageCropWidth(int pageNumber) {
		throw new UnsupportedOperationException("issue #8");
	}

	public int getPageCropHeight(int pageNumber) {
		throw new UnsupportedOperationException("issue #8");
	}

	public void setXdpi(double dpi) {
		throw new UnsupportedOperationException("issue #8");
	}

	public void setYdpi(double dpi) {
		throw new UnsupportedOperationException("issue #8");
	}

	public void drawPageSlice(Bitmap bmp, int pageNumber, int left, int top, int width, int height) {
		throw new UnsupportedOperationException("issue #8");
	}

	public void release() {
		throw new UnsupportedOperationException("issue #8");
	}

	public boolean isReleased() {
		throw new UnsupportedOperationException("issue #8");
	}
}
