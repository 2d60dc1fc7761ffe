/*
 * Holds one catalog title and builds it either from a database cursor row or from XML SAX
 * attributes. The static lookups fetch a cursor from an adapter reached through GApp.sInstance and
 * pass it to getNewspapers(Cursor), which copies each row into a new Newspaper and then closes
 * both the cursor and the database. Instance methods load related data on demand: supplements and
 * their count are cached in the instance after the first call, while the country and category
 * lookups query again on every call. Both factories set the type to Newspaper. The public fields
 * are not filled by either factory.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.database.Cursor;
import android.graphics.Color;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.catalog.trx.NewspapersToCategoriesDbAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;

public class Newspaper extends AbstractEntity {

    /**
     * Specifies the type of Newspaper.
     */
    public enum NewspaperType {

        /**
         * News paper.
         */
        Newspaper,

        /**
         * eMagazine.
         */
        Magazine,

        /**
         * Undefined.
         */
        Undefined;

        /**
         * Parses the newspaper type from a string.
         * 
         * @param value
         *            The string containing a newspaper type.
         * @return A newspaper type.
         */
        public static NewspaperType parse(String value) {
            // Matching is exact and case sensitive, so "Magazine" or null both give Undefined.
            if ("newspaper".equals(value))
                return Newspaper;
            if ("magazine".equals(value))
                return Magazine;
            return Undefined;
        }
    }

    private long mOrder;
    private String mCid;
    private String mTitle;
    
    private boolean mReadingAllowed;
    private boolean mPrintingAllowed;
    private boolean mExportAllowed;    
    
    private boolean mEnableSmart;
    
    private String mMedia;
    private String mSupplementName;
    private String mParentName;
    
    private int mBackgroundColor;
    
    private boolean mIsRightToLeft;
    private int mRate;
    
    private String mSchedule;
    private boolean mSubscribed;
    private String mCountryISOCode;
    private boolean mIsFavorite;

    private String mLanguage;
    /**
     * Both factories overwrite this with Newspaper, so no other value is set by the code shown
     * here.
     */
    private NewspaperType mType = NewspaperType.Newspaper;
    
    private String mParentCid;
    private boolean mIsFree;
    private boolean mIsLanguageSupported;

    /**
     * Layout version.
     */
    public int layoutVersion = 0;

    /**
     * Not filled by the cursor or XML factories; getCountries() queries fresh data instead of
     * reading this field.
     */
    public List<Country> Countries;

    public List<Category> categories;

    
    /**
     * Latest Issue Date
     */
    public Date latestIssueDate;
    /**
     * Latest Issue Activation Date
     */
    public Date latestIssueActivationDate;


    /**
     * Flag for detecting whether sound is disabled or not
     */
    public int soundDisabled = 0;
    
    
    public void setOrder(long value) { mOrder = value; }
    public long getOrder() { return mOrder; }
    
    public String getCid() { return mCid;  }
    public void setCid(String value) { mCid = value; }

    public String getTitle() { return mTitle;  }
    public void setTitle(String value) { mTitle = value; }
    
    public String getSupplementName() { return mSupplementName;  }
    public void setSupplementName(String value) { mSupplementName = value; }
    
    public String getParentName() { return mParentName;  }
    public void setParentName(String value) { mParentName = value; }
    
    /**
     * These permission flags have no setters; only the two factories assign them.
     */
    public boolean getReadingAllowed() { return mReadingAllowed;  }
    public boolean getPrintingAllowed() { return mPrintingAllowed;  }
    public boolean getExportAllowed() { return mExportAllowed;  }
    
    public boolean getEnableSmart() { return mEnableSmart; }
    public void setEnableSmart(boolean value) { mEnableSmart = value; }
    
    public int getBackgroundColor() { return mBackgroundColor;  }
    public String getMedia() { return mMedia;  }
    public boolean getIsRightToLeft() { return mIsRightToLeft;  }
    public int getRate() { return mRate;  }
    
    public String getSchedule() { return mSchedule; }
    public boolean getSubscribed() { return mSubscribed; }
    
    public String getParentCid() { return mParentCid; }
    public void setParentCid(String parentCid) { mParentCid = parentCid; }
    public boolean isFavorite() { return mIsFavorite; }
    public void setIsFavorite(boolean isFavorite) { mIsFavorite = isFavorite; }
    public boolean isFree() { return mIsFree; }
    
    public String getCountryISOCode() { return mCountryISOCode; }
    public void setCountryISOCode(String countryISOCode) { mCountryISOCode = countryISOCode; }
    
    public String getLanguage() { return mLanguage; }
    
    public NewspaperType getType() { return mType; }

    public boolean isLanguageSupported() { return mIsLanguageSupported; }
    
    
    /**
     * Fields keep their Java defaults until a factory or setter fills them.
     */
    public Newspaper() {}   
    
    
    public static List<Newspaper> getNewspapers(long serviceId) {
    	return getNewspapers(GApp.sInstance.getNewspaperDbAdapter().getNewspapers(serviceId));
    }
    
    public static Newspaper getNewspaper(long serviceId, String cid) {
    	List<Newspaper> list = getNewspapers(GApp.sInstance.getNewspaperDbAdapter().getNewspaper(serviceId, cid));
    	return list == null || list.size() == 0 ? null : list.get(0);
    }
    
    /**
     * Unlike Country.getCountries(Cursor), a null cursor gives an empty list rather than null, so
     * callers such as getSupplements always receive a non-null list.
     */
    public static List<Newspaper> getNewspapers(Cursor cursor) {
        List<Newspaper> list = new ArrayList<Newspaper>();
        if(cursor != null) {
        	try {        		
        		// Column indices are looked up once, before the loop, and reused for every row.
        		int columnIndexServiceId = cursor.getColumnIndex("service_id");
                int columnIndexCid = cursor.getColumnIndex("cid");
                int columnIndexTitle = cursor.getColumnIndex("title");

                int columnIndexParentName = cursor.getColumnIndex("parent_name");
                
                int columnIndexReadingAllowed = cursor.getColumnIndex("reading_allowed");
                int columnIndexPrintingAllowed = cursor.getColumnIndex("printing_allowed");
                int columnIndexExportAllowed = cursor.getColumnIndex("export_allowed");
                
                int columnIndexEnableSmart = cursor.getColumnIndex("enable_smart");
                
                int columnIndexBackgroundColor = cursor.getColumnIndex("background_color");
                int columnIndexMedia = cursor.getColumnIndex("media");
                
                int columnIndexIsRightToLeft = cursor.getColumnIndex("is_right_to_left");
                int columnIndexRate = cursor.getColumnIndex("rate");
                
                int columnIndexSupplementName = cursor.getColumnIndex("supplement_name");
                
                int columnIndexSchedule = cursor.getColumnIndex("schedule");
                int columnIndexSubscribed = cursor.getColumnIndex("subscribed");
                
                int columnIndexCountryISOCode = cursor.getColumnIndex("country_iso_code");
                int columnIndexIsFavorite = cursor.getColumnIndex("title_is_favorite");
                int columnIndexLanguage = cursor.getColumnIndex("language");
                
                int columnIndexParentCid = cursor.getColumnIndex("parent_cid");
                int columnIndexIsFree = cursor.getColumnIndex("title_is_free");
                
                int columnIndexIsLanguageSupported = cursor.getColumnIndex("is_language_supported");
                
                while (cursor.moveToNext()) {
                    Newspaper np = new Newspaper();
                    
                    np.mServiceId = cursor.getLong(columnIndexServiceId);
                    np.mCid = cursor.getString(columnIndexCid);
                    np.mTitle = cursor.getString(columnIndexTitle);

                    np.mParentName = cursor.getString(columnIndexParentName);
                    
                    // Boolean columns are stored as integers; any nonzero value counts as true, so
                    // 2 is also true.
                    np.mReadingAllowed = cursor.getInt(columnIndexReadingAllowed) != 0;
                    np.mPrintingAllowed = cursor.getInt(columnIndexPrintingAllowed) != 0;
                    np.mExportAllowed = cursor.getInt(columnIndexExportAllowed) != 0;
                    
                    np.mEnableSmart = cursor.getInt(columnIndexEnableSmart) != 0;
                    
                    np.mBackgroundColor = cursor.getInt(columnIndexBackgroundColor);
                    np.mMedia = cursor.getString(columnIndexMedia);
                    np.mIsRightToLeft = cursor.getInt(columnIndexIsRightToLeft) != 0;
                    np.mRate = cursor.getInt(columnIndexRate);

                    np.mSupplementName = cursor.getString(columnIndexSupplementName);
                    
                    np.mSchedule = cursor.getString(columnIndexSchedule);
                    np.mSubscribed = cursor.getInt(columnIndexSubscribed) != 0;
                    
                    np.mCountryISOCode = cursor.getString(columnIndexCountryISOCode);
                    np.mIsFavorite = cursor.getInt(columnIndexIsFavorite) != 0;
                    np.mLanguage = cursor.getString(columnIndexLanguage);
                    
                    np.mParentCid = cursor.getString(columnIndexParentCid);
                    np.mIsFree = cursor.getInt(columnIndexIsFree) != 0;
                    
                    np.mIsLanguageSupported = cursor.getInt(columnIndexIsLanguageSupported) != 0;
                    
                    // The type is not read from a column, so every newspaper loaded from the
                    // database is a plain Newspaper.
                    np.mType = NewspaperType.Newspaper;
                    list.add(np);
                }
        	}
        	finally {
        		cursor.close();
        		DataStorageHelper.closeDatabase();
        	}
        }
        return list;
    }
    
    
    /**
     * XML attribute names are hyphenated while the database columns use underscores, so renaming a
     * field means changing both maps.
     */
    public static Newspaper create(long serviceId, Attributes xmlAttributes) {
    	Newspaper obj = new Newspaper();    	
        
        obj.mServiceId = serviceId;
        obj.mCid = xmlAttributes.getValue("cid");
        obj.mTitle = xmlAttributes.getValue("title");

        obj.mParentName = xmlAttributes.getValue("parent-name");
        
        obj.mReadingAllowed = getBoolAttrValue(xmlAttributes.getValue("reading-allowed"));
        obj.mPrintingAllowed = getBoolAttrValue(xmlAttributes.getValue("printing-allowed"));
        obj.mExportAllowed = getBoolAttrValue(xmlAttributes.getValue("export-allowed"));
        
        obj.mEnableSmart = getBoolAttrValue(xmlAttributes.getValue("enable-smart"));
        
        // The background color is read through getIntAttrValue with 16 and Color.WHITE, while rate
        // below uses 10 and 0.
        obj.mBackgroundColor = getIntAttrValue(xmlAttributes.getValue("image-background-color"), 16, Color.WHITE);
        obj.mMedia = xmlAttributes.getValue("media");
        obj.mIsRightToLeft = getBoolAttrValue(xmlAttributes.getValue("is-right-to-left"));
        obj.mRate = getIntAttrValue(xmlAttributes.getValue("rate"), 10, 0);
        
        obj.mSupplementName = xmlAttributes.getValue("supplement-name");
        
        obj.mSchedule = xmlAttributes.getValue("schedule");
        obj.mSubscribed = getBoolAttrValue(xmlAttributes.getValue("subscribed"));
        
        // This attribute is camelCase, unlike the hyphenated names around it.
        obj.mCountryISOCode = xmlAttributes.getValue("countryISOCode");
        obj.mLanguage = xmlAttributes.getValue("language");
        
        obj.mIsFavorite = getBoolAttrValue(xmlAttributes.getValue("is-favorite"));
        obj.mIsFree = getBoolAttrValue(xmlAttributes.getValue("is-free"));
        obj.mParentCid = xmlAttributes.getValue("parent-cid");
        
        obj.mIsLanguageSupported = getBoolAttrValue(xmlAttributes.getValue("is-language-supported"));
        obj.mType = NewspaperType.Newspaper;
    	
    	return obj;
    }
    
    
    /**
     * Asks the adapter for a count directly, without building any Newspaper objects.
     */
    public static int getNewspapersCount(long serviceId) {
    	return GApp.sInstance.getNewspaperDbAdapter().getNewspapersCount(serviceId);
    }
    
    
    /**
     * -1 marks the count as not yet loaded; the first call queries the adapter by this title's
     * service id and cid and stores the result.
     */
    private int mSupplementsCount = -1;
    public int getSupplementsCount() {
    	if(mSupplementsCount == -1)
    		mSupplementsCount = GApp.sInstance.getNewspaperDbAdapter().countSupplements(mServiceId, mCid);
    	return mSupplementsCount;
    }
    
    
    private List<Newspaper> mSupplements;
    /**
     * getNewspapers(Cursor) never returns null, so after the first call the list is cached even
     * when it is empty, and later calls never query again.
     */
    public List<Newspaper> getSupplements() {
    	if(mSupplements == null)
    		mSupplements = getNewspapers(GApp.sInstance.getNewspaperDbAdapter().getSupplements(mServiceId, mCid));
    	return mSupplements;
    }
    
    
    /**
     * Each supplement contributes its cid, then this newspaper's latestIssueDate as yyyyMMdd, then
     * a "|"; for supplements "ab" and "cd" the result is "ab" plus eight digits, a pipe, "cd" plus
     * the same eight digits and a trailing pipe. With no supplements the result is an empty
     * string.
     */
    public String getSupplementsAsString() {
    	String str;
    	
    	List<Newspaper> list = getSupplements();
    	if(list == null || list.size() == 0)
    		str = "";
    	else {
    		// Locale.US keeps the digits ASCII whatever the device locale is.
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
    		StringBuilder cids = new StringBuilder();
    		for (Newspaper supplement : list) {
    			cids.append(supplement.getCid()).append(sdf.format(latestIssueDate)).append("|");
			}
    		str = cids.toString();
    	}
    	return str;
    }
    
    
    /**
     * Runs a new database query on each call, returning null when no country matches.
     */
    public Country getCountry() { return Country.getCountry(mServiceId, mCountryISOCode); }
    /**
     * Repeats the lookup of getCountry and returns null instead of throwing when the country is
     * missing.
     */
    public String getCountryName() {
    	Country country = Country.getCountry(mServiceId, mCountryISOCode);
    	return country == null ? null : country.getName();
    }

    
    
    /**
     * Can return null, because Country.getCountries returns null when the adapter gives no cursor.
     */
    public List<Country> getCountries() { return Country.getCountries(GApp.sInstance.getNewspapersToCountriesDbAdapter().getCountries(mServiceId, mCid)); }
    
    
    /**
     * Categories come through a static adapter method rather than the GApp instance used
     * elsewhere.
     */
    public List<Category> getCategories() { return Category.getCategories(NewspapersToCategoriesDbAdapter.getCategories(mServiceId, mCid)); }
    
    
    /**
     * Like the other static lookups, each call opens and then closes the database through
     * getNewspapers(Cursor).
     */
    public static List<Newspaper> getFavoriteNewspapers(long serviceId) { return getNewspapers(GApp.sInstance.getNewspaperDbAdapter().getFavoriteNewspapers(serviceId)); }
    
    
    public static List<Newspaper> getFilteredByTitle(long serviceId, String filterByTitle) {
    	return getNewspapers(GApp.sInstance.getNewspaperDbAdapter().getFilteredByTitle(serviceId, filterByTitle));
    }
}
