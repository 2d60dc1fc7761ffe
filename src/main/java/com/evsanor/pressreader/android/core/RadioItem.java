/*
 * Fetches the audio listing of one newspaper issue and parses the XML reply into sections of
 * articles and a map of pages, then restores the saved listening position and opened-article list
 * from the local database. Load builds a private RadioItem and registers android.sax listeners on
 * the request's response element before sending it, so the listeners can fill the item's fields as
 * the reply is parsed. The section and article listeners share one holder, so each article joins
 * the section that started most recently. saveCurrentState later passes the item to the database
 * adapter to update or insert its row.
 */
package com.evsanor.pressreader.android.core;

import android.database.Cursor;
import android.graphics.Rect;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.evsanor.pressreader.android.core.layout.LayoutRect;
import com.evsanor.pressreader.android.core.trx.RadioItemDbAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

public class RadioItem {

	private int mFreePlayDuration;
	/**
	 * Read from the issue element; isLimited treats any positive count as a limit.
	 */
	private int mFreeArticles;
	/**
	 * A format string whose two %s placeholders take the target height and then the page number,
	 * built when the page-image-url element ends.
	 */
	private String mBasePageImageUrl;
	
	private List<Section> mSections = new ArrayList<Section>();
	/**
	 * Keyed by the parsed page-number attribute; a repeated number replaces the earlier page.
	 */
	private HashMap<Integer, RadioPage> mPages = new HashMap<Integer, RadioPage>();	
	/**
	 * The title id followed by the issue date as eight digits (year, month, day); it is set before
	 * the request is sent.
	 */
	private String mIssueId;

	/**
	 * These two are indices into mSections and into that section's articles; Load restores them
	 * and saveCurrentState persists the item.
	 */
	public int mCurrentArticle = 0;
	public int mCurrentSection = 0;
	public List<String> mLicenseOpenedArticles = new ArrayList<String>();
	
	private RadioItem() {}
	
	public boolean isLimited() {
		return mFreeArticles > 0;
	}
	
	public int getFreePlayDuration() {
		return mFreePlayDuration;
	}

	public int getFreeArticlesCount() {
		return mFreeArticles;
	}

	/**
	 * Unlike getArticle, an out-of-range index throws here.
	 */
	public Section getSection(int section) {
		return mSections.get(section);
	}
	
	/**
	 * Returns null instead of throwing for any out-of-range index, negative ones included, after
	 * printing the stack trace; Load relies on this to check a restored position.
	 */
	public RadioArticle getArticle(int section, int article) {
		RadioArticle out = null;
		try {
			out = mSections.get(section).mArticles.get(article);
		} catch (IndexOutOfBoundsException ex) {
			ex.printStackTrace();
		}
		return out;
	}

	public RadioPage getPage(Integer page) {
		return mPages.get(page);
	}
	
	/**
	 * Returns the last valid index, not the count: three sections give 2. Load returns null rather
	 * than an item with no sections, so a loaded item gives at least 0.
	 */
	public int getSectionsCount() {
		return mSections.size() -1;
	}
	
	/**
	 * Also the last valid index; Load drops sections without articles, so for a loaded item this
	 * is at least 0.
	 */
	public int getArticlesCount(int section) {
		return mSections.get(section).mArticles.size() -1;
	}
	
	/**
	 * Example: a body "img?id=a%20b" was stored as "img?id=a%%20b&height=%s&page=%s", so
	 * getPageImageUrl(800, 3) gives "img?id=a%20b&height=800&page=3".
	 */
	public String getPageImageUrl(int targetHeight, int pageNumber) {
		return String.format(mBasePageImageUrl, targetHeight, pageNumber);
	}

	public String getIssueId() {
		return mIssueId;
	}
	
	public static class Section {
		private String mTitle;
		private List<RadioArticle> mArticles = new ArrayList<RadioItem.RadioArticle>();
		
		public Section(Attributes atts) {
			mTitle = atts.getValue("name");
		}
		
