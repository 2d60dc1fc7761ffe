package com.evsanor.pressreader.android.core.layout;

import com.evsanor.pressreader.android.core.MyLibraryItem;

import java.util.Date;
import java.util.List;

/**
 * The parsed layout of one downloaded issue: its pages in page-number order.
 */
public class Issue {

	public List<Page> getPages() {
		throw new UnsupportedOperationException("issue #8");
	}

	/**
	 * Pages in display order: reversed for right-to-left issues.
	 */
	public List<Page> getPages(boolean displayOrder) {
		throw new UnsupportedOperationException("issue #8");
	}

	/**
	 * The first page of each run of pages sharing a section, in display order.
	 */
	public List<Page> getSections() {
		throw new UnsupportedOperationException("issue #8");
	}

	public Page getPage(int number) {
		throw new UnsupportedOperationException("issue #8");
	}

	public MyLibraryItem getMyLibraryItem() {
		throw new UnsupportedOperationException("issue #8");
	}

	public boolean isRightToLeft() {
		throw new UnsupportedOperationException("issue #8");
	}

	public void setRightToLeft(boolean rightToLeft) {
		throw new UnsupportedOperationException("issue #8");
	}

	public boolean containsArticles() {
		throw new UnsupportedOperationException("issue #8");
	}

	public String getLanguageCode() {
		throw new UnsupportedOperationException("issue #9");
	}

	public String getCid() {
		throw new UnsupportedOperationException("issue #8");
	}

	public String getId() {
		throw new UnsupportedOperationException("issue #9");
	}

	public String getTitle() {
		throw new UnsupportedOperationException("issue #8");
	}

	public Date getDate() {
		throw new UnsupportedOperationException("issue #8");
	}
}
