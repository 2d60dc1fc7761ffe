package com.evsanor.pressreader.android.core.layout;

import com.evsanor.pressreader.android.core.MyLibraryItem;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The parsed layout of one downloaded issue: its pages in page-number order.
 * <p>
 * The layout file (built by the content server) is XML: an issue root (language: the ISO 639-1 code
 * of its text) with one page element per page, in order: page (number, name, section, width,
 * height, zoom: zoom scales in percent separated by spaces) holding article (id, rect, title,
 * title-rect, byline; p paragraphs, image with rect and caption, continued with rect and page, to
 * or from an article id) and link (type, target, rect) elements. A rect is "x y width height" in
 * page units; several are separated by ";".
 */
public class Issue {

	private final MyLibraryItem mItem;
	private final List<Page> mPages = new ArrayList<Page>();
	private boolean mRightToLeft;
	private String mLanguageCode;

	private Issue(MyLibraryItem item) {
		mItem = item;
	}

	/**
	 * Reads the layout file of the item; the pages are linked left to right.
	 */
	public static Issue load(MyLibraryItem item, File file) throws Exception {
		Issue issue = new Issue(item);
		Map<String, Article> articles = new HashMap<String, Article>();
		Map<Article, List<Element>> continued = new HashMap<Article, List<Element>>();
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		issue.mLanguageCode = root.getAttribute("language");
		for (Element element : children(root, "page")) {
			String[] zooms = element.getAttribute("zoom").trim().split("\\s+");
			int[] zoomScales = new int[zooms.length];
			for (int i = 0; i < zooms.length; i++) {
				zoomScales[i] = Integer.parseInt(zooms[i]);
			}
			Page page = new Page(issue, Integer.parseInt(element.getAttribute("number")), element.getAttribute("name"),
					element.getAttribute("section"), new LayoutRect(0, 0, Integer.parseInt(element.getAttribute("width")),
							Integer.parseInt(element.getAttribute("height"))), zoomScales);
			for (Element child : children(element, "article")) {
				Article article = new Article(child.getAttribute("id"), page, rects(child.getAttribute("rect")),
						new TextBlock(child.getAttribute("title"), rects(child.getAttribute("title-rect"))));
				if (child.hasAttribute("byline")) {
					article.mByline = new TextBlock(child.getAttribute("byline"), null);
				}
				for (Element paragraph : children(child, "p")) {
					article.mTextLines.add(paragraph.getTextContent());
				}
				for (Element image : children(child, "image")) {
					article.mImages.add(new Image(page, rects(image.getAttribute("rect")).get(0),
							image.hasAttribute("caption") ? new TextBlock(image.getAttribute("caption"), null) : null, null));
				}
				continued.put(article, children(child, "continued"));
				articles.put(article.getArticleId(), article);
				page.mArticles.add(article);
			}
			for (Element link : children(element, "link")) {
				page.mLinks.add(new Link(link.getAttribute("type"), link.getAttribute("target"), rects(link.getAttribute("rect"))));
			}
			issue.mPages.add(page);
		}
		for (Map.Entry<Article, List<Element>> entry : continued.entrySet()) {
			Article article = entry.getKey();
			for (Element label : entry.getValue()) {
				LayoutRect rect = rects(label.getAttribute("rect")).get(0);
				if (label.hasAttribute("page")) {
					article.mPageLinkTo = new CrossPageLink(Integer.parseInt(label.getAttribute("page")), rect);
				} else if (label.hasAttribute("to")) {
					article.mArticleLinkTo = new CrossArticleLink(articles.get(label.getAttribute("to")), rect);
				} else {
					article.mArticleLinkFrom = new CrossArticleLink(articles.get(label.getAttribute("from")), rect);
				}
			}
		}
		issue.setRightToLeft(false);
		return issue;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> children = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && ((Element) node).getTagName().equals(name)) {
				children.add((Element) node);
			}
		}
		return children;
	}

	private static List<LayoutRect> rects(String value) {
		List<LayoutRect> rects = new ArrayList<LayoutRect>();
		for (String rect : value.split(";")) {
			String[] v = rect.trim().split("\\s+");
			if (v.length == 4) {
				rects.add(new LayoutRect(v[0], v[1], v[2], v[3]));
			}
		}
		return rects;
	}

	public List<Page> getPages() {
		return mPages;
	}

	/**
	 * Pages in display order: reversed for right-to-left issues.
	 */
	public List<Page> getPages(boolean displayOrder) {
		List<Page> pages = new ArrayList<Page>(mPages);
		if (displayOrder && mRightToLeft) {
			Collections.reverse(pages);
		}
		return pages;
	}

	/**
	 * The first page of each run of pages sharing a section, in display order.
	 */
	public List<Page> getSections() {
		List<Page> sections = new ArrayList<Page>();
		for (Page page : getPages(true)) {
			if (sections.isEmpty() || !page.isSameSection(sections.get(sections.size() - 1))) {
				sections.add(page);
			}
		}
		return sections;
	}

	/**
	 * The page with that number, the nearest one outside 1..N; null without pages.
	 */
	public Page getPage(int number) {
		return mPages.isEmpty() ? null : mPages.get(Math.max(1, Math.min(number, mPages.size())) - 1);
	}

	public MyLibraryItem getMyLibraryItem() {
		return mItem;
	}

	public boolean isRightToLeft() {
		return mRightToLeft;
	}

	/**
	 * Links the pages in the reading direction: next is the page to the screen's right, i.e. the
	 * lower number for right-to-left issues.
	 */
	public void setRightToLeft(boolean rightToLeft) {
		mRightToLeft = rightToLeft;
		for (int i = 0; i < mPages.size(); i++) {
			Page lower = i > 0 ? mPages.get(i - 1) : null;
			Page higher = i + 1 < mPages.size() ? mPages.get(i + 1) : null;
			mPages.get(i).mNextPage = rightToLeft ? lower : higher;
			mPages.get(i).mPrevPage = rightToLeft ? higher : lower;
		}
	}

	public boolean containsArticles() {
		for (Page page : mPages) {
			if (!page.getArticles().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	public String getLanguageCode() {
		return mLanguageCode;
	}

	public String getCid() {
		return mItem.getCid();
	}

	/**
	 * The library item's issue id (cid + yyyyMMdd).
	 */
	public String getId() {
		return mItem.getIssueId();
	}

	public String getTitle() {
		return mItem.getTitle();
	}

	public Date getDate() {
		return mItem.getIssueDate();
	}
}