		public String getTitle() {
			return mTitle;
		}
	}
	
	public static class RadioArticle {
		private String mId;
		private String mTitle;
		private LayoutRect mLayout;
		private String mAudioUrl;
		private String mImageUrl;
		private Rect mPictureBounds;
		private int mPage;
		
		private int mVoteUser;
		private int mVoteLikeCount;
		private int mVoteHateCount;
		
		/**
		 * The vote and page-number attributes go through Integer.parseInt, so a missing or
		 * non-numeric one throws NumberFormatException. Picture bounds are set only when both
		 * picture width and height are present; otherwise getImageBounds returns null. The layout
		 * gets the raw attribute strings.
		 */
		public RadioArticle(Attributes atts) {
			mId = atts.getValue("article-id");
			mTitle = atts.getValue("title");
			mLayout = new LayoutRect(
					atts.getValue("article-x"),
					atts.getValue("article-y"),
					atts.getValue("article-width"),
					atts.getValue("article-height")
					);
			
			mAudioUrl = atts.getValue("article-audio-url");
			mImageUrl = atts.getValue("picture-url");
			if(atts.getValue("picture-width") != null &&
					atts.getValue("picture-height") != null){
				mPictureBounds = new Rect(0, 0, Integer.parseInt(atts.getValue("picture-width")), Integer.parseInt(atts.getValue("picture-height")));
			}
			mVoteUser = Integer.parseInt(atts.getValue("user-vote"));
			mVoteLikeCount = Integer.parseInt(atts.getValue("like-it-votes"));
			mVoteHateCount = Integer.parseInt(atts.getValue("hate-it-votes"));
			mPage = Integer.parseInt(atts.getValue("page-number"));
		}

		public String getId() {
			return mId;
		}

		public String getTitle() {
			return mTitle;
		}

		public LayoutRect getLayout() {
			return mLayout;
		}

		public String getAudioUrl() {
			return mAudioUrl;
		}
		
		public String getImageUrl() {
			return mImageUrl;
		}
		
		public Rect getImageBounds() {
			return mPictureBounds;
		}
		
		public int getPage() {
			return mPage;
		}

		public int getVoteUser() {
			return mVoteUser;
		}
		
		/**
		 * All three vote values are replaced together; nothing here derives the counts from the
		 * user's vote.
		 */
		public void updateVoteData(int currentUser_vote, int vote_value_like, int vote_value_hate) {
			mVoteUser = currentUser_vote;
			mVoteLikeCount = vote_value_like;
			mVoteHateCount = vote_value_hate;
		}
		
		public int getVoteLikeCount() {
			return mVoteLikeCount;
		}
		
		public int getVoteHateCount() {
			return mVoteHateCount;
		}
	}
	
	public static class RadioPage {
		private String mNumber;
		private String mTitle;
		private int mWidth;
		private int mHeight;
		
		/**
		 * The page number stays a string here, while width and height must parse as integers.
		 */
		public RadioPage(Attributes atts) {
			mNumber = atts.getValue("page-number");
			mTitle = atts.getValue("page-name");
			mWidth = Integer.parseInt(atts.getValue("page-width"));
			mHeight = Integer.parseInt(atts.getValue("page-height"));
		}
		
		public String getNumber() {
			return mNumber;
		}
		
		public String getTitle() {
			return mTitle;
		}

		public int getWidth() {
			return mWidth;
		}

		public int getHeight() {
			return mHeight;
		}
	}	
	
