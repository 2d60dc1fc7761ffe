package com.evsanor.pressreader.android.core.layout;

import java.io.IOException;
import java.util.List;

/**
 * One article region on a page.
 */
public class Article {

	public String getArticleId() {
		throw new UnsupportedOperationException("issue #8");
	}

	public String getRegionId() {
		throw new UnsupportedOperationException("issue #9");
	}

	public Page getPage() {
		throw new UnsupportedOperationException("issue #8");
	}

	public Issue getIssue() {
		throw new UnsupportedOperationException("issue #8");
	}

	public List<LayoutRect> getRects() {
		throw new UnsupportedOperationException("issue #8");
	}

	public TextBlock getTitle() {
		throw new UnsupportedOperationException("issue #8");
	}

	public TextBlock getSubtitle() {
		throw new UnsupportedOperationException("issue #8");
	}

	public TextBlock getByline() {
		throw new UnsupportedOperationException("issue #8");
	}

	public TextBlock getAnnotation() {
		throw new UnsupportedOperationException("issue #8");
	}

	public TextBlock getCopyright() {
		throw new UnsupportedOperationException("issue #8");
	}

	public List<Image> getImages() {
		throw new UnsupportedOperationException("issue #8");
	}

	public CrossPageLink getPageLinkTo() {
		throw new UnsupportedOperationException("issue #8");
	}

	public CrossArticleLink getArticleLinkFrom() {
		throw new UnsupportedOperationException("issue #8");
	}

	public CrossArticleLink getArticleLinkTo() {
		throw new UnsupportedOperationException("issue #8");
	}

	/**
	 * All parts of a continued article in reading order, this one included.
	 */
	public List<Article> buildLinkedArticlesList(boolean fromFirst) {
		throw new UnsupportedOperationException("issue #9");
	}

	/**
	 * Body paragraphs, one string per block.
	 */
	public List<String> getTextLines(boolean plainText, boolean markup) throws IOException {
		throw new UnsupportedOperationException("issue #8");
	}

	public int getRate() {
		throw new UnsupportedOperationException("issue #9");
	}
}
