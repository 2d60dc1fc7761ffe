/*
 * Shows an issue as two linked horizontal strips: one row per section, and above it thumbnails of
 * pages in pairs. build() opens the issue's page zip, adds the section rows at once, and makes the
 * page pairs on a background thread, which hands them to the UI thread through the handler. One
 * daemon worker thread takes image loads from the shared imagesRunnable queue, which the UI thread
 * refills around the current page on each scroll or show. A Timer hides the pages strip after
 * seven idle seconds, and a page or section click reports back through Listener.onPageChanged.
 * onDetachedFromWindow stops the worker, cancels the timer, closes the zip and drops listeners.
 */
package com.evsanor.pressreader.android.pageslider;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.MyLibraryItem;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.Page;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipFile;

public class PageSliderView extends FrameLayout {

	private static final String TAG = "PageSliderView";
	/**
	 * Short hide delay used by handleOutsideClick when a touch lands above the slider.
	 */
	private static final int CLICK_OUTSIDE_DELAY_TIME_MILLISECONDS = 300;
	/**
	 * Idle time, 7000 ms, after which the timer hides the pages strip.
	 */
	private static final int HIDE_TIME_MILLISECONDS = 1000 * 7;
	/**
	 * Kept GONE by the constructor until showHTMLPreview is called.
	 */
	public PageSliderHTMLPreview sliderHTMLPreview;
	private ImageView btnPageSliderPrev;
	private ImageView btnPageSliderNext;
	/**
	 * Told once the user has picked a different page by tapping a thumbnail or a section; nulled
	 * on detach.
	 */
	public Listener listener;
	private PageSliderScrollViewLayout pageSliderPages;
	private PageSliderScrollViewLayout pageSliderSectionView;
	/**
	 * Opened in build and passed to every row pair; closed and nulled on detach. Stays null if
	 * opening fails.
	 */
	private ZipFile pagesFile;
	/**
	 * Set on the UI thread only after every page pair has been added; showing the pages strip and
	 * the scroll handling both wait for it.
	 */
	private boolean loadedPages;
	/**
	 * Only scroll changes from the strip named here are mirrored to the other strip. The
	 * programmatic scroll of the other strip therefore does not echo back. updateSelection sets it
	 * to null so its own scrolls are not mirrored.
	 */
	private View lastScrollTouched;
	private Issue mIssue;
	private Timer timer;
	/**
	 * Wall-clock time at which the pending hide fires, or 0 when none is pending.
	 */
	private long hidePagesTime;
	/**
	 * Cached current page; set to null to make getCurrentPage read it again from the library item.
	 */
	private Page currentPage;
	private final int slider_sections_height;
	private final int slider_item_padding_text;
	private final int padding;
	/**
	 * Set only on detach; ends the worker loop and stops queued loads from running.
	 */
	private boolean exitThread;
	/**
	 * Work queue and lock shared by the UI thread, which fills it, and the worker, which empties
	 * it. Every access happens inside synchronized on this list, and notifyAll wakes a waiting
	 * worker.
	 */
	private final List<LoadPageImageRunnable> imagesRunnable = new ArrayList<LoadPageImageRunnable>();
	/**
	 * Set on detach; the background page build, startTimer and showItems all return early once it
	 * is set.
	 */
	private boolean destroyInvoked;
	/**
	 * Makes the delayed first updateSelection in onLayout run only once.
	 */
	private boolean firstUpdateSectionDone;
	/**
	 * Created on the constructing thread, so the timer callback, the page-build hand-off and the
	 * delayed listener calls run on that thread's looper.
	 */
	private Handler handler = new Handler();

	/**
	 * Reads three pixel sizes, inflates page_slider into this view and wires both strips before
	 * starting the worker. The touch listeners must record lastScrollTouched before a scroll, or
	 * the scroll listeners will not sync.
	 */
	public PageSliderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		padding = context.getResources().getDimensionPixelSize(R.dimen.slider_item_padding);
		slider_item_padding_text = context.getResources().getDimensionPixelSize(R.dimen.slider_item_padding_text);
		slider_sections_height = context.getResources().getDimensionPixelSize(R.dimen.slider_sections_height);
		LayoutInflater.from(context).inflate(R.layout.page_slider, this);
		btnPageSliderPrev = (ImageView) findViewById(R.id.btnPageSliderPrev);
		btnPageSliderNext = (ImageView) findViewById(R.id.btnPageSliderNext);
		sliderHTMLPreview = (PageSliderHTMLPreview) findViewById(R.id.sliderHTMLPreview);
		pageSliderSectionView = (PageSliderScrollViewLayout) findViewById(R.id.pageSliderSectionView);
		pageSliderPages = (PageSliderScrollViewLayout) findViewById(R.id.pageSliderPages);