	/**
	 * Returns null when sending the request throws or when no section with articles was parsed.
	 */
	public static RadioItem Load(String titleId, Date issueDate) {
		final RadioItem item = new RadioItem();
		item.mIssueId = titleId +
				new SimpleDateFormat("yyyyMMdd", Locale.US ).format(issueDate);

		HttpRequestHelper request = new HttpRequestHelper("get-newspaper-radio");
		// The request date uses dashes, unlike the eight-digit form in the issue id.
		request.setRequestBody(String.format("<cid>%s</cid><issueDate>%s</issueDate>", titleId, DateFormat.format("yyyy-MM-dd", issueDate)));
		Element issue = request.getResponseElement().getChild("issue");
		issue.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// Both attributes must be present and numeric, or parsing throws inside the
				// listener.
				item.mFreePlayDuration = Integer.parseInt(attributes.getValue("free-play-duration"));
				item.mFreeArticles = Integer.parseInt(attributes.getValue("free-articles"));
			}
		});
		Element imgUrl = request.getResponseElement().getChild("page-image-url");
		imgUrl.setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String body) {
				// The address's own percent escapes are doubled so the format keeps them.
				item.mBasePageImageUrl = body.replace("%", "%%") + "&height=%s&page=%s";
			}
		});
		Element page = request.getResponseElement().getChild("pages").getChild("page");
		page.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				item.mPages.put(Integer.parseInt(attributes.getValue("page-number")), new RadioPage(attributes));
			}
		});
		
		// Shared by the section and article listeners; its value is the section currently
		// receiving articles.
		final NDWrapper<Section> lastSection = new NDWrapper<Section>();
		Element section = request.getResponseElement().getChild("sections").getChild("section");
		section.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				// drop the previous section if it ended up without articles
				if(lastSection.value != null && lastSection.value.mArticles.size() == 0){
					// The previous section is always the last list element, because every section
					// is appended when it starts.
					item.mSections.remove(item.mSections.size()-1);
				}
				
				lastSection.value = new Section(attributes);
				item.mSections.add(lastSection.value);
			}
		});
		// Articles are nested under a section's articles element, so lastSection.value is already
		// set when one arrives.
		Element article = section.getChild("articles").getChild("article");
		article.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				lastSection.value.mArticles.add(new RadioArticle(attributes));
			}
		});
		
		try {
			// On any exception the partly filled item is dropped and null is returned.
			request.sendRequest();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		// The final section has no later section start to check it, so it is checked here.
		if(lastSection.value != null && lastSection.value.mArticles.size() == 0){
			item.mSections.remove(item.mSections.size()-1);
		}
		
		if(item.mSections.size() ==0){
			return null;
		} else {
			// If the cursor holds several rows, the last row's position wins, while opened
			// articles from every row are added.
			Cursor c = RadioItemDbAdapter.getData(Service.getActive(), item);
			if(c != null){
				while(c.moveToNext()){
					item.mCurrentArticle = c.getInt(c.getColumnIndex("current_article"));
					item.mCurrentSection = c.getInt(c.getColumnIndex("current_section"));
					// Example: "[12, 34]" becomes "12, 34" and then the ids "12" and "34" after
					// trimming; "[]" has length 2 and is skipped.
					String str = c.getString(c.getColumnIndex("opened_articles"));
					// stored as "[a, b, c]"
					if(!TextUtils.isEmpty(str) && str.length() > 2){
						str = str.substring(1, str.length()-1);
						for(String val : str.split(",")){
							item.mLicenseOpenedArticles.add(val.trim());
						}
					}
				}
				c.close();
				DataStorageHelper.closeDatabase();
				// A saved position the data no longer has starts at the first article.
				if (item.getArticle(item.mCurrentSection, item.mCurrentArticle) == null) {
					item.mCurrentSection = 0;
					item.mCurrentArticle = 0;
				}
			}
		}
		
		return item;
	}
	
	/**
	 * Updates the row when the adapter already returns one for this item, inserts otherwise, and
	 * saves nothing when the cursor is null.
	 */
	public void saveCurrentState() {
		Service service = Service.getActive();
		Cursor c = RadioItemDbAdapter.getData(service, this);
		if(c != null){
			if(c.getCount() > 0){
				RadioItemDbAdapter.update(service, this);
			} else{
				RadioItemDbAdapter.insert(service, this);
			}
			c.close();
			DataStorageHelper.closeDatabase();
		}
	}
}
