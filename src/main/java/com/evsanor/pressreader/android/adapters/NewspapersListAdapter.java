/*
 * Lays out newspapers either as one list or as two sections, each with an optional header row. The
 * constructors load the privileged-sort settings from resources, then sort. getCount and getItem
 * map list positions across headers and sections, with headers showing up as null items. getView
 * builds header rows or item rows with date, supplements, listen button, thumbnail, badges and a
 * category-dependent text. sort reorders both lists in place and notifies the view.
 */
package com.evsanor.pressreader.android.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanor.pressreader.android.LocalStore;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.GlobalConfiguration;
import com.evsanor.pressreader.android.core.ImageLoaderManager;
import com.evsanor.pressreader.android.core.catalog.Newspaper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NewspapersListAdapter extends BaseAdapter {

	protected final Context mContext;
	protected final ImageLoaderManager mImgLoader;
	/**
	 * The main list; it is the caller's own list, so sorting reorders it in place.
	 */
	private List<Newspaper> mNewspapers;
	/**
	 * The second section; it is set only by the five-argument constructor and read only while
	 * mSingleMode is false.
	 */
	private List<Newspaper> mNewspapersAdditional;

	/**
	 * Header texts; a header row exists for each non-empty title, and only in two-section mode.
	 */
	public String mTitle, mAdditionalTitle;
	/**
	 * Newspaper cids that sort first in title order, and a title prefix used when no cids are set.
	 */
	private String[] mPrivilegedSortCids;
	private String mPrivilegedSortString;

	private final Animation mSpin;

    /**
     * True means only the main list, with no headers.
     */
    public boolean mSingleMode;
	
	private LocalStore.LocalStoreCategoryMode mCurrentCategory;
	
	public NewspapersListAdapter(Context context, ImageLoaderManager imgLoader, eSort sort, List<Newspaper> newspapers) {
        mPrivilegedSortCids = new String[0];
        mPrivilegedSortString = "";
        mSingleMode = true;
        mCurrentCategory = LocalStore.LocalStoreCategoryMode.CountryList;
		mContext = context;
		mImgLoader = imgLoader;
		mSingleMode = true;
		mNewspapers = newspapers;
		// A null list becomes an empty one, so the count is 0 instead of an exception.
		if (null == mNewspapers){
			mNewspapers = new ArrayList<Newspaper>();
		}
	    mSpin = AnimationUtils.loadAnimation(mContext, R.anim.rotation_loading);
        // Must run before sort, because the title comparator reads these settings.
        setPrivilegedSorting();
	    sort(sort);
	}
	

	
	public NewspapersListAdapter(Context context, ImageLoaderManager imgLoader, eSort sort, List<Newspaper> newspapers, List<Newspaper> newspapersOther) {
		// The sort inside this() runs before the second list is set, while mSingleMode is still
		// true, so the second list stays unsorted until sort is called again. newspapersOther must
		// not be null.
		this(context, imgLoader, sort, newspapers);
		mNewspapersAdditional = newspapersOther;
		// Two-section mode is on only when the second list has entries.
		mSingleMode = mNewspapersAdditional.size() == 0;
	}
	
	public int getCount() {
		if (mSingleMode) {
			return mNewspapers.size();
		} else{
			return mNewspapers.size() + mNewspapersAdditional.size() + (TextUtils.isEmpty(mTitle) ? 0 : 1) + (TextUtils.isEmpty(mAdditionalTitle) ? 0 : 1);
		}
	}

	/**
	 * Example with both titles set, 3 main and 2 extra entries: the count is 7; position 0 is a
	 * header, 1 to 3 are main 0 to 2, 4 is a header, and 5 to 6 are extra 0 to 1.
	 */
	public Object getItem(int position) {
		
		if (mSingleMode) {
			return mNewspapers.get(position);
		} else {
			if ((position == 0) && (!TextUtils.isEmpty(mTitle))) {
				return null;
			}
			
			if ((position == (mNewspapers.size() + (TextUtils.isEmpty(mTitle) ? 0 : 1))) && (!TextUtils.isEmpty(mAdditionalTitle))) {
				return null;
			}
			
			if (position < mNewspapers.size() + (TextUtils.isEmpty(mTitle) ? 0 : 1)) {
				return mNewspapers.get(position - (TextUtils.isEmpty(mTitle) ? 0 : 1));				
			} else {
				return mNewspapersAdditional.get(position - mNewspapers.size() - (TextUtils.isEmpty(mTitle) ? 0 : 1) - (TextUtils.isEmpty(mAdditionalTitle) ? 0 : 1));
			}
		}
	}

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Header rows are null items, so they report as disabled and cannot be clicked.
     */
    @Override
    public boolean isEnabled(int position) {
        return getItem(position) != null;
    }

    public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		final Newspaper item = (Newspaper) getItem(position);
		if (null == item) {
			// A header row is counted for each title that is set, so one is built when either is.
			if (TextUtils.isEmpty(mTitle) && TextUtils.isEmpty(mAdditionalTitle)) {
				return null;
			}
			// Header rows are always inflated fresh and never reuse convertView.
			view = LayoutInflater.from(mContext).inflate(R.layout.newspaper_list_header, parent, false);
			// Content description tags the row kind, so the item branch recycles only rows tagged
			// as items.
			view.setContentDescription("header");
			TextView textView = (TextView) view.findViewById(R.id.item_header);
			
			// Position 0 with a main title gets that title; any other header position is the
			// second section's header.
			if (position == 0 && !TextUtils.isEmpty(mTitle)) {
				textView.setText(mTitle);
			} else {
				textView.setText(mAdditionalTitle);
			}
			
		} else {

			if (convertView != null && convertView.getContentDescription().equals("item")) {
				view = convertView;
			} else {
				view = LayoutInflater.from(mContext).inflate(getListItemLayout(), parent, false);
				view.setContentDescription("item");
			}
	
			View supplements_icon = view.findViewById(R.id.item_contains_suplements);
			View radio = view.findViewById(R.id.localstore_radio_listen);

            // The listen button is hidden by default and shown, carrying the item as its tag, only
            // when every condition below holds.
            radio.setVisibility(View.GONE);

            // With supplements, the date field shows the title count instead: 2 supplements give
            // 3.
            if (item.getSupplementsCount() > 0) {
                if(supplements_icon != null) {
                    supplements_icon.setVisibility(View.VISIBLE);
                }

                ((TextView) view.findViewById(R.id.localstore_date)).setText(String.format(mContext.getString(R.string.titles_count), 1 + item.getSupplements().size()));
            } else {
                if (item.latestIssueDate != null) {
                    // The date pattern comes from a string resource and uses the default locale.
                    SimpleDateFormat formatter = new SimpleDateFormat(mContext.getString(R.string.date_format_1), Locale.getDefault());
                    ((TextView) view.findViewById(R.id.localstore_date)).setText(formatter.format(item.latestIssueDate));
                } else {
                    ((TextView) view.findViewById(R.id.localstore_date)).setText("");
                }

                if(supplements_icon != null) {
                    supplements_icon.setVisibility(View.GONE);
                }

			     if (item.getEnableSmart() && 
			    		 item.getSupplementsCount() == 0 &&
                         item.latestIssueDate != null &&
                         item.isLanguageSupported() &&
                         item.soundDisabled == 0 &&
                         item.layoutVersion > 0) {
					radio.setVisibility(View.VISIBLE);
					radio.setTag(item);
				}
            }

            applyAdditionalMarks(item, view);

			// The spinner starts on every bind; the thumbnail is requested only for newspapers
			// that have an issue date.
			ImageView spinner = (ImageView) view.findViewById(R.id.localstore_thumbnail_spinner);
			spinner.setVisibility(View.VISIBLE);
	    	spinner.startAnimation(mSpin);
			
			if (item.latestIssueDate != null){
				mImgLoader.loadThumbnail((ImageView) view.findViewById(R.id.localstore_thumbnail), item);
			}					
			
			((TextView) view.findViewById(R.id.localstore_title)).setText(item.getTitle());
			
			// The smart badge shows for smart-enabled newspapers without supplements.
			if (item.getEnableSmart() && item.getSupplementsCount() == 0) {
				view.findViewById(R.id.localstore_smart).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.localstore_smart).setVisibility(View.GONE);
			}

			// In country-list mode the extra text is the language; in any other mode it is the
			// country name.
			switch (getCurrentCategory()) {
				case CountryList:
					((TextView) view.findViewById(R.id.localstore_other)).setText(item.getLanguage());
				break;
				default:
					((TextView) view.findViewById(R.id.localstore_other)).setText(item.getCountryName());
			}
		}
		
		return view;
	}

    /**
     * Package-visible hook for per-item marks; here it toggles only the free label.
     */
    void applyAdditionalMarks(Newspaper item, View view) {
        View freeLabel = view.findViewById(R.id.localstore_thumbnail_free_label);
        if (item.isFree()) {
            freeLabel.setVisibility(View.VISIBLE);
        } else {
            freeLabel.setVisibility(View.GONE);
        }
    }

	public void setTitle(String title){
		mTitle = title;
	}
	
	public void setAdditionalTitle(String title) {
		mAdditionalTitle = title;
	}
    
    public enum eSort { Title, Rate, Date }

    protected List<Newspaper> getNewspapers() {
    	return mNewspapers;
    }

    /**
     * Parses a comma-separated cid list, trimming each entry: " a , b " gives ["a","b"]. A missing
     * resource leaves the defaults, and a blank list keeps the empty array.
     */
    private void setPrivilegedSorting() {
        try {
            String cids = mContext.getString(R.string.priv_sort_cids).trim();
            if (cids.length() > 0) {
                mPrivilegedSortCids = cids.split(",");
                for (int i = 0; i < mPrivilegedSortCids.length; i++) {
                    mPrivilegedSortCids[i] = mPrivilegedSortCids[i].trim();
                }
            }
        } catch (Resources.NotFoundException ignore) {
        }
        try {
            mPrivilegedSortString = mContext.getString(R.string.priv_sort_string);
        } catch (Resources.NotFoundException ignore) {
        }
    }

	/**
	 * Builds a comparator for the chosen order, sorts the main list and, in two-section mode, the
	 * second list, then refreshes the views.
	 */
	public void sort(eSort sort) {
		Comparator<Newspaper> comparator = null;
		switch (sort) {
			case Title:
				comparator = new Comparator<Newspaper>() {
					public int compare(Newspaper object1, Newspaper object2) {

                        // A sentinel meaning no privilege rule decided the order yet.
                        int res = -9999;

                        // A cid list takes precedence over the prefix. With [x,y], x comes before
                        // y, both come before unlisted entries, and unlisted entries fall back to
                        // title order.
                        if (mPrivilegedSortCids.length > 0) {

                            List<String> cidsList = Arrays.asList(mPrivilegedSortCids);
                            String cid1 = object1.getCid();
                            String cid2 = object2.getCid();
                            boolean obj1HasPrivilege = cidsList.contains(cid1);
                            boolean obj2HasPrivilege = cidsList.contains(cid2);
                            if (obj1HasPrivilege && !obj2HasPrivilege) {
                                res = -1;
                            } else if (!obj1HasPrivilege && obj2HasPrivilege) {
                                res = 1;
                            } else if (obj1HasPrivilege && obj2HasPrivilege) {
                                Integer index1 = cidsList.indexOf(cid1);
                                Integer index2 = cidsList.indexOf(cid2);
                                res = index1.compareTo(index2);
                            }
                        } else if (mPrivilegedSortString.length() > 0) {
                            String title1 = object1.getTitle();
                            String title2 = object2.getTitle();
                            boolean obj1HasPrivilege = title1.startsWith(mPrivilegedSortString);
                            boolean obj2HasPrivilege = title2.startsWith(mPrivilegedSortString);
                            if (obj1HasPrivilege && !obj2HasPrivilege) {
                                res = -1;
                            } else if (!obj1HasPrivilege && obj2HasPrivilege) {
                                res = 1;
                            }
                        }
                        if (res == -9999) {
                            // No privilege decided the order; fall back to title order
                            res = object1.getTitle().compareToIgnoreCase(object2.getTitle());
                        }
                        return res;
                    }
				};
				break;
			case Rate:
				comparator = new Comparator<Newspaper>() {
					public int compare(Newspaper object1, Newspaper object2) {
						Integer rate1 = object1.getRate();
						Integer rate2 = object2.getRate();
						
						// Arguments are swapped so the order is descending: highest rate first.
						return rate2.compareTo(rate1);
					}
				};
				break;
			case Date:
				comparator = new Comparator<Newspaper>() {
					public int compare(Newspaper object1, Newspaper object2) {
						Date date1 = object1.latestIssueActivationDate;
						// A missing activation date counts as the epoch, so those newspapers sort
						// last in this newest-first order.
						if (date1 == null) {
							date1 = new Date(0);
						}
						Date date2 = object2.latestIssueActivationDate;
						if (date2 == null) {
							date2 = new Date(0);
						}

						return date2.compareTo(date1);
					}
				};
				break;
		}
		Collections.sort(mNewspapers, comparator);

		if (!mSingleMode){
			Collections.sort(mNewspapersAdditional, comparator);
		}
		
		notifyDataSetChanged();
		
	}

	/**
	 * Affects only the extra text in getView; no notify is sent, so shown rows change on their
	 * next bind.
	 */
	public void setCurrentCategory(LocalStore.LocalStoreCategoryMode category){	
		mCurrentCategory = category;
	}

	public LocalStore.LocalStoreCategoryMode getCurrentCategory(){
		return mCurrentCategory;
	}

    /**
     *
     * @return layout resource id
     */
    public int getListItemLayout() {
        // The same flag as LanguagesListAdapter's, so both adapters pick grid or list together.
        return GlobalConfiguration.GRID_VIEW_SUPPORT ? R.layout.newspaper_grid_item : R.layout.newspaper_list_item;
    }
}