		// A pages-strip scroll is mirrored onto the sections strip and restarts the hide
		// countdown.
		pageSliderPages.scrollView.listener = new PageSliderScrollView.Listener() {
			@Override
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
				pageSliderOnScrollChanged(l, t, oldl, oldt);
				startTimer();
			}
		};

		// A sections-strip scroll is mirrored onto the pages strip, updates the arrow highlights
		// and restarts the hide countdown.
		pageSliderSectionView.scrollView.listener = new PageSliderScrollView.Listener() {
			@Override
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
				pageSliderSectionOnScrollChanged(l, t, oldl, oldt);
				startTimer();
			}
		};

		// Returns false so the scroll view still handles the touch; the listener only records
		// which strip is being dragged.
		pageSliderPages.scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				lastScrollTouched = v;
				return false;
			}
		});

		// Touching the sections strip also opens the pages strip, but only once the pages are
		// loaded and the view is not detached.
		pageSliderSectionView.scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				lastScrollTouched = v;
				if (!exitThread && !destroyInvoked && loadedPages) {
					showItems(true);
				}
				return false;
			}
		});

		// Each arrow moves the sections strip one arrowScroll step in its direction.
		btnPageSliderPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pageSliderSectionView.scrollView.arrowScroll(View.FOCUS_LEFT);
			}
		});

		btnPageSliderNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pageSliderSectionView.scrollView.arrowScroll(View.FOCUS_RIGHT);
			}
		});

		sliderHTMLPreview.setVisibility(GONE);
		// The worker starts here, before build, and waits on the empty queue until work is queued.
		runImagesThread();
	}

	/**
	 * Single consumer: takes the head of imagesRunnable under the lock and runs it outside the
	 * lock, so the UI thread can replace the queue while an image loads.
	 */
	private void runImagesThread(){
		final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while(!exitThread) {
                        LoadPageImageRunnable runnable = null;

                        synchronized (imagesRunnable) {
                            // Blocks until notifyAll. After waking, the queue is checked again
                            // because detach and hide wake the worker with an empty queue.
                            if (imagesRunnable.isEmpty()) {
                                imagesRunnable.wait();
                            }

                            if (!imagesRunnable.isEmpty()) {
                                runnable = imagesRunnable.remove(0);
                            }
                        }

                        // Checks exitThread again so a load taken just before detach is not run.
                        if (!exitThread && runnable != null) {
                        	try{
                        		runnable.run();
                        	}catch(Throwable e){
                        		e.printStackTrace();
                        	}
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }finally{
                	Log.d(TAG, "Exit runImagesThread");
                }
            }
        });
		thread.setName("PageSliderViewRunImagesThread");
		// Daemon, so the thread does not keep the process alive.
		thread.setDaemon(true);
		thread.start();
	}
	
	public int getSectionDefaultHeight() {
		return slider_sections_height;
	}

	/**
	 * Moves the prev arrow right by the preview's width and shows the preview. The margin is set
	 * on the button's existing RelativeLayout params.
	 */
	public void showHTMLPreview() {
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) btnPageSliderPrev
                .getLayoutParams();
        layout.leftMargin = GApp.sInstance.getResources().getDimensionPixelSize(
                R.dimen.slider_html_preview_width);
        sliderHTMLPreview.setVisibility(VISIBLE);
	}

	/**
	 * Resetting hidePagesTime to 0 tells handleOutsideClick that no hide is pending.
	 */
	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		hidePagesTime = 0;
	}

	/**
	 * Flags are set first so the worker and the page-build thread stop. The queue is then cleared
	 * and notifyAll wakes the waiting worker so it can see exitThread and leave. Section rows lose
	 * their click listeners and page references, the zip is closed, and the listeners and handler
	 * are dropped.
	 */
	@Override
	public void onDetachedFromWindow() {
		exitThread = true;
		destroyInvoked = true;
		
		synchronized (imagesRunnable) {
			imagesRunnable.clear();
			imagesRunnable.notifyAll();
		}
		
		cancelTimer();
		
		// Holder tags may be absent here, so the null check guards the page reset.
		for (int i = 0; i < pageSliderSectionView.scrollViewChild.getChildCount(); i++) {
        	View view = pageSliderSectionView.scrollViewChild.getChildAt(i);
        	PageSliderSectionRowHolder viewHolder = (PageSliderSectionRowHolder) view.getTag();
        	view.setOnClickListener(null);
        	if (viewHolder != null) {
        		viewHolder.page = null;
        	}
        }

		if (pagesFile != null) {
			try {
				pagesFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			pagesFile = null;
		}
		
		listener = null;
		pageSliderPages.scrollView.listener = null;
		pageSliderSectionView.scrollView.listener = null;
		pageSliderPages.scrollView.setOnTouchListener(null);
		sliderHTMLPreview.setOnClickListener(null);
		
		mIssue = null;
		currentPage = null;
		handler = null;
		super.onDetachedFromWindow();
	}
	
	/**
	 * Mirrors only when the user is dragging the sections strip; the arrow highlights are updated
	 * on every scroll.
	 */
	private void pageSliderSectionOnScrollChanged(int l, int t, int oldl, int oldt) {
		if (pageSliderSectionView.scrollView == lastScrollTouched) {
			synchronizeView(false, l, t);
		}
		updateNavigationButtons();
	}

	/**
	 * Lights each arrow when the selected section's name lies past that side of the visible strip.
	 * Name bounds are measured in content coordinates. For example, with scrollX 200, a prev
	 * offset of 10 and an icon width of 20, the prev band is [170,190], and a name starting at 100
	 * lights prev.
	 */
	private void updateNavigationButtons() {
		boolean prev = false;
		boolean next = false;
		int scrollX = pageSliderSectionView.scrollView.getScrollX();
		
    	for ( int i = 0; i < pageSliderSectionView.scrollViewChild.getChildCount(); i++ ) {
    		View view = pageSliderSectionView.scrollViewChild.getChildAt(i);
    		PageSliderSectionRowHolder viewHolder = (PageSliderSectionRowHolder) view.getTag();
        	// Every section row is expected to carry a holder tag. Only the first selected row is
        	// measured; with no selected row both arrows stay unlit.
        	if (!viewHolder.isSelected()){
        		continue;
        	}
        	
        	int prevWidth = btnPageSliderPrev.getDrawable().getBounds().width();
        	int pageSliderSectionNameLeft = view.getLeft() + viewHolder.pageSliderSectionName.getLeft() + viewHolder.pageSliderSectionName.getPaddingLeft();
        	int pageSliderSectionNameRight = pageSliderSectionNameLeft + viewHolder.pageSliderSectionName.getWidth() - viewHolder.pageSliderSectionName.getPaddingRight() - viewHolder.pageSliderSectionName.getPaddingLeft();
        	// Distance from the strip's left edge to the middle of the prev icon. The same value
        	// shifts the next band past the right edge.
        	int scrollOffsetPrev = Math.abs(pageSliderSectionView.getLeft() - btnPageSliderPrev.getRight() + prevWidth/2);
        	int cornerLeftPrev = (scrollX - scrollOffsetPrev - prevWidth);
        	int cornerRightPrev = (scrollX - scrollOffsetPrev);
        	
        	// Prev lights when the name starts before the band or overlaps it.
        	if ((pageSliderSectionNameLeft < cornerLeftPrev)
        			|| ((pageSliderSectionNameLeft <= cornerRightPrev) && pageSliderSectionNameRight >= cornerLeftPrev)) {
        		prev = true;
        	}
        	
        	int scrollOffsetX = (pageSliderSectionView.getWidth() + scrollX + scrollOffsetPrev);
        	int cornerLeftNext = scrollOffsetX;
        	int cornerRightNext = scrollOffsetX + prevWidth;
        	// Next lights when the name ends past the band's start or overlaps it.
        	if ((pageSliderSectionNameRight > cornerLeftNext) || 
        			((pageSliderSectionNameLeft <= cornerRightNext) && (pageSliderSectionNameRight >= cornerLeftNext))) {
        		next = true;
        	}
        	break;
        }

    	btnPageSliderPrev.setImageResource(prev ? R.drawable.slider_prev_light : R.drawable.slider_prev);
    	btnPageSliderNext.setImageResource(next ? R.drawable.slider_next_light : R.drawable.slider_next); 
	}

	private void startTimer() {
		startTimer(HIDE_TIME_MILLISECONDS);
	}

	/**
	 * Cancels any pending hide first, so each call restarts the countdown. Nothing is scheduled
	 * after detach or while this view or the pages strip is hidden. The timer thread only posts to
	 * the handler, so showItems runs on the UI thread.
	 */
	private void startTimer(long time) {
		cancelTimer();
		if (destroyInvoked || pageSliderPages.getVisibility() != View.VISIBLE || getVisibility() != View.VISIBLE) {
			return;
		}
		try {
			timer = new Timer(true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						public void run() {
							// Checked again on the UI thread because the strip may have been
							// hidden during the wait.
							if (pageSliderPages.getVisibility() == View.VISIBLE) {
								showItems(false);
							}
						}
					});
				}
			}, time);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// Deadline recorded for handleOutsideClick, for example now plus 7000 ms.
		hidePagesTime = System.currentTimeMillis() + time;
	}
    
    @SuppressWarnings("unchecked")
	private void pageSliderOnScrollChanged(int l, int t, int oldl, int oldt) {
    	ViewGroup viewGroup = (ViewGroup) pageSliderPages.scrollView.getChildAt(0);
        if (pageSliderPages.scrollView == lastScrollTouched) {
        	synchronizeView(true, l, t);
        }
        if (loadedPages) {
	        TextView txtCurrentGroup;
	        if (mIssue.isRightToLeft()) {
	        	txtCurrentGroup = pageSliderPages.txtCurrentGroupRight;
	        } else {
	        	txtCurrentGroup = pageSliderPages.txtCurrentGroupLeft;
	        }
	
	        // Walks from index 0 upward, or from the last child downward for right-to-left issues.
	        // The bounds test ends both directions.
	        for (int i = (mIssue.isRightToLeft() ? viewGroup.getChildCount() - 1 : 0); 
        			i >= 0 && i < viewGroup.getChildCount(); 
        			i = (mIssue.isRightToLeft() ? i - 1 : i + 1)) {
	            PageSliderPagesRowPair view = (PageSliderPagesRowPair) viewGroup.getChildAt(i);
	            boolean isVisibleItem;
	            if (mIssue.isRightToLeft()) {
	            	// Right-to-left pairs count as visible once their left edge is within the
	            	// strip's right edge; left-to-right pairs once their right edge, plus padding,
	            	// is past the scroll position.
	            	isVisibleItem = (l + pageSliderPages.scrollView.getWidth() > view.getLeft());
	            } else {
	            	isVisibleItem = (view.getRight() + padding > l);
	            }
	            if (isVisibleItem) {
	                Page page = view.page;
	
	                // Once the first half has scrolled past the edge, the pair's second page
	                // becomes the page at the edge.
	                if ((view.sliderPagesNext.getVisibility() == View.VISIBLE) && (null != view.pageNext)) {
	                    if (mIssue.isRightToLeft()) {
		                    if ((view.getRight() - view.sliderPagesNext.getPaddingRight() - view.sliderPagesNext.getWidth()) <= (l + pageSliderPages.scrollView.getWidth())) {
		                        page = view.pageNext;
		                    }
		                } else {		                
		                    if ((view.getRight() - view.sliderPagesNext.getPaddingRight() - view.sliderPagesNext.getWidth()) <= l) {
		                        page = view.pageNext;
		                    }
		                }
	                }
	                this.loadPageImagesScroll(i, page);
	                if (mIssue.isRightToLeft()) {
	                	// On the issue's first page, the in-strip section label is still visible,
	                	// so the floating label is hidden and the work ends.
	                	if ((page.getNumber() == 1) && (view.getRight() - (view.getWidth() - view.txtSliderPageGroupName.getRight()) <= l + pageSliderPages.scrollView.getWidth())) {
		                    txtCurrentGroup.setVisibility(View.GONE);
		                    return;
		                }
		            } else {
		            	if (page.isFirstPage() && (view.getLeft() + view.txtSliderPageGroupName.getLeft() >= l)) {
		                    txtCurrentGroup.setVisibility(View.GONE);
		                    return;
		                }
		            }

	                txtCurrentGroup.setText(page.getSection());
	                txtCurrentGroup.setMaxWidth(view.sliderPages.getWidth());
	                txtCurrentGroup.setVisibility(View.VISIBLE);
	                TextView txtSliderPageGroupName = null;
	                // Searches back toward the reading start for a pair that shows this section's
	                // label, so the floating label can copy its width and ellipsizing.
	                for (int j = i; j >= 0 && j < viewGroup.getChildCount() && txtSliderPageGroupName == null; j = (mIssue.isRightToLeft() ? j + 1 : j - 1)) {
	                	txtSliderPageGroupName = getTextView((PageSliderPagesRowPair) viewGroup.getChildAt(j), page);
	                }
	                // With no such label, the floating label is left empty but visible.
	                if (txtSliderPageGroupName == null) {
	                    txtCurrentGroup.setText("");
	                    return;
	                }
	                txtCurrentGroup.setWidth(txtSliderPageGroupName.getWidth());
	                txtCurrentGroup.setEllipsize(txtSliderPageGroupName.getEllipsize());
	                PageSliderPagesRowPair founded = null;
	                
	                // Room the floating label needs: the source label's width plus text padding.
	                int w = txtSliderPageGroupName.getWidth() + slider_item_padding_text;
	                Page pageV = null;
	                PageSliderPagesRow rowV = null;
	                // Scans forward for a later page that isNextView accepts. It stops at the
	                // first one from a different section; otherwise pageV ends as the last
	                // accepted page of the same section.
	                for (int j = i; (j >= 0 && j < viewGroup.getChildCount()); j = (mIssue.isRightToLeft() ? j - 1 : j + 1)) {
	                	founded = (PageSliderPagesRowPair) viewGroup.getChildAt(j);
	                	for (final PageSliderPagesRow c : (mIssue.isRightToLeft() ? //
	                			new PageSliderPagesRow[] { founded.sliderPagesNext, founded.sliderPages } : //
	                			new PageSliderPagesRow[] { founded.sliderPages,
	                			founded.sliderPagesNext })) {
	                		boolean nextView = isNextView(founded, c, c.page, page, l, w);
	                		if (nextView && c.page.getNumber() != page.getNumber()) {
	                			pageV = c.page;
	                			rowV = c;
	                			// keep looking while the next page still belongs to the same section
	                			if (!page.getSection().equals(pageV.getSection())) {
	                				break;
	                			}
	                		}
	                	}
	                	if (pageV != null && !page.getSection().equals(pageV.getSection())) {
	                		break;
	                	}
	                }
	                
	                // No later page qualifies, so the label text is cleared and its margin is
	                // kept.
	                if (founded == null || rowV == null) {
	                	txtCurrentGroup.setText("");
	                	return;
	                }
	
	                LayoutParams layoutParams = (FrameLayout.LayoutParams) txtCurrentGroup.getLayoutParams();
	                // When the found page is still in the current section, the label stays in
	                // place with margin 0.
	                boolean isSame = (pageV != null && page.getSection().equals(pageV.getSection())); 
	                if (mIssue.isRightToLeft()) {
	                	// Gap measured from the strip's right edge for right-to-left issues;
	                	// otherwise the same rule as the left-to-right branch.
	                	int left = (founded.getWidth() - rowV.getRight() - rowV.imagesLayout.getPaddingRight());
	                    boolean isNearFound = l + pageSliderPages.scrollView.getWidth() - (founded.getRight() - left) >= w;
	                    if (!isNearFound && !isSame){
	                    	layoutParams.rightMargin = Math.min(0, l + pageSliderPages.scrollView.getWidth() - (founded.getRight() - left) - w);
	                    } else {
	                    	layoutParams.rightMargin = 0;
	                    }
	                } else {
		                // Content x where the found row's image starts. For example, with left
		                // 130, scroll 100 and w 100, the gap of 30 is less than w, so the margin
		                // is min(0, 30-100) = -70 and the label slides aside.
		                int left = founded.getLeft() + rowV.getLeft() + rowV.imagesLayout.getLeft() + rowV.imagesLayout.getPaddingLeft();
		                boolean isNearFound = left - l >= w;
		                if (!isNearFound && !isSame) {
		                    layoutParams.leftMargin = Math.min(0, left - l - w);
		                } else {
		                    layoutParams.leftMargin = 0;
		                }
	                }
	                return;
	            }
	        }
        }
    }

    /**
     * Rebuilds the queue around pair index j. Up to three pairs on the page's reading side go
     * first, in index order. The other pairs within four are sorted by page distance and follow.
     * Pairs more than fifteen away are unloaded, and those five to fifteen away are left as they
     * are. For example, j=10 on a left page queues 10,11,12, then 6,7,8,9,13,14 by distance.
     */
    private void loadPageImagesScroll(int j, Page page) {
    	ViewGroup viewGroup = (ViewGroup) pageSliderPages.scrollView.getChildAt(0);
        if (page == null) {
            Log.e(TAG, "loadImagesScroll. Page is null");
            return;
        }

        synchronized (imagesRunnable) {
	        // Drops loads queued for an earlier position; a load the worker is already running
	        // still completes.
	        imagesRunnable.clear();
	        
	        List<PageSliderPagesRowPair> items = new ArrayList<PageSliderPagesRowPair>();
	        boolean added;
	        for (int i = 0; i < viewGroup.getChildCount(); i++) {
	            if (Math.abs(j - i) < 5) {
	                added = false;
	                if (Math.abs(j - i) < 3) {
	                	// A left page queues pairs from j onward, a right page pairs up to j.
	                	if (!page.isRightPage() && i >= j) {
	                		added = true;
	                	}
	                	if (page.isRightPage() && i <= j) {
	                		added = true;
	                	}
	                	if (added) {
	                		imagesRunnable.add(new LoadPageImageRunnable(((PageSliderPagesRowPair)viewGroup.getChildAt(i))));
	                	}
	                }
                    if (!added) {
	                	items.add(((PageSliderPagesRowPair)viewGroup.getChildAt(i)));
                    }
	            } else if (Math.abs(j - i) > 15) {
	                ((PageSliderPagesRowPair)viewGroup.getChildAt(i)).sliderPages.loadImage(false);
	                ((PageSliderPagesRowPair)viewGroup.getChildAt(i)).sliderPagesNext.loadImage(false);
	            }
	        }
	        PageSliderPagesRowPair[] sortedItems = items.toArray(new PageSliderPagesRowPair[items.size()]);
	        sortPages(sortedItems, page.getNumber());

	        List<LoadPageImageRunnable> listLoadPageImageRunnable = new ArrayList<LoadPageImageRunnable>();
	        for (PageSliderPagesRowPair pageSliderPagesRowPair : sortedItems) {
	        	listLoadPageImageRunnable.add(new LoadPageImageRunnable(pageSliderPagesRowPair));
	        }

	        imagesRunnable.addAll(listLoadPageImageRunnable);
	        // Wakes the worker in case it is waiting on an empty queue.
	        imagesRunnable.notifyAll();
        }
    }

    /**
     * Runs on the worker and loads both halves of one pair. A half is skipped when it is hidden or
     * has no page.
     */
    private static class LoadPageImageRunnable implements Runnable {
        private PageSliderPagesRowPair pageSliderPagesRowPair;
        
        public LoadPageImageRunnable(PageSliderPagesRowPair pageSliderPagesRowPair) {
        	this.pageSliderPagesRowPair = pageSliderPagesRowPair;
		}
        @Override
        public void run() {
        	for (PageSliderPagesRow c : new PageSliderPagesRow[] {pageSliderPagesRowPair.sliderPages, pageSliderPagesRowPair.sliderPagesNext }) {
        		if (c.getVisibility() == View.VISIBLE && c.page != null) {
        			c.loadImage(true);
        		}	
        	}
        }
    }

	/**
	 * Orders pairs by how close either of their pages is to pageNumber. Arrays.sort on objects is
	 * stable, so ties keep their input order.
	 */
	private void sortPages(PageSliderPagesRowPair[] items, final int pageNumber) {
		Arrays.sort(items, new Comparator<PageSliderPagesRowPair>() {
			private int getValue(PageSliderPagesRowPair pageSliderPagesRowPair) {
				// A pair with no first page keeps -1, since min(-1, d) is -1, and sorts ahead of
				// all others. For target 10, pages 7 and 8 give min(3,2) = 2.
				int k = -1;
				if (pageSliderPagesRowPair.page != null) {
					k = Math.abs(pageSliderPagesRowPair.page.getNumber() - pageNumber);
				}
				if (pageSliderPagesRowPair.pageNext != null) {
					k = Math.min(k, Math.abs(pageSliderPagesRowPair.pageNext.getNumber() - pageNumber));
				}
				return k;
			}
			
			@Override
			public int compare(PageSliderPagesRowPair lhs, PageSliderPagesRowPair rhs) {
				int x = getValue(lhs);
				int y = getValue(rhs);
				return x == y ? 0 : x > y ? 1 : -1;
			}
		});
	}
	
	/**
	 * Queues at most the eight pairs nearest the current page, in distance order, when the pages
	 * strip opens. It needs the page pairs already added, since it reads the scroll view's first
	 * child.
	 */
	private void loadPageImages() {
		synchronized (imagesRunnable) {
			imagesRunnable.clear();
			ViewGroup viewGroup = (ViewGroup) pageSliderPages.scrollView.getChildAt(0);
			PageSliderPagesRowPair[] items = new PageSliderPagesRowPair[viewGroup.getChildCount()];
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				items[i] = (PageSliderPagesRowPair) viewGroup.getChildAt(i);
			}
			sortPages(items, getCurrentPage().getNumber());
			for (int i = 0; (i < items.length && i < 8); i++) {
				PageSliderPagesRowPair pageSliderPagesRowPair = items[i];
				imagesRunnable.add(new LoadPageImageRunnable(pageSliderPagesRowPair));
			}
			imagesRunnable.notifyAll();
		}
	}

    /**
     * A row counts as the next one when it is visible, its right edge is past left, its page
     * number is after currentPage, and it is in another section or its image starts more than
     * width past left.
     */
    private boolean isNextView(PageSliderPagesRowPair view, PageSliderPagesRow sliderPages, Page page, Page currentPage, int left,
            int width) {
        int right = view.getLeft() + sliderPages.getRight();
        return ((sliderPages.getVisibility() == View.VISIBLE) && (right > left)) && 
                page != null &&  
                ((page.getNumber() > currentPage.getNumber())
                		&& ((!page.getSection().equals(currentPage.getSection()))
                		|| view.getLeft() + sliderPages.getLeft() + sliderPages.imagesLayout.getPaddingLeft() + sliderPages.imagesLayout.getLeft() - left > width));
    }

    /**
     * Maps the dragged strip's scroll position onto the other strip and scrolls that one smoothly.
     */
    private void synchronizeView(boolean pagesCurrent, int l, int t) {
        PageSliderScrollViewLayout current = pagesCurrent ? pageSliderPages : pageSliderSectionView;
        PageSliderScrollViewLayout near = !pagesCurrent ? pageSliderPages : pageSliderSectionView;
        int value = calculateScrollX(current, near, l);
        near.scrollView.smoothScrollTo(value, 0);
    }

    /**
     * Scales by the ratio of the two scroll ranges (content width minus view width). For example,
     * ranges of 400 and 1600 map l=800 to 200. A zero current range gives a non-finite float; the
     * int cast maps NaN to 0 and clamps infinities to the int range.
     */
    private int calculateScrollX(PageSliderScrollViewLayout current, PageSliderScrollViewLayout near, int l) {
        float value = ((1f * (near.scrollViewChild.getWidth() - near.getWidth())) / ((current.scrollViewChild.getWidth() - current.getWidth())));
        return (int) (l * value);
    }

    /**
     * Runs on the UI thread, because buildSections adds views directly. A failure to open the zip
     * is only printed, leaving pagesFile null for the page pairs.
     */
    public void build(final MyLibraryItem myItem) {
        mIssue = myItem.getLayout();
        try{
        	pagesFile = new ZipFile(myItem.getPagesFile());
        }catch (Throwable e) {
        	e.printStackTrace();
		}
        
        buildSections();
        final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				buildPages(myItem);
			}
		});
		thread.setDaemon(true);
		thread.setName("PageSliderViewBuildPages");
		thread.start();
    }
    
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mIssue != null && !firstUpdateSectionDone) {
			firstUpdateSectionDone = true;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateSelection();
				}
			}, 100);
		}
	}

	/**
	 * Runs on the build thread. Row pairs are created there, and one posted runnable adds them all
	 * on the UI thread and then sets loadedPages. Page 1 stands alone. Any other page is paired
	 * with getNextPage, and the index then skips one entry.
	 */
	private void buildPages(final MyLibraryItem myItem) {
		// Thumbnail tap: restarts the timer, makes the tapped page current, stores its number when
		// it changed, reselects and hides the strip. The finally block still posts the 50 ms
		// listener call even if selection throws.
		final OnClickListener click = new OnClickListener() {
			@Override
			public void onClick(View v) {
				final PageSliderPagesRow view = (PageSliderPagesRow) v;
				startTimer();
				final int oldPage = getCurrentPage().getNumber();
				try {
					currentPage = view.page;
					if (oldPage != view.page.getNumber()) { 
						mIssue.getMyLibraryItem().setCurrentPageNumber(view.page.getNumber());
					}
					lastScrollTouched = pageSliderPages.scrollView;
					updateSelection();
					showItems(false);
				} finally {
					if (oldPage != view.page.getNumber()) {
						handler.postDelayed(new Runnable() {
							public void run() {
								if (listener != null) {
									listener.onPageChanged();
								}
							}
						}, 50);
					}
				}
			}
		};

		final ArrayList<PageSliderPagesRowPair> list = new ArrayList<PageSliderPagesRowPair>();
		boolean addViewInvoked = false;
		try {
			Hashtable<Integer, List<Page>> hash = buildSectionHash();
			Page currentPage = getCurrentPage();
			List<Page> items = mIssue.getPages(true);

			for (int i = 0; i < items.size(); i++) {
				// Stops early once detached; the finally block then recycles the pairs already
				// built.
				if(destroyInvoked) {
					return;
				}
				Page page = items.get(i);
				Page pageNext = null;
				if (page.getNumber() != 1) {
					pageNext = page.getNextPage();
				}
				// In right-to-left issues, a last page whose number equals the page count and is
				// even stands alone.
				if (mIssue.isRightToLeft() && page.getNumber() == items.size() && page.getNumber() % 2 == 0) {
					pageNext = null;
				}
	
				PageSliderPagesRowPair view = new PageSliderPagesRowPair(GApp.sInstance, null);
				view.build(myItem, pagesFile, hash, page, pageNext, currentPage);
				list.add(view);
	
				if (pageNext != null) {
					i++;
				}
			}
	
			if (!destroyInvoked) {
				addViewInvoked = true;
				handler.post(new Runnable() {
					public void run() {
						for (PageSliderPagesRowPair view : list) {
							view.sliderPages.setOnClickListener(click);
							view.sliderPagesNext.setOnClickListener(click);
							pageSliderPages.scrollViewChild.addView(view);
						}
						list.clear();
						loadedPages = true;
					};
				});
			}
		} catch(Throwable e){
			e.printStackTrace();
		} finally {
			// Pairs are recycled only when they were never handed to the UI thread; once posted,
			// the UI thread owns them.
			if(destroyInvoked && !addViewInvoked){
				for (PageSliderPagesRowPair view : list) {
					view.recycle();
				}
				list.clear();
			}
		}
	}
	
	/**
	 * Maps each section's index to the consecutive run of pages at the head of the remaining list
	 * that share its section. Pages are removed as they are claimed, so the lists do not overlap.
	 * For example, sections A,B and pages A1,A2,B1 give {0:[A1,A2], 1:[B1]}. A section whose pages
	 * are not next gets an empty list.
	 */
	private Hashtable<Integer, List<Page>> buildSectionHash() {
		List<Page> uniqueSections = mIssue.getSections();
		List<Page> pages = new ArrayList<Page>(mIssue.getPages(true));

		Hashtable<Integer, List<Page>> hash = new Hashtable<Integer, List<Page>>();

		for (int i = 0; i < uniqueSections.size(); i++) {
			Page uniquePage = uniqueSections.get(i);
			hash.put(i, new ArrayList<Page>());
			for (int j = 0; j < pages.size(); ) {
				Page page = pages.get(j);
				if (page.isSameSection(uniquePage)){
					hash.get(i).add(pages.remove(j));
				} else {
					break;
				}
			}
		}
		return hash;
	}

	/**
	 * Returns the first and last page numbers of the list holding page, ordered as {low, high}, or
	 * null when no list holds it. A single-page list gives {n, n}.
	 */
	static int[] findPageListRange(Hashtable<Integer, List<Page>> hash, Page page) {
		int min, max;
		int[] result;
		List<Page> list = findPageList(hash, page);
		if (list != null && !list.isEmpty()) {
			min = list.get(0).getNumber();
			max = list.size() > 1 ? list.get(list.size() - 1).getNumber() : min;
			result = new int[] {Math.min(min, max), Math.max(min, max) };
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * The lists do not overlap, so the order in which Hashtable returns them does not change the
	 * result.
	 */
	private static List<Page> findPageList(Hashtable<Integer, List<Page>> hash, Page page) {
		if (page != null && hash != null) {
			for (List<Page> list : hash.values()) {
				if (list.contains(page)) {
					return list;
				}
			}
		}
		return null;
	}

	/**
	 * Reads the page from the library item's stored number on first use or after a reset.
	 */
	private Page getCurrentPage() {
		if (currentPage == null) {
			currentPage = mIssue.getPage(mIssue.getMyLibraryItem().getCurrentPageNumber());
		}
		return currentPage;
	}

	/**
	 * Adds one row per section, each tagged with a holder carrying its page range. Tapping the
	 * selected row toggles the pages strip. Tapping another row makes its page current, selects
	 * it, opens the strip and notifies the listener later.
	 */
	private void buildSections() {
		OnClickListener click = new OnClickListener() {
			@Override
			public void onClick(final View v) {
				PageSliderSectionRowHolder viewHolder = (PageSliderSectionRowHolder) v.getTag();
				if (viewHolder.isSelected()) {
					if (pageSliderPages.getVisibility() == View.VISIBLE) {
						showItems(false);
					} else {
						showItems(true);
					}
				} else {
					boolean shown = pageSliderPages.getVisibility() == View.VISIBLE;
					final int oldPage = getCurrentPage().getNumber();
					currentPage = viewHolder.page;
					if (oldPage != viewHolder.page.getNumber()) { 
						mIssue.getMyLibraryItem().setCurrentPageNumber(viewHolder.page.getNumber());
					}
					lastScrollTouched = pageSliderSectionView.scrollView;
					// Passing true lets updateSelection leave a partly visible tapped row where it
					// is.
					updateSelection(true);
                    showItems(true);
                    handler.postDelayed(new Runnable() {
                    	public void run() {
                    		// The listener fires 100 ms later if the pages panel was already open,
                    		// otherwise 1000 ms later; not after a detach, which nulls the listener
                    		// and the row's page.
                    		if (listener != null && oldPage != viewHolder.page.getNumber()) {
                    			listener.onPageChanged();
                    		}
                    	};
                    }, shown ? 100 : 1000);
				}
			}
		};

		Page page = getCurrentPage();
		List<Page> uniqueSections = mIssue.getSections();
		Hashtable<Integer, List<Page>> hash = buildSectionHash();

		for (Page uniquePage : uniqueSections) {
			View view = LayoutInflater.from(GApp.sInstance).inflate(R.layout.page_slider_section_row, null);

			// A section with no page list gets a null range.
			PageSliderSectionRowHolder viewHolder = new PageSliderSectionRowHolder(view, uniquePage,  findPageListRange(hash, uniquePage));
			viewHolder.setIsSelected(page);
			view.setTag(viewHolder);			
			LayoutParams p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			pageSliderSectionView.scrollViewChild.addView(view, p);
			view.setOnClickListener(click);
		}
	}

    public interface Listener {
        void onPageChanged();
    }

    public void showItems(boolean show) {
    	showItems(show, false);
    }

    @SuppressWarnings("deprecation")
	public void showItems(boolean show, boolean updateSectionsOnly) {
        if (destroyInvoked) {
            return;
        }
    	if (show && !updateSectionsOnly && !loadedPages) {
    		return;
    	}
        final View view = updateSectionsOnly ? this : pageSliderPages;
        try {
            if (show && (view.getVisibility() == View.VISIBLE)) {
                return;
            }

            if (show) {
                view.setVisibility(View.VISIBLE);
                // Showing either target also makes the sections strip visible.
                pageSliderSectionView.setVisibility(View.VISIBLE);
                if (!updateSectionsOnly) {
                	loadPageImages();
                }
            }
        } finally {
            if (!show) {
                cancelTimer();
            } else {
                startTimer();
            }
        }

        if (show && !updateSectionsOnly) {
            updateSelection();
        }

        // setFillAfter keeps the end state of the animation. On hide, visibility becomes GONE only
        // when the animation ends.
        Animation animation = AnimationUtils.loadAnimation(GApp.sInstance, show ? R.anim.page_slider_show : R.anim.page_slider_hide);
        if (updateSectionsOnly) {
            // Section-only show and hide are shortened to 300 ms.
            animation.setDuration(300);
        }
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!show) {
                    pageSliderPages.setVisibility(View.GONE);

                    if (updateSectionsOnly) {
                        pageSliderSectionView.setVisibility(View.GONE);
                    } else {
                        // When the pages strip is hidden, pending loads are dropped and every
                        // thumbnail is unloaded to free memory.
                        synchronized (imagesRunnable) {
                            imagesRunnable.clear();
                            imagesRunnable.notifyAll();
                        }
                        ViewGroup viewGroup = (ViewGroup) pageSliderPages.scrollView.getChildAt(0);
                        for (int i = 0; i < viewGroup.getChildCount(); i++) {
                            ((PageSliderPagesRowPair) viewGroup.getChildAt(i)).sliderPages.loadImage(false);
                            ((PageSliderPagesRowPair) viewGroup.getChildAt(i)).sliderPagesNext.loadImage(false);
                        }
                    }
                    view.setVisibility(View.GONE);
                }
            }
        });
        // Cancels a running animation so a quick toggle starts from scratch.
        view.clearAnimation();
        view.startAnimation(animation);
    }

    /**
     * Returns the visible in-strip label for page's section. The half nearer the reading start is
     * checked first: the second half for right-to-left issues, the first half otherwise. Returns
     * null when neither matches or an argument is null.
     */
    private TextView getTextView(PageSliderPagesRowPair view, Page page) {
    	TextView textView = null;
    	if (view != null && page != null) {
    		if (mIssue.isRightToLeft()) {
    			if (view.pageNext != null && view.pageNext.getSection().equals(page.getSection())
    					&& view.txtSliderPageGroupNameNext.getVisibility() == View.VISIBLE) {
    				textView = view.txtSliderPageGroupNameNext;
    			} else if (view.page != null && view.page.getSection().equals(page.getSection())
    					&& view.txtSliderPageGroupName.getVisibility() == View.VISIBLE) {
    				textView = view.txtSliderPageGroupName;
    			}
    		} else {
    			if (view.page != null && view.page.getSection().equals(page.getSection())
    					&& view.txtSliderPageGroupName.getVisibility() == View.VISIBLE) {
    				textView = view.txtSliderPageGroupName;
    			} else if (view.pageNext != null && view.pageNext.getSection().equals(page.getSection())
    					&& view.txtSliderPageGroupNameNext.getVisibility() == View.VISIBLE) {
    				textView = view.txtSliderPageGroupNameNext;
    			}
    		}
    	}
    	return textView;
    }
    
    private void updateSelection() {
    	updateSelection(false);
    }
    
    /**
     * Clearing lastScrollTouched keeps the scrolls started here from being mirrored. Each section
     * row is marked against the current page, and the selected name gets vertical padding. The
     * sections strip scrolls unless the row is in view. If the pages strip is showing, each pair
     * updates its selection and the current pair is scrolled into view. The arrow highlights are
     * then refreshed.
     */
    private void updateSelection(boolean sectionClick) {
    	if (mIssue == null) {
    		return;
    	}
        Page page = getCurrentPage();
        lastScrollTouched = null;
        for (int i = 0; i < pageSliderSectionView.scrollViewChild.getChildCount(); i++) {
        	View view = pageSliderSectionView.scrollViewChild.getChildAt(i);
        	PageSliderSectionRowHolder viewHolder = (PageSliderSectionRowHolder) view.getTag();
        	viewHolder.setIsSelected(page);
        	if (!viewHolder.isSelected()) {
        		viewHolder.pageSliderSectionName.setPadding(viewHolder.pageSliderSectionName.getPaddingLeft(), 0,
        				viewHolder.pageSliderSectionName.getPaddingRight(), 0);
        	} else {
		        int v = GApp.sInstance.getResources().getDimensionPixelSize(R.dimen.slider_selected_padding_top);
		        viewHolder.pageSliderSectionName.setPadding(viewHolder.pageSliderSectionName.getPaddingLeft(), v, 
		        		viewHolder.pageSliderSectionName.getPaddingRight(), v);
        	}
	        if (viewHolder.isSelected()) {
		        int l = pageSliderSectionView.scrollView.getScrollX();
		        int r = l + pageSliderSectionView.scrollView.getWidth();
		        boolean inScrollBoundsLeft = (view.getLeft() + viewHolder.pageSliderSectionName.getPaddingLeft() >= l) 
		        		&& (view.getLeft() + viewHolder.pageSliderSectionName.getPaddingLeft() <= r);
		        boolean inScrollBoundsRight = (view.getRight() - viewHolder.pageSliderSectionName.getPaddingRight() >= l) 
		        		&& (view.getRight() - viewHolder.pageSliderSectionName.getPaddingRight() <= r);
		        
		        // scroll unless fully visible, or partly visible after a section click
		        if (!(inScrollBoundsLeft && inScrollBoundsRight)
		        		&& !((inScrollBoundsLeft || inScrollBoundsRight) && sectionClick)) {
			        if (i == 0) {
			        	pageSliderSectionView.scrollView.smoothScrollTo(0, 0);
			        } else {
			        	// Centres the row. For example, a 400 px strip and a 100 px row give an
			        	// offset of 150. A row wider than the strip gets an offset of 0, which
			        	// becomes minus half the name's left padding.
			        	int offset = (pageSliderSectionView.scrollView.getWidth() - view.getWidth()) / 2;
			        	offset = Math.max(0, offset);
			        	if (offset == 0) {
			        		offset = -viewHolder.pageSliderSectionName.getPaddingLeft()/2;
			        	}
			        	pageSliderSectionView.scrollView.smoothScrollTo(view.getLeft() - offset, 0);
			        }
		        }
	        }
        }
        if (pageSliderPages.getVisibility() == View.VISIBLE) {
	        for (int i = 0; i < pageSliderPages.scrollViewChild.getChildCount(); i++) {
	        	PageSliderPagesRowPair view = (PageSliderPagesRowPair) pageSliderPages.scrollViewChild.getChildAt(i);
	            view.buildSelection(page);
	            // Compares Page references, not page numbers.
	            if (view.page == page || view.pageNext == page) {
	                int l = pageSliderPages.scrollView.getScrollX();
	                int r = l + pageSliderPages.scrollView.getWidth();
	                if (view.getLeft() < l || 
	                		view.getLeft() > r || 
                			(view.getRight() + view.sliderPages.padding) < l || 
                			(view.getRight() + view.sliderPages.padding) > r) {
	                	// Scrolls by the smaller of the two edge distances, plus padding. For
	                	// example, a pair starting 50 px before the visible area scrolls left by
	                	// 50 plus padding.
	                	int l1 = (view.getLeft() + view.sliderPages.padding) - l;
	                	int r1 = r - (view.getRight() + view.sliderPages.padding);
	                	int m = Math.min(Math.abs(l1), Math.abs(r1));
	                	if (m == Math.abs(l1)) {
	                		pageSliderPages.scrollView.smoothScrollTo(pageSliderPages.scrollView.getScrollX() - m - view.sliderPages.padding, 0);
	                	} else {
	                		pageSliderPages.scrollView.smoothScrollTo(pageSliderPages.scrollView.getScrollX() + m + view.sliderPages.padding, 0);
	                	}
	                }
	            }
	        }
        }
        updateNavigationButtons();
    }

	/**
	 * For outside page changes: drops the cached page so the library item's number is read again,
	 * then reselects.
	 */
	public void onPageChanged() {
		lastScrollTouched = pageSliderPages.scrollView;
		currentPage = null;
		updateSelection();
	}

	/**
	 * A touch above the slider, between the top of the display and this view's height from its
	 * bottom, shortens a pending hide to 300 ms. This happens only while the pages strip is
	 * showing and more than 500 ms of the countdown remain. A hide due in 400 ms is left alone.
	 */
	public void handleOutsideClick(MotionEvent ev) {
		if (this.getVisibility() != View.VISIBLE || pageSliderPages.getVisibility() != View.VISIBLE) {
			return;
		}
		
		WindowManager wm = (WindowManager) GApp.sInstance.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (ev.getY() > 0 && ev.getY() < (display.getHeight() - this.getHeight()) 
				&& hidePagesTime > 0 
				&& System.currentTimeMillis() + CLICK_OUTSIDE_DELAY_TIME_MILLISECONDS + 200 < hidePagesTime) {
				startTimer(CLICK_OUTSIDE_DELAY_TIME_MILLISECONDS);
			}
	}

	public boolean isPageSliderViewVisible() {
		return pageSliderPages.getVisibility() == View.VISIBLE;
	}
}
