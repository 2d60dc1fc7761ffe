package com.evsanor.pressreader.android;

import android.graphics.Bitmap;

import java.io.FileDescriptor;

/**
 * Stand-in for the native PDF renderer. PDF rendering is not supported (IS_SUPPORTED is false),
 * so issues are drawn from their page images and nothing creates a document. A document built
 * anyway never opens: isOk() is false and the members that would read it throw.
 */
public class PDFDocument {

	public static final boolean IS_SUPPORTED = false;

	/**
	 * Nothing to point at: the stand-in reads no font map files.
	 */
	public static void setPressReaderMapFileDir() {
	}

	public PDFDocument(FileDescriptor fd, String userPassword, String ownerPassword, String certificate,
			int clientNumber, String clientAddress) {
	}

	public boolean isOk() {
		return false;
	}

	/**
	 * Page size in points; page numbers are 1-based.
	 */
	public int getPageCropWidth(int pageNumber) {
		throw new IllegalStateException("no PDF document is open");
	}

	public int getPageCropHeight(int pageNumber) {
		throw new IllegalStateException("no PDF document is open");
	}

	public void setXdpi(double dpi) {
		throw new IllegalStateException("no PDF document is open");
	}

	public void setYdpi(double dpi) {
		throw new IllegalStateException("no PDF document is open");
	}

	public void drawPageSlice(Bitmap bmp, int pageNumber, int left, int top, int width, int height) {
		throw new IllegalStateException("no PDF document is open");
	}

	public void release() {
	}

	public boolean isReleased() {
		return true;
	}
}
