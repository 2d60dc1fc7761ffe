package com.evsanor.pressreader.android.core.layout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One article region on a page.
 */
public class Article {

	private final String mArticleId;
	private final Page mPage;
	private final List<LayoutRect> mRects;
	private final TextBlock mTitle;
	TextBlock mByline;
	final List<Image> mImages = new ArrayList<Image>();
	final List<String> mTextLines = new ArrayList<String>();
	CrossPageLink mPageLinkTo;
	CrossArticleLink mArticleLinkFrom;
	CrossArticleLink mArticleLinkTo;

	Article(String articleId, Page page, List<LayoutRect> rects, TextBlock title) {
		mArticleId = articleId;
		mPage = page;
		mRects = rects;
		mTitle = title;
	}

	public String getArticleId() {
		return mArticleId;
	}

	/**
	 * The id of this part on its page, which the HTML article view names it by: the layout file's
	 * article ids are unique in the issue, so it is the article id.
	 */
	public String getRegionId() {
		return mArticleId;
	}

	public Page getPage() {
		return mPage;
	}

	public Issue getIssue() {
		return mPage.getIssue();
	}

	public List<LayoutRect> getRects() {
		return mRects;
	}

	public TextBlock getTitle() {
		return mTitle;
	}

	/**
	 * Null: the layout file has no subtitles.
	 */
	public TextBlock getSubtitle() {
		return null;
	}

	public TextBlock getByline() {
		return mByline;
	}

	/**
	 * Null: the layout file has no annotations.
	 */
	public TextBlock getAnnotation() {
		return null;
	}

	/**
	 * Null: the layout file has no copyright lines.
	 */
	public TextBlock getCopyright() {
		return null;
	}

	public List<Image> getImages() {
		return mImages;
	}

	public CrossPageLink getPageLinkTo() {
		return mPageLinkTo;
	}

	public CrossArticleLink getArticleLinkFrom() {
		return mArticleLinkFrom;
	}

	public CrossArticleLink getArticleLinkTo() {
		return mArticleLinkTo;
	}

	/**
	 * All parts of a continued article in reading order, this one included.
	 */
	public List<Article> buildLinkedArticlesList(boolean fromFirst) {
		Article first = this;
		while (fromFirst && first.mArticleLinkFrom != null && first.mArticleLinkFrom.getArticle() != null
				&& first.mArticleLinkFrom.getArticle() != this) {
			first = first.mArticleLinkFrom.getArticle();
		}
		List<Article> parts = new ArrayList<Article>();
		for (Article part = first; part != null && !parts.contains(part);
				part = part.mArticleLinkTo != null ? part.mArticleLinkTo.getArticle() : null) {
			parts.add(part);
		}
		return parts;
	}

	/**
	 * Body paragraphs, one string per block. The layout file holds them as plain text only, so
	 * both flags give the same lines.
	 */
	public List<String> getTextLines(boolean plainText, boolean markup) throws IOException {
		return mTextLines;
	}

	/**
	 * The readers' rating: likes less dislikes from the issue's votes (MyLibraryItem.updateVotingData),
	 * 0 before they are read.
	 */
	public int getRate() {
		Integer[] votes = getIssue().getMyLibraryItem().getVotingData(mArticleId);
		return votes == null ? 0 : votes[1] - votes[2];
	}
}
