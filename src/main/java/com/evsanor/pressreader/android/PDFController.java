/*
 * Opens a PDF from a content Uri as a PDFDocument, passing in certificate and client details, and
 * keeps it available through getDocument. release later hands the document to the application for
 * delayed release. openUri also leaves no document when the descriptor cannot be opened.
 */
package com.evsanor.pressreader.android;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PDFController {

	private static final String TAG = "PDFController";

	private PDFDocument mDoc;
	private final Context mContext;
	private AssetFileDescriptor mPdfFileDescriptor;

	public PDFController(Context context) {
		mContext = context;
	}

	public PDFDocument getDocument() {
		return mDoc;
	}

	public void openUri(Uri uri, String certificate, int clientNumber, String clientAddress) {
		try {
			// The descriptor is opened read-only and kept in a field alongside the document built
			// from it.
			mPdfFileDescriptor = mContext.getContentResolver().openAssetFileDescriptor(uri, "r");
			if (mPdfFileDescriptor == null) {
				Log.e(TAG, "File descriptor is null.");
				return;
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "File not found.");
			return;
		}

		mDoc = new PDFDocument(mPdfFileDescriptor.getFileDescriptor(), "", "", certificate, clientNumber, clientAddress);

		// A document that fails to open is dropped with its descriptor, so getDocument returns null.
		if (!mDoc.isOk()) {
			try {
				mPdfFileDescriptor.close();
			} catch (IOException e) {
				Log.e(TAG, "Closing the file failed.");
			}
			mPdfFileDescriptor = null;
			mDoc = null;
			Log.e(TAG, "Open file failed.");
		}
	}

	public void release() {
		Log.i(TAG, "release");
		// Release is deferred to the application; afterwards getDocument returns null until
		// openUri runs again.
		GApp.sInstance.releasePdfDocumentDelayed(mDoc);
		mDoc = null;
	}

}
