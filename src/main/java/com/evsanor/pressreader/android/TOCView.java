/*
 * Shows an issue's table of contents in two switchable lists, rows of page-spread thumbnails and
 * one entry per run of same-section pages, and returns the chosen page number to the caller as a
 * result extra. onCreate resolves the current library item, falling back to the issue id saved in
 * the instance state, and finishes with an error result when the item, its files or its page
 * layout are missing. onResume repeats those checks and starts a fresh thumbnail loader, which
 * onPause shuts down. calculateWidths sets the spreads per row and the thumbnail width that
 * PagesViewAdapter reads, so it runs before that adapter is attached and again on resume and
 * configuration changes.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.LinearGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evsanor.pressreader.android.core.ImageLoaderManager;
import com.evsanor.pressreader.android.core.MyLibraryItem;
import com.evsanor.pressreader.android.core.layout.Page;

import java.util.ArrayList;
import java.util.List;

public class TOCView extends Activity {
	
	/**
	 * Bundle key under which the issue id is saved, so a recreated activity can find its item when
	 * no item is current.
	 */
	private static final String STATE_CURRENT_ISSUE_KEY = "current_issue_id";
	
	private MyLibraryItem mItem;
	private ViewSwitcher mSwitcher;
	private ImageLoaderManager mImageLoaderManager;
	
	private View mPagesModeBtn;
	private View mContentsModeBtn;
	
	/**
	 * Spreads (a left and right page pair) per row of the pages list, from 1 to 4, set by
	 * calculateWidths.
	 */
	private int mItemsPerRow;
	/**
	 * Width passed to every thumbnail load task; one value is shared by all pages.
	 */
	private int mThumbnailWidth;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
	    mItem = MyLibraryItem.getCurrent();
	    
	    // With no current item, the item is restored from the saved issue id; if that also fails,
	    // the caller is told no item was selected and no views are built.
	    if (mItem == null) {
	    	String issue = savedInstanceState != null ? savedInstanceState.getString(STATE_CURRENT_ISSUE_KEY) : null;
            if (issue != null) {
            	mItem = MyLibraryItem.findItem(issue);
            }
            if (mItem == null) {
            	setResult(NewspaperView.RESULT_NO_MY_LIBRARY_ITEM_SELECTED);
            	finish();
            	return;
            }
    		// Makes the restored item current again for later getCurrent calls.
    		mItem.setAsCurrent();
        }
	    // Each failed check sets its own result code; finish() does not end this method, so the
	    // else branches are what keep views from being built for a failed item.
	    if (!mItem.checkFilesConsistency()) {
	    	setResult(NewspaperView.RESULT_FILES_CONSISTENCY_CHECK_FAILED);
			finish();
	    }
	    else if (mItem.getLayout() == null || mItem.getLayout().getPages() == null)
		{
			setResult(NewspaperView.RESULT_NO_PAGES_INFORMATION_FOUND);
			finish();
		}
		else
		{
			setContentView(R.layout.toc_view);
			
			mPagesModeBtn = findViewById(R.id.tocview_tbbtn_pages);
			mContentsModeBtn = findViewById(R.id.tocview_tbbtn_contents);
			// Pages mode is active at start; these selected flags are what the mode click handlers
			// test before switching.
			mPagesModeBtn.setSelected(true);
			mContentsModeBtn.setSelected(false);
			mPagesModeBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onPagesModeBtnClicked(v); } });
			mContentsModeBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { onContentsModeBtnClicked(v); } });
			
			setToolbarBackgrounds();
			
			mSwitcher = (ViewSwitcher)findViewById(R.id.tocview_switcher);
			
			
			// The pages adapter counts its rows by mItemsPerRow, so the widths are known before
			// the list takes that count.
			calculateWidths();
			ListView pagesView = (ListView)findViewById(R.id.tocview_pages);
			pagesView.setAdapter(new PagesViewAdapter());
			
			ListView contentsView = (ListView)findViewById(R.id.tocview_contents);
			contentsView.setAdapter(new ContentsViewAdapter());
			contentsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// A section entry returns the number of the first page of that section run,
					// under the same extra key that the page thumbnails use.
					setResult(RESULT_OK, new Intent().putExtra("com.evsanor.pressreader.android.PageNumber", ((Page)parent.getItemAtPosition(position)).getNumber()));
					finish();
				}
			});
		}
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Re-runs the onCreate checks on every resume; mItem is null here only when onCreate
		// stopped early.
		if (mItem == null) {
			setResult(NewspaperView.RESULT_NO_MY_LIBRARY_ITEM_SELECTED);
        	finish();
		}
		else if (!mItem.checkFilesConsistency()) {
	    	setResult(NewspaperView.RESULT_FILES_CONSISTENCY_CHECK_FAILED);
			finish();
	    }
	    else if (mItem.getLayout() == null || mItem.getLayout().getPages() == null) {
			setResult(NewspaperView.RESULT_NO_PAGES_INFORMATION_FOUND);
			finish();
		}
		else {
			// A new loader for each resume; while it is null, setThumbnailBitmap queues no loads.
			mImageLoaderManager = new ImageLoaderManager();
			
			// Mode buttons appear only for items with a smart layout; otherwise the user cannot
			// change modes.
			if (this.mItem.hasSmartLayout()) {
				mPagesModeBtn.setVisibility(View.VISIBLE);
				mContentsModeBtn.setVisibility(View.VISIBLE);
			}
			else {
				mPagesModeBtn.setVisibility(View.GONE);
				mContentsModeBtn.setVisibility(View.GONE);
			}
			
			calculateWidths();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if (mImageLoaderManager != null) {
			// Stops pending thumbnail loads when the activity leaves the foreground; nulling the
			// field makes later thumbnail requests do nothing until onResume.
			mImageLoaderManager.shutdownNow();
			mImageLoaderManager = null;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		calculateWidths();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Read back in onCreate when MyLibraryItem.getCurrent() returns null.
    	outState.putString(STATE_CURRENT_ISSUE_KEY, mItem.getIssueId());
    }
	
	// Picks how many page spreads fit in a row and the thumbnail width to request.
	private void calculateWidths() {
		Display display = getWindowManager().getDefaultDisplay();
    	int screenWidth = display.getWidth();
    	
		int[] thumbWidths = new int[2];
    	
    	// Each pass tries r spreads per row, dividing the screen width by r and by 2 pages per
    	// spread; while a page is wider than 240, one more spread is allowed. Width 1280 gives 640
    	// and 320, so rows grow to 3, then 213 stops it: 3 per row, width 213. Width 800 gives 2
    	// per row and width 200. Past r = 3 the loop ends with 4 per row.
    	mItemsPerRow = 1;
    	for (int r = 1; r <= 3; ++r) {
    		thumbWidths[0] = screenWidth / r / 2;
    		if (thumbWidths[0] <= 240) {
    			break;
    		}
    		mItemsPerRow = r + 1;
    	}
    	// An exact 240, which a 480-wide screen gives at one spread per row, is lowered to 160.
    	if (thumbWidths[0] == 240) {
    		thumbWidths[0] = 160;
    	}
    	// Repeats the same division into the second slot; the larger of the two slots becomes
    	// mThumbnailWidth.
    	for (int r = 1; r <= 3; ++r) {
    		thumbWidths[1] = screenWidth / r / 2;
    		if (thumbWidths[1] <= 240) {
    			break;
    		}
    	}
    	if (thumbWidths[1] == 240) {
    		thumbWidths[1] = 160;
    	}
    	
    	mThumbnailWidth = Math.max(thumbWidths[0], thumbWidths[1]);
	}
	
	private void setToolbarBackgrounds() {
		Drawable[] layers = new Drawable[3];
		
		// Radii pairs run top-left, top-right, bottom-right, bottom-left, so only the top corners
		// are rounded by 4.
		float[] outerRadii = new float[] { 4, 4, 4, 4, 0, 0, 0, 0 };
		
		ShapeDrawable d = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
		// The factory rebuilds the gradient on each resize so it spans the toolbar's real height,
		// lighter gray at the top to darker at the bottom.
		d.setShaderFactory(new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				return new LinearGradient(0, 0, 0, height,
		                0xffd4d4d4, 0xffababab, Shader.TileMode.CLAMP);
			}
		});
		layers[0] = d;
		
		// An inner rectangle inset by 1 at the top and by 0.1 elsewhere leaves a ring whose
		// visible part is a light 1-pixel line along the top edge.
		d = new ShapeDrawable(new RoundRectShape(outerRadii, new RectF(0.1f, 1, 0.1f, 0.1f), outerRadii));
		d.getPaint().setColor(0xfff2f2f2);
		layers[1] = d;
		
		// The same ring inset at the bottom instead draws a dark 1-pixel line along the lower
		// edge.
		d = new ShapeDrawable(new RoundRectShape(outerRadii, new RectF(0.1f, 0.1f, 0.1f, 1), outerRadii));
		d.getPaint().setColor(0xff939393);
		layers[2] = d;
		
		LayerDrawable layerDrawable = new LayerDrawable(layers);
		findViewById(R.id.tocview_toolbar).setBackgroundDrawable(layerDrawable);
	}
	
	private Drawable getBackgroundDrawable(float[] outerRadiiValues) {
		// Takes up to four radii in top-left, top-right, bottom-right, bottom-left order and
		// doubles each into the x and y pair RoundRectShape expects; {4, 4, 0, 4} leaves only the
		// bottom-right corner square.
		float[] outerRadii = new float[8];
		for (int o = 0, i = 0; o < outerRadiiValues.length; i += 2, ++o) {
			outerRadii[i] = outerRadiiValues[o];
			outerRadii[i + 1] = outerRadiiValues[o];
		}
		
		ShapeDrawable d = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
		d.getPaint().setColor(0xffffffff);

		return d;
	}
	
	public void onPagesModeBtnClicked(View v) { 
		// Only a real mode change advances the switcher, so tapping the active button again does
		// nothing.
		if (!mPagesModeBtn.isSelected()) {
			mPagesModeBtn.setSelected(true);
			mContentsModeBtn.setSelected(false);
			mSwitcher.showNext();
		}
	}
	public void onContentsModeBtnClicked(View v) {
		if (!mContentsModeBtn.isSelected()) {
			mPagesModeBtn.setSelected(false);
			mContentsModeBtn.setSelected(true);
			mSwitcher.showNext();
		}
	}
	public void onBackBtnClicked(View v) { setResult(RESULT_CANCELED); finish(); }
	
	
	private class ContentsViewAdapter extends BaseAdapter {
		
		/**
		 * First page of each run of consecutive pages that share a section name.
		 */
		private List<Page> mSections;
		
		public ContentsViewAdapter() {
			mSections = new ArrayList<Page>();
			
			String currentSection = "";
			for (Page each : mItem.getLayout().getPages()) {
				// A page is kept whenever its section differs from the last kept one, so a section
				// that comes back after another gets a second entry.
				if (!currentSection.equals(each.getSection())) {
					currentSection = each.getSection();
					mSections.add(each);
				}
			}
		}
		
		@Override
		public int getCount() {
			return mSections.size();
		}

		@Override
		public Object getItem(int position) {
			return mSections.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			
			// Recycled rows are reused; both text fields are overwritten each time, so no stale
			// text remains.
			if (convertView == null) {
		        view = LayoutInflater.from(TOCView.this).inflate(R.layout.contents_view_item, parent, false);
			}
			else {
				view = convertView;
			}
			
			Page page = mSections.get(position);
			
			TextView tvName = (TextView)view.findViewById(R.id.contents_page_name);
			tvName.setText(page.getName());
			
			TextView tvSection = (TextView)view.findViewById(R.id.contents_section_name);
			tvSection.setText(page.getSection());
			
			return view;
		} 
		
	}
	
	private class PagesViewAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			// Spreads are pagesCount / 2 + 1, since page 0 stands alone and the rest pair up,
			// rounded up to whole rows: 10 pages at 2 per row give 6 spreads and 3 rows. The
			// integer division runs before the float cast.
			return (int)Math.ceil((float)(mItem.getPagesCount() / 2 + 1) / mItemsPerRow);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout view;
			
			if (convertView == null) {
				view = (LinearLayout)LayoutInflater.from(TOCView.this).inflate(R.layout.pages_view_row, parent, false);
				// Padding is set only on fresh inflation; recycled rows keep it.
				view.setPadding(0, 4, 0, 4);
			}
			else {
				view = (LinearLayout)convertView;
				// Recycled rows are emptied and refilled with newly inflated items, so nothing
				// from the earlier position survives.
				view.removeAllViews();
			}
			
			Display display = getWindowManager().getDefaultDisplay();
	    	int screenWidth = display.getWidth();
	    	
			int itemWidth = screenWidth / mItemsPerRow;
			
			// Left-page index of the row's first spread; row 0 starts at -1, so page 0 shows alone
			// in the right slot. At 2 per row, row 1 starts at 3 and holds spreads (3, 4) and (5,
			// 6).
			int it = mItemsPerRow * position * 2 - 1;
			
			view.setTag(Integer.valueOf(it));
			
			for (int i = 0; i < mItemsPerRow; ++i) {
				Page leftPage = null;
				// Indices below 0 or past the last page leave that side null.
				if (it >= 0 && it < mItem.getPagesCount() && mItem.getLayout() != null && mItem.getLayout().getPages() != null) {
					leftPage = mItem.getLayout().getPages().get(it);
				}
				++it;
				
				Page rightPage = null;
				if (it >= 0 && it < mItem.getPagesCount() && mItem.getLayout() != null && mItem.getLayout().getPages() != null) {
					rightPage = mItem.getLayout().getPages().get(it);
				}
				++it;
				
				View item;
				item = LayoutInflater.from(TOCView.this).inflate(mItem.isRightToLeft() ? R.layout.pages_view_right_to_left_item : R.layout.pages_view_item, parent, false);
				
				item.getLayoutParams().width = itemWidth;
				view.addView(item);
				
				// Empty spreads past the end are still added and keep their width, so columns stay
				// aligned, but they are hidden.
				if (leftPage == null && rightPage == null) {
					item.setVisibility(View.INVISIBLE);
				}
				else {
					View.OnClickListener buttonListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Reads the page number stored on the tapped panel and returns it
							// under the same extra key as the contents list.
							int pageNumber = ((Integer)v.getTag()).intValue();
							setResult(RESULT_OK, new Intent().putExtra("com.evsanor.pressreader.android.PageNumber", pageNumber));
							finish();
						}
					};
					
					
					LinearLayout leftThumbnailPanel = (LinearLayout)item.findViewById(R.id.tocpages_left_panel);
					ImageView leftThumbnail = (ImageView)item.findViewById(R.id.tocpages_left_page);
					if (leftPage == null) {
						leftThumbnailPanel.setVisibility(View.INVISIBLE);
					}
					else {
						leftThumbnailPanel.setVisibility(View.VISIBLE);
						leftThumbnailPanel.setTag(Integer.valueOf(leftPage.getNumber()));
						leftThumbnailPanel.setOnClickListener(buttonListener);
						
						TextView leftName = (TextView)item.findViewById(R.id.tocpages_left_page_name);
						leftName.setText(leftPage.getName());
						
						setThumbnailBitmap(view, leftThumbnail, leftPage);
					}
					
					
					LinearLayout rightThumbnailPanel = (LinearLayout)item.findViewById(R.id.tocpages_right_panel);
					ImageView rightThumbnail = (ImageView)item.findViewById(R.id.tocpages_right_page);
					if (rightPage == null) {
						rightThumbnailPanel.setVisibility(View.INVISIBLE);
					}
					else {
						rightThumbnailPanel.setVisibility(View.VISIBLE);
						rightThumbnailPanel.setTag(Integer.valueOf(rightPage.getNumber()));
						rightThumbnailPanel.setOnClickListener(buttonListener);
						
						TextView rightName = (TextView)item.findViewById(R.id.tocpages_right_page_name);
						rightName.setText(rightPage.getName());
						
						setThumbnailBitmap(view, rightThumbnail, rightPage);
					}
					
					
					// Each page gets half of the item's width after item and thumbnail padding,
					// and a height that keeps the page rectangle's aspect ratio: an item 400 wide
					// with 16 of padding gives width 192, and a 1000 by 1500 page then gets height
					// 288.
					int ltborders = item.getPaddingLeft() + item.getPaddingRight() + leftThumbnail.getPaddingLeft() + leftThumbnail.getPaddingRight();
					int lwidth = (itemWidth - ltborders) / 2;
					int lheight = 0;
					if (leftPage != null) {
						lheight = leftPage.getRect().height * lwidth / leftPage.getRect().width;
					}
					
					int rtborders = item.getPaddingLeft() + item.getPaddingRight() + rightThumbnail.getPaddingLeft() + rightThumbnail.getPaddingRight();
					int rwidth = (itemWidth - rtborders) / 2;
					int rheight = 0;
					if (rightPage != null) {
						rheight = rightPage.getRect().height * rwidth / rightPage.getRect().width;
					}
					
					// Heights that differ only slightly are aligned
					if (lheight > rheight && lheight - rheight < 8) {
						rheight = lheight;
					}
					else if (rheight > lheight && rheight - lheight < 8) {
						lheight = rheight;
					}
					
					// The shorter page is pushed down by the height gap so both bottoms line up,
					// but only when both pages exist: left 300 and right 280 give the right panel
					// 20 of top padding, while 300 and 295 were already equalised above and get
					// none.
					int leftPadding = (rheight > lheight && lheight > 0) ? rheight - lheight : 0;
					int rightPadding = (lheight > rheight && rheight > 0) ? lheight - rheight : 0;
					
					
					// Width is set even for an absent page, so its hidden panel keeps its share of
					// the spread.
					leftThumbnail.getLayoutParams().width = lwidth;
					if (leftPage != null) {
						leftThumbnail.getLayoutParams().height = lheight;
						leftThumbnailPanel.setPadding(0, leftPadding, 0, 0);
						// Corners run top-left, top-right, bottom-right, bottom-left: a lone page
						// is rounded all round, inner corners where the two pages meet stay
						// square, and a taller page also rounds the inner top corner that rises
						// above its neighbour.
						if (rheight == 0)
							leftThumbnail.setBackgroundDrawable(getBackgroundDrawable(new float[] { 4, 4, 4, 4 }));
						else if (lheight > rheight)
							leftThumbnail.setBackgroundDrawable(getBackgroundDrawable(new float[] { 4, 4, 0, 4 }));
						else
							leftThumbnail.setBackgroundDrawable(getBackgroundDrawable(new float[] { 4, 0, 0, 4 }));
					}
					
					rightThumbnail.getLayoutParams().width = rwidth;
					if (rightPage != null) {
						rightThumbnail.getLayoutParams().height = rheight;
						rightThumbnailPanel.setPadding(0, rightPadding, 0, 0);
						if (lheight == 0)
							rightThumbnail.setBackgroundDrawable(getBackgroundDrawable(new float[] { 4, 4, 4, 4 }));
						else if (rheight > lheight)
							rightThumbnail.setBackgroundDrawable(getBackgroundDrawable(new float[] { 4, 4, 4, 0 }));
						else
							rightThumbnail.setBackgroundDrawable(getBackgroundDrawable(new float[] { 0, 4, 4, 0 }));
					}
				}
			}
			
			return view;
		} 
		
		private void setThumbnailBitmap(View parent, ImageView thumbnail, Page page)
	    {
	    	// Clears any earlier bitmap, then queues a load at the shared thumbnail width only
	    	// while a loader exists, which is between onResume and onPause.
	    	thumbnail.setTag(Integer.valueOf(page.getNumber()));
			thumbnail.setImageBitmap(null);
	    	if (mImageLoaderManager != null) {
				mImageLoaderManager.execute(
						mImageLoaderManager.new LoadPageThumbnailTask(thumbnail, mItem, page.getNumber(), mThumbnailWidth));
	    	}
	    }
		
	}
}
