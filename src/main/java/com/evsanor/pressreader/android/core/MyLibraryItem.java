package com.evsanor.pressreader.android.core;

import com.evsanor.pressreader.android.core.layout.Issue;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * One issue in the user's library (ordered or advised): its files, download state and reading
 * position (issue #7).
 */
public class MyLibraryItem {

	public interface OnDownloadProgressListener {
		void onDownloadProgress(int percent);
	}

	public interface OnItemsListUpdatedListener {
		void onItemsListUpdated(boolean error);
	}

	public interface OnLayoutLoadedListener {
		void onLayoutLoaded();
	}

	/**
	 * All items of the active service, as a snapshot.
	 */
	public static List<MyLibraryItem> getItems() {
		throw new UnsupportedOperationException("issue #7");
	}

	/**
	 * Items the widget can show; it shows the last one first.
	 */
	public static List<MyLibraryItem> getForWidgetItems() {
		throw new UnsupportedOperationException("issue #7");
	}

	/**
	 * Null for a null or unknown issue id.
	 */
	public static MyLibraryItem findItem(String issueId) {
		throw new UnsupportedOperationException("issue #7");
	}

	public static MyLibraryItem findItem(String cid, Date date) {
		throw new UnsupportedOperationException("issue #7");
	}

	public static MyLibraryItem findItemById(long id) {
		throw new UnsupportedOperationException("issue #7");
	}

	/**
	 * The item last passed to setAsCurrent().
	 */
	public static MyLibraryItem getCurrent() {
		throw new UnsupportedOperationException("issue #7");
	}

	/**
	 * Fetches the user's library from the server; the listener is called on the main thread.
	 */
	public static void refreshItemsList(OnItemsListUpdatedListener listener) {
		throw new UnsupportedOperationException("issue #7");
	}

	public long getId() {
		throw new UnsupportedOperationException("issue #7");
	}

	/**
	 * cid + yyyyMMdd.
	 */
	public String getIssueId() {
		throw new UnsupportedOperationException("issue #7");
	}

	public String getCid() {
		throw new UnsupportedOperationException("issue #7");
	}

	public String getTitle() {
		throw new UnsupportedOperationException("issue #7");
	}

	/**
	 * yyyyMMdd.
	 */
	public String getIssueDateString() {
		throw new UnsupportedOperationException("issue #7");
	}

	public boolean isAdvice() {
		throw new UnsupportedOperationException("issue #7");
	}

	public boolean isOpened() {
		throw new UnsupportedOperationException("issue #7");
	}

	public void setIsOpened(boolean isOpened) {
		throw new UnsupportedOperationException("issue #7");
	}

	public Date getIssueOpenDate() {
		throw new UnsupportedOperationException("issue #7");
	}

	public boolean isReady() {
		throw new UnsupportedOperationException("issue #7");
	}

	/**
	 * Enough is downloaded to open the issue.
	 */
	public boolean isSemiReady() {
		throw new UnsupportedOperationException("issue #7");
	}

	public boolean isDownloading() {
		throw new UnsupportedOperationException("issue #7");
	}

	public int getProgress() {
		throw new UnsupportedOperationException("issue #7");
	}

	/**
	 * Blocking. Reports progress to the listener, and once more after the item becomes ready.
	 */
	public void download(boolean infinitely) {
		throw new UnsupportedOperationException("issue #7");
	}

	public void stopDownloading() {
		throw new UnsupportedOperationException("issue #7");
	}

	public void setOnDownloadProgressListener(OnDownloadProgressListener listener) {
		throw new UnsupportedOperationException("issue #7");
	}

	public void removeOnDownloadProgressListener() {
		throw new UnsupportedOperationException("issue #7");
	}

	public boolean hasThumbnail() {
		throw new UnsupportedOperationException("issue #7");
	}

	public File getThumbnailFile() {
		throw new UnsupportedOperationException("issue #7");
	}

	public File getPagesFile() {
		throw new UnsupportedOperationException("issue #7");
	}

	public File getZoomsFile() {
		throw new UnsupportedOperationException("issue #7");
	}

	public boolean hasZooms() {
		throw new UnsupportedOperationException("issue #7");
	}

	public File getPdfFile() {
		throw new UnsupportedOperationException("issue #7");
	}

	public boolean hasPdf() {
		throw new UnsupportedOperationException("issue #7");
	}

	public boolean checkPdfFileConsistency() {
		throw new UnsupportedOperationException("issue #7");
	}

	public String getCertificateString() {
		throw new UnsupportedOperationException("issue #7");
	}

	public boolean checkFilesConsistency() {
		throw new UnsupportedOperationException("issue #7");
	}

	/**
	 * Null until loaded.
	 */
	public Issue getLayout() {
		throw new UnsupportedOperationException("issue #7");
	}

	public void setLayout(Issue layout) {
		throw new UnsupportedOperationException("issue #7");
	}

	/**
	 * Calls back on the UI thread, also on failure.
	 */
	public void loadLayout(OnLayoutLoadedListener listener) {
		throw new UnsupportedOperationException("issue #7");
	}

	public boolean hasSmartLayout() {
		throw new UnsupportedOperationException("issue #7");
	}

	public int getPagesCount() {
		throw new UnsupportedOperationException("issue #7");
	}

	/**
	 * 1-based.
	 */
	public int getCurrentPageNumber() {
		throw new UnsupportedOperationException("issue #7");
	}

	public void setCurrentPageNumber(int pageNumber) {
		throw new UnsupportedOperationException("issue #7");
	}

	public boolean isRightToLeft() {
		throw new UnsupportedOperationException("issue #7");
	}

	public boolean getEnableSmart() {
		throw new UnsupportedOperationException("issue #7");
	}

	/**
	 * 1 when supported.
	 */
	public int getIsLanguageSupported() {
		throw new UnsupportedOperationException("issue #7");
	}

	public int getLayoutVersion() {
		throw new UnsupportedOperationException("issue #7");
	}

	/**
	 * 0 when sound is allowed.
	 */
	public int getSoundDisabled() {
		throw new UnsupportedOperationException("issue #7");
	}

	public void setAsCurrent() {
		throw new UnsupportedOperationException("issue #7");
	}

	public void updateVotingData() {
		throw new UnsupportedOperationException("issue #7");
	}
}
