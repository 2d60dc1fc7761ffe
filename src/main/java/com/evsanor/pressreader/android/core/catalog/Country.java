/*
 * Maps catalog country rows and XML elements to Country objects, and fetches each country's flag
 * image. Rows from a cursor go through getCountries(Cursor), which closes the cursor and the
 * shared database when it is done, so the wrappers above it hand it a fresh cursor each time. The
 * newspaper count is loaded lazily behind a -1 sentinel. getFlag keeps one downloaded PNG per
 * country and image version in the cache directory and decodes it from there.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.ImagesUrl;
import com.evsanor.pressreader.android.core.catalog.trx.CountryDbAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class Country {

	private long mServiceId;
	private String mISOCode;
	private String mName;
	/**
	 * -1 means "not loaded yet"; the value is filled either from a news_count column or on the
	 * first getNewspapersCount call.
	 */
	private int mNewspaperCount = -1;
	
	
    public static List<Country> getCountries(long serviceId) {
    	return getCountries(CountryDbAdapter.getCountries(serviceId));
    }
    
    /**
     * Returns the first matching row, or null when the adapter gives no cursor or no rows.
     */
    public static Country getCountry(long serviceId, String countryISOCode) {
    	List<Country> list = getCountries(CountryDbAdapter.getCountry(serviceId, countryISOCode));
    	return list == null || list.size() == 0 ? null : list.get(0);
    }
    
    
    /**
     * Returns null for a null cursor and an empty list for a cursor with no rows; the cursor and
     * database are closed in finally even when reading throws, so the caller must not touch the
     * cursor afterwards.
     */
    public static List<Country> getCountries(Cursor cursor) {
        List<Country> list;
    	
    	if(cursor == null)
        	list = null;
    	else {
    		list = new ArrayList<Country>();
        	try {        		
        		int columnIndexServiceId = cursor.getColumnIndex("service_id");
                int columnIndexISOCode = cursor.getColumnIndex("iso_code");
                int columnIndexName = cursor.getColumnIndex("name");
                int columnIndexNewsCount = cursor.getColumnIndex("news_count");
                
                while (cursor.moveToNext()) {
                	Country country = new Country();
                    
                	country.mServiceId = cursor.getLong(columnIndexServiceId);
                    country.mISOCode = cursor.getString(columnIndexISOCode);
                    country.mName = cursor.getString(columnIndexName);
                    // When news_count is not read, mNewspaperCount stays -1 and is queried later
                    // on demand.
                    if(columnIndexNewsCount > 0)
                    	country.mNewspaperCount = cursor.getInt(columnIndexNewsCount);
                    list.add(country);
                }
        	}
        	finally {
        		cursor.close();
        		DataStorageHelper.closeDatabase();
        	}
        }
        return list;
    }
    
    
    public static Country create(long serviceId, Attributes xmlAttributes) {
    	Country obj = new Country();

    	obj.mServiceId = serviceId;
        obj.mISOCode = xmlAttributes.getValue("ISOCode");
        // The regex strips at most one whitespace character from each end; for example "  France "
        // becomes " France".
        obj.mName = xmlAttributes.getValue("name").replaceAll("(^\\s)|(\\s$)", "");
        return obj;
    }
    
    
    public long getServiceId() { return mServiceId; }
    public String getISOCode() { return mISOCode; }
    public String getName() { return mName; }
    public int getNewspapersCount() {
    	if(mNewspaperCount == -1)
    		mNewspaperCount = GApp.sInstance.getNewspapersToCountriesDbAdapter().getNewspapersCount(mServiceId, mISOCode);
    	return mNewspaperCount;
    }
    /**
     * Queries the newspapers-to-countries adapter on every call; nothing is cached.
     */
    public List<Newspaper> getNewspapers() { return Newspaper.getNewspapers(GApp.sInstance.getNewspapersToCountriesDbAdapter().getNewspapers(mServiceId, mISOCode)); }
    
    
    public static Bitmap getFlag(Context context, Country country) {
        String countryIsoCode = country.getISOCode();
        
        ImagesUrl imgurl = ImagesUrl.get();
        // Flag files are keyed by ISO code and image version, so a new version makes a new cache
        // file rather than reusing the old one; without ImagesUrl a fixed version string is used.
        String flagName = "flag_"+countryIsoCode+"_"+(imgurl == null ? "480" : imgurl.getVersion());
        File file = new File(DataStorageHelper.getCacheDir(), flagName);
        Bitmap src = null;
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel and drops alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        if (file.exists()) {
            src = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } else {
        	InputStream is = null;
        	OutputStream fos = null;
        	// Any Exception or OutOfMemoryError from the download is swallowed, and a partly written
        	// file is deleted; the result is decided below by whether the file exists.
        	try {
        		URL urlToImage = new URL((imgurl == null ? "http://cache-styles.example/res/v480/images/" : imgurl.getUrl()) + "flags/countries/32/" + countryIsoCode + ".png");
				is = (InputStream) urlToImage.getContent();

				fos = new FileOutputStream(file);
				final int BUFF_SIZE = 1024 * 8;
				byte[] buff = new byte[BUFF_SIZE];
				int bytesRead;

				// read returns -1 at end of stream, which ends the copy.
				while ((bytesRead = is.read(buff)) > 0) {
					fos.write(buff, 0, bytesRead);
				}
            } catch (OutOfMemoryError e) {
            	file.delete();
            } catch (Exception e) {
            	file.delete();
            } finally {
            	if(fos != null) {
            		try {fos.close();}
					catch (IOException e) {e.printStackTrace();}
            	}
            	if(is != null) {
            		try {is.close();}
					catch (IOException e) {e.printStackTrace();}
            	}
			}
            // A null result means the download failed; decodeFile can also return null for a file
            // it cannot decode.
            if(!file.exists())
            	src = null;
            else
            	src = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        }
        return src;
    }
}
