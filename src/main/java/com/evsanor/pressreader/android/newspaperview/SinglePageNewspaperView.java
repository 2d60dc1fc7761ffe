/*
 * Displays one newspaper page at a time at fit-width scale, with panning, pinch zoom, flings and
 * animated turns to the neighbouring page. The page on screen lives in mDisplayBox and the
 * neighbour being slid in lives in mSiblingBox. Scrolls fill the sibling, onDraw paints it in the
 * gap beside the current page, and when a page-turn animation ends the sibling becomes the display
 * box and setCurrentPage resets scale and offsets. The offsets mX and mY and the scale
 * mCurrentScale are shared by drawing, tap-to-page coordinate mapping and the clamping in updateX
 * and updateY. Touches go first to TouchEventListener for two-finger scaling, then to the
 * GestureDetector built by initGestures, which is rebuilt after each zoom animation.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Page;

import java.lang.reflect.Method;

public class SinglePageNewspaperView extends BaseRenderView {
	public static final String TAG = SinglePageNewspaperView.class.getSimpleName();
	/**
	 * Box for the page currently on screen; it is replaced by the sibling object when a page turn
	 * finishes.
	 */
	private SinglePageDisplay mDisplayBox;
	/**
	 * Box for the neighbouring page drawn beside the current one; after a page turn it refers to
	 * the same object as mDisplayBox until initSiblingNext or initSiblingPrev allocates a fresh
	 * one.
	 */
	private SinglePageDisplay mSiblingBox;
	private GestureDetector mGestureDetector;
	
	public SinglePageNewspaperView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGestures();
	}

	@Override
	public void initPageDisplay() {
		mDisplayBox = new SinglePageDisplay();
		mSiblingBox = new SinglePageDisplay();
	}

	@Override
	public void setCurrentPage(Page page) {
		// Resets to fit-width: the default scale is the view width divided by the page width, mX
		// becomes getCenterDx (0 in this class) and the page is scrolled to its top.
		mCurrentPage = page;
		mDisplayBox.setPages(page, null);
		mDisplayBox.recalculateScale();
		mNewPageSelected = true;
		mCurrentScale = mDisplayBox.getDefaultScale();
		mX = mDisplayBox.getCenterDx();
		mY = 0;
		addHighlights();
		invalidate();
		if (mOnPageChangedListener != null) {
			mOnPageChangedListener.onPageChanged(page);
		}
	}

	protected void addHighlights() {
		if (mHighlightTitles) {
			mDisplayBox.addHighlights();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mDisplayBox.mCurrentPage.mPage != null) {
			final SinglePageDisplay display = mDisplayBox;
			
			// The current page is drawn at the shared offset and scale, shifted down by the top
			// padding, with usePdf true.
			display.onDraw(canvas, mX, mY + getPaddingTop(), mCurrentScale, true);
			
			if (!isScaling() && mHighlightCurrentArticle) {
				// The article rectangle origin is mapped from page units to view pixels by scaling
				// it and adding the page offset.
				drawHighlightCurrentArticle(canvas, mX + mCurrentPage.getRect().x * mCurrentScale, 
						mY + getPaddingTop() + 
						mCurrentPage.getRect().y * mCurrentScale, mCurrentScale);
			}
			
			if (!isScaling()) {
				final int viewWidth = getViewWidth();
				final int pageWidth = display.getPageViewWidth();
				final int dx = (int) (mX - display.getCenterDx());
				// draw the neighbouring page when the current one is scrolled away from the edge
				if ((dx + DELIMITER_WIDTH + 2 * display.getCenterDx() + pageWidth < viewWidth && !mCurrentPage.isLastPage()) || 
					(dx > DELIMITER_WIDTH && !mCurrentPage.isFirstPage())) {
					SinglePageDisplay sibling = mSiblingBox;
					// Because getCenterDx returns 0, the gap starts as the larger of
					// DELIMITER_WIDTH and 0. The sibling is then placed left of the page when the
					// page has moved right, or after the page's right edge plus the gap when it
					// has moved left.
					float xs = Math.max(DELIMITER_WIDTH, sibling.getCenterDx(sibling.getDefaultScale()) - display.getCenterDx());
					if (dx >= DELIMITER_WIDTH) {
						xs = mX - xs - sibling.getPageViewWidth(sibling.getDefaultScale()) - display.getCenterDx();
					} else if (dx <= -DELIMITER_WIDTH) {
						xs = mX + xs + display.getPageViewWidth() + display.getCenterDx();
					}
					// The sibling is drawn at its own fit-width scale, at the top with no vertical
					// scroll, and with usePdf false.
					sibling.onDraw(canvas, xs, getPaddingTop(), sibling.getDefaultScale(), false);
				}
			}
			
			super.onDraw(canvas);
		}
	}

	@Override
	public void restore() {
		// Animates back to the fit-width scale at offset 0,0; when it finishes, scaling ends,
		// touches are processed again and gestures are rebuilt.
		Animation animation = new ZoomAnimation(0, 0, mDisplayBox.getDefaultScale());
		animation.setDuration(ZOOM_ANIMATION_DURATION);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				setIsScaling(false);
				mProcessOnTouchEvents = true;
				initGestures();
			}
		});
		startAnimation(animation);
	}

	@Override
	public void scroll(float dx, float dy) {
		mX += dx;
		mY += dy;
		// The last step is kept in mScrollX and mScrollY; clamping then runs on x before y, and
		// listeners are told of the new position.
		mScrollX = dx;
		mScrollY = dy;
		updateX();
		updateY();
		onScrollPositionChanged();
		invalidate();
	}

	@Override
	public float getDisplayBoxWidth() {
		return mDisplayBox.getPageViewWidth();
	}

	@Override
	public float getDisplayBoxHeight() {
		return mDisplayBox.getPageViewHeight();
	}

	private void updateX() {
		// Horizontal clamping applies only at the ends of the issue and not while scaling, so on
		// inner pages the page may move past the edge to reveal a neighbour. Example: view width
		// 1080, page width 2160 on the last page and mX -1300 give endX 860, so mX is pinned to
		// -1080.
		if (!isScaling()) {
			final Page currentPage = mDisplayBox.mCurrentPage.mPage;
			if (currentPage != null) {
				final float w = currentPage.getRect().getRectF(mCurrentScale).width();
				final float endX = this.mX + w;
				if (endX < getViewWidth() && currentPage.isLastPage()) {
					drawRightEdge();
					this.mX = getViewWidth() - w;
				} else if (this.mX > 0 && currentPage.isFirstPage()) {
					drawLeftEdge();
					this.mX = 0;
				}
			}
		}
	}

	private void updateY() {
		// Keeps mY between h minus the scaled page height and 0, pinning to the top when the page
		// is shorter than the view. Example: h 1000 and page height 1500 allow mY from -500 to 0,
		// so mY -700 is set to -500.
		int h = getViewHeight();
		int ph = mDisplayBox.getPageViewHeight(mCurrentScale);
		if (mY > 0 || ph < h) {
			drawTopEdge();
			mY = 0;
		} else if (mY < h - mDisplayBox.getPageViewHeight(mCurrentScale)) {
			drawBottomEdge();
			mY = h - mDisplayBox.getPageViewHeight(mCurrentScale);
		}
	}

	@Override
	public boolean showNext() {
		boolean processed = false;
		if (mCurrentPage != null && !mCurrentPage.isLastPage()) {
			Animation animation = getAnimation();
			// A new page turn starts only when no animation is running, so repeated calls during a
			// slide return false.
			if (animation == null || animation.hasEnded()) {
				initSiblingNext();
				// Distance to slide left, measured from the current mX: in zoom mode the rest of
				// the scaled page plus the gap, otherwise one view width plus the gap.
				float w = mX;
				if (isInZoomMode()) {
					w += mDisplayBox.getPageViewWidth() + DELIMITER_WIDTH;
				} else {
					w += getViewWidth() + DELIMITER_WIDTH - mDisplayBox.getCenterDx() - mSiblingBox.getCenterDx(mSiblingBox.getDefaultScale());
				}
				clearAnimation();
				animation = new ScrollAnimation(-w, 0);
				animation.setDuration(SCROLL_ANIMATION_DURATION);
				animation.setInterpolator(new DecelerateInterpolator());
				animation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						// The old page is recycled and the sibling object takes its place;
						// mSiblingBox still points to that object, which the initSibling methods
						// check for.
						mDisplayBox.recycle();
						mDisplayBox = mSiblingBox;
						setCurrentPage(mDisplayBox.mCurrentPage.mPage);
					}

					public void onAnimationRepeat(Animation animation) {
					}
				});
				startAnimation(animation);
				processed = true;
			}
		}
		return processed;
	}

	@Override
	public boolean showPrev() {
		boolean processed = false;
		if (mCurrentPage != null && !mCurrentPage.isFirstPage()) {
			Animation animation = getAnimation();
			if (animation == null || animation.hasEnded()) {
				initSiblingPrev();
				// Distance to slide right: in zoom mode one view width plus the gap, which matches
				// the fit-width sibling's width; otherwise the page width plus the gap. Both start
				// from the negated mX, so a page already pulled right moves less.
				float w = -mX;
				if (isInZoomMode()) {
					w += getViewWidth() + DELIMITER_WIDTH;
				} else {
					w += mDisplayBox.getPageViewWidth()
					+ mDisplayBox.getCenterDx()
					+ DELIMITER_WIDTH 
					+ mSiblingBox.getCenterDx(mSiblingBox.getDefaultScale());
				}
				clearAnimation();
				animation = new ScrollAnimation(w, 0);
				animation.setDuration(SCROLL_ANIMATION_DURATION);
				animation.setInterpolator(new DecelerateInterpolator());
				animation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						mDisplayBox.recycle();
						mDisplayBox = mSiblingBox;
						setCurrentPage(mDisplayBox.mCurrentPage.mPage);
					}

					public void onAnimationRepeat(Animation animation) {
					}
				});
				startAnimation(animation);
				processed = true;
			}
		}
		return processed;
	}
	
	private void initSiblingNext() {
		// After a page turn both fields hold the same object, so a fresh box is needed or filling
		// the sibling would overwrite the page on screen.
		if (mSiblingBox == mDisplayBox) {
			mSiblingBox = new SinglePageDisplay();
		}
		// Filled with the page after the current one; on the last page the sibling keeps whatever
		// it held.
		if (mCurrentPage != null && !mCurrentPage.isLastPage()) {
			if (isRightToLeftOrientation()) {
				mSiblingBox.setPages(mCurrentPage.getNextPage(), null);
			} else {
				mSiblingBox.setPages(mCurrentPage.getNextPage(), null);
			}
		}
	}

	private void initSiblingPrev() {
		if (mSiblingBox == mDisplayBox) {
			mSiblingBox = new SinglePageDisplay();
		}
		// Filled with the page before the current one; on the first page the sibling is left
		// unchanged.
		if (mCurrentPage != null && !mCurrentPage.isFirstPage()) {
			if (isRightToLeftOrientation()) { 
				mSiblingBox.setPages(mCurrentPage.getPrevPage(), null);
			} else {
				mSiblingBox.setPages(mCurrentPage.getPrevPage(), null);
			}
		}
	}
	
	@Override
	protected void initGestures() {
		// Builds a new detector on each call and installs a new touch listener, whose constructor
		// resets the scaling flag.
		mGestureDetector = new GestureDetector(getContext(), new GestureListener());
		mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mCurrentPage != null) {
					if (mHighlightTitles && mOnArticleClickedListener != null) {
						Page page = mDisplayBox.mCurrentPage.mPage;
						if (page == null) {
							page = mCurrentPage;
						}
						// Raw screen coordinates are turned into unscaled page coordinates by
						// removing the offset and padding and dividing by the scale. Example: rawX
						// 600, mX -200 and scale 2 give x 400.
						float x = (e.getRawX() - mX) / mCurrentScale;
						float y = (e.getRawY() - getPaddingTop() - mY) / mCurrentScale;
						// A hit on an article consumes the tap; otherwise the tap falls through to
						// the page-clicked listener.
						if (processSingleTap(page, x, y)) {
							return true;
						}
					}
					if (mOnPageClickedListener != null) {
						mOnPageClickedListener.onPageClicked(mCurrentPage);
						return true;
					}
				}
				return false;
			}

			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}

			public boolean onDoubleTap(MotionEvent e) {
				boolean processed = false;
				onScrollPositionChanged();
				// Double taps on the top padding area, or before a page is set, are ignored.
				if (mCurrentPage != null && !(e.getRawY() <= getPaddingTop())) {
					// Non-PDF issues whose library item has no zooms only show a tip instead of
					// zooming.
					if (!isPdf() && !SinglePageNewspaperView.this.mCurrentPage.getIssue().getMyLibraryItem().hasZooms()) {
						showNoZoomsTip();
					} else {
						processed = handleDoubleTap(mDisplayBox, true, null, e.getRawX(), e.getRawY());
					}
				}
				return processed;
			}
		});
		setOnTouchListener(new TouchEventListener());
	}
	
	@Override
	public void zoomArticle(Article article) {
		// Zooming to an article follows the same zoom check as a double tap; a null article does
		// nothing beyond that check.
		if (!isPdf() && !this.mCurrentPage.getIssue().getMyLibraryItem().hasZooms()) {
			showNoZoomsTip();
		} else if (article != null) {
			handleDoubleTap(mDisplayBox, true, article, 0, 0);
		}
	}
	
	@Override
	public void setPaddingTop(int top, int bottom) {
		// d is the change in top padding, old minus new; mY is shifted by it only when the page
		// has scrolled further than the new padding.
		final int d = getPaddingTop() - top;
		setPadding(0, top, 0, bottom);
		if (Math.abs(mY) > Math.abs(getPaddingTop())) {
			mY += d;
		}
		// The scale depends on the view width, so it is recalculated; outside zoom mode the page
		// returns to fit-width and mY is clamped again.
		mDisplayBox.recalculateScale();
		
		if (!isInZoomMode()) {
			mCurrentScale = mDisplayBox.getDefaultScale();
			mX = mDisplayBox.getCenterDx();
			updateY();
		}
		invalidate();
	}

	@Override
	public void setHighlightTitles(boolean highlightTitles) {
		super.setHighlightTitles(highlightTitles);
		addHighlights();
	}

	@Override
	public boolean isSinglePageMode() {
		return true;
	}

	@Override
	public boolean isInZoomMode() {
		// Zoomed means any scale above the fit-width minimum.
		return mDisplayBox.isInZoomMode(mCurrentScale);
	}

	@Override
	public void setScale(ScaleParams params) {
		// Touch handling is switched off during the animated zoom and restored, with new gestures,
		// in onAnimationEnd.
		setIsScaling(true);
		mProcessOnTouchEvents = false;
		clearAnimation();

		ZoomAnimation animation = new ZoomAnimation(params.x, params.y, params.scale);
		animation.setDuration(ZOOM_ANIMATION_DURATION);
		animation.setInterpolator(new DecelerateInterpolator());
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				setIsScaling(false);
				mProcessOnTouchEvents = true;
				initGestures();
			}

			public void onAnimationRepeat(Animation animation) {
			}
		});
		startAnimation(animation);
	}
	
	@Override
	public void recycle() {
		// Only the displayed box is recycled here.
		if (mDisplayBox != null) {
			mDisplayBox.recycle();
		}
	}
	
	/**
	 * Wraps one page renderer and its fit-width minimum scale, which the view uses both as the
	 * default scale and as the lower bound for pinch zoom.
	 */
	private class SinglePageDisplay implements PageDisplayView {
		private BasePageDisplay mCurrentPage;
		private float mMinScale;

		public SinglePageDisplay() {
			mCurrentPage = createPageDisplay();
		}

		private void setPages(Page page, Page page2) {
			mCurrentPage.setPage(page);
			recalculateScale();
		}
		
		public BasePageDisplay[] getPageDisplay() {
			return mCurrentPage != null ? new BasePageDisplay[] { mCurrentPage } : null;
		}
		
		public void recalculateScale() {
			// Reset to 0 first so that a box without a page reports scale 0. Example: view width
			// 1080 and page rect width 540 give 2.0.
			mMinScale = 0;
			final float width = getViewWidth();
			if (mCurrentPage.mPage != null) {
				mMinScale = width / mCurrentPage.mPage.getRect().width;
			}
		}
		
		public void onDraw(Canvas canvas, float dx, float dy, float scale, final boolean usePdf) {
			if (mCurrentPage.mPage != null) {
				mCurrentPage.draw(canvas, scale, dx, dy, usePdf);
			}
		}
		
		public void recycle() {
			mCurrentPage.recycle();
		}
		
		public int getPageViewWidth() {
			return getPageViewWidth(mCurrentScale);
		}
		
		public int getPageViewWidth(float scale) {
			// Returns 0 when no page is set, so width-based offsets treat an empty box as zero
			// width.
			return mCurrentPage.mPage == null ? 0 : (int) mCurrentPage.mPage.getRect().getRectF(scale).width();
		}

		public int getPageViewHeight() {
			return getPageViewHeight(mCurrentScale);
		}

		public int getPageViewHeight(float scale) {
			return mCurrentPage.mPage == null ? 0 : (int) mCurrentPage.mPage.getRect().getRectF(scale).height();
		}
		
		public void addHighlights() {
			mCurrentPage.addHighlights();
		}

		public int getCenterDx(float scale) {
			// No horizontal centring is applied in single-page mode, so every getCenterDx term in
			// the view's arithmetic is zero.
			return 0;
		}

		public int getCenterDx() {
			return getCenterDx(mCurrentScale);
		}

		public float getDefaultScale(boolean fitWidth) {
			return mMinScale;
		}
		
		public float getDefaultScale() {
			return mMinScale;
		}

		public boolean isInZoomMode(float scale) {
			return scale > mMinScale;
		}
		
		public void recycleLastRenderViewportBitmap() {
			mCurrentPage.recycleTiles();
		}
	}

	private class GestureListener implements GestureDetector.OnGestureListener {
		
		public void onShowPress(MotionEvent e) {
		}
		
		/**
		 * Clearing the animation stops a fling or slide in progress. The neighbour to load is then
		 * picked: the previous page when the left edge would pass the gap, otherwise the next page
		 * when the page's right edge would come inside the view.
		 */
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			clearAnimation();
			if (mX - mDisplayBox.getCenterDx() - distanceX > DELIMITER_WIDTH) {
				initSiblingPrev();
			} else if (Math.abs(mX - mDisplayBox.getCenterDx() + mDisplayBox.getPageViewWidth() + distanceX) < getViewWidth()) {
				initSiblingNext();
			}
			// GestureDetector distances are the opposite of finger movement, hence the negation.
			scroll(-distanceX, -distanceY);
			return true;
		}

		public boolean onDown(MotionEvent e) {
			// Only a running fling is stopped by a new touch; page-turn and zoom animations
			// continue.
			Animation animation = getAnimation();
			if (animation != null && animation instanceof FlingAnimation) {
				clearAnimation();
			}
			return true;
		}

		public boolean onFling(MotionEvent ev1, MotionEvent ev2, float velocityX, float velocityY) {
			// Velocities are converted to density-independent units, ignored below 200 and clamped
			// to 2000 on each axis. Example: 3000 px/s at density 2 becomes 1500 and is kept.
			final float density = getContext().getResources().getDisplayMetrics().density;
			velocityX /= density;
			velocityY /= density;
			float maxDistance = Math.max(Math.abs(velocityX), Math.abs(velocityY));
			if (maxDistance < 200) {
				return false;
			}

			clearAnimation();

			if (velocityX > 2000) {
				velocityX = 2000;
			} else if (velocityX < -2000) {
				velocityX = -2000;
			}

			if (velocityY > 2000) {
				velocityY = 2000;
			} else if (velocityY < -2000) {
				velocityY = -2000;
			}
			
			// When zoomed, a mostly horizontal fling turns the page only if the matching page edge
			// is already inside the view; otherwise, or if the turn cannot start, it falls through
			// to an inertial pan.
			if (isInZoomMode() && Math.abs(velocityX) > Math.abs(velocityY)) {
				if (velocityX > 0 & mX > 0) {
					if (showPrev()) {
						return true;
					}
				}
				if (velocityX < 0 & mX + mDisplayBox.getPageViewWidth() < getViewWidth()) {
					if (showNext()) {
						return true;
					}
				}
			}
			
			// At fit-width scale, any mostly horizontal fling tries to turn the page.
			if (!isInZoomMode() && Math.abs(velocityX) > Math.abs(velocityY)) {
				if (velocityX > 0) {
					if (showPrev()) {
						return true;
					}
				}
				if (velocityX < 0) {
					if (showNext()) {
						return true;
					}
				}
			}

			FlingAnimation flingAnimation = new FlingAnimation(velocityX, velocityY);
			flingAnimation.setDuration(FLING_ANIMATION_DURATION);
			flingAnimation.setInterpolator(new DecelerateInterpolator());
			flingAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
				}

				public void onAnimationEnd(Animation animation) {
					// After the fling, adjustPosition corrects the position against the display
					// box.
					adjustPosition(mDisplayBox, true, false);
				}

				public void onAnimationRepeat(Animation animation) {
				}
			});
			startAnimation(flingAnimation);
			return true;
		}

		public void onLongPress(MotionEvent e) {
			// Long presses are ignored while touches are disabled or the view is hidden;
			// coordinates are mapped to the page as for single taps.
			if (mCurrentPage != null && mProcessOnTouchEvents && isShown()) {
				if (SinglePageNewspaperView.this.canHandleArticleLongTap() && mOnArticleClickedListener != null) {
					Page page = mDisplayBox.mCurrentPage.mPage;
					if (page == null) {
						page = mCurrentPage;
					}
					float x = (e.getRawX() - mX) / mCurrentScale;
					float y = (e.getRawY() - getPaddingTop() - mY) / mCurrentScale;
					processLongTap(e, page, x, mCurrentScale, y);
				}
			}
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
	}

	private class TouchEventListener implements View.OnTouchListener {
		/**
		 * d is the finger distance and point the midpoint at the last accepted pinch step.
		 */
		private float d;
		private PointF point;
		
		public TouchEventListener() {
			setIsScaling(false);
		}

		public boolean onTouch(View view, MotionEvent ev) {
			boolean processed = false;
			if (!mProcessOnTouchEvents) {
				return false;
			}
			// A second finger starts pinch scaling only when the two fingers are more than 32
			// pixels apart, which also keeps d away from zero in the scale division.
			if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
				if (ev.getPointerCount() >= 2) {
					d = (float) Math.sqrt((ev.getX(0) - ev.getX(1)) * (ev.getX(0) - ev.getX(1)) 
							+ (ev.getY(0) - ev.getY(1)) * (ev.getY(0) - ev.getY(1)));
					if (d > 32.0F) {
						point = new PointF((ev.getX(0) + ev.getX(1)) / 2, (ev.getY(0) + ev.getY(1)) / 2);
						setIsScaling(true);
						return true;
					}
				}
			} else {
				if (ev.getAction() == MotionEvent.ACTION_MOVE && isScaling()) {
					if (ev.getPointerCount() >= 2) {
						float newd = (float) Math.sqrt((ev.getX(0) - ev.getX(1)) * (ev.getX(0) - ev.getX(1)) 
								+ (ev.getY(0) - ev.getY(1)) * (ev.getY(0) - ev.getY(1)));
						if (newd > 32.0F) {
							// The scale follows half the relative change in finger distance.
							// Example: d 100 and newd 120 give a factor of 1.1, so scale 2.0
							// becomes 2.2.
							float newscale = mCurrentScale * (1 + (newd - d) / 2 / d);
							PointF newpoint = new PointF((ev.getX(0) + ev.getX(1)) / 2, (ev.getY(0) + ev.getY(1)) / 2);
							// Below the fit-width minimum the scale is clamped without scrolling.
							// At or above MAX_AVAILABLE_ZOOM nothing changes and d and point stay,
							// so the next step is measured from the last accepted distance.
							if (newscale < mDisplayBox.mMinScale) {
								newscale = mDisplayBox.mMinScale;
								mCurrentScale = newscale;
							} else if (newscale < MAX_AVAILABLE_ZOOM) {
								// The offset is chosen so that the page point under the old
								// midpoint ends up under the new midpoint after rescaling; scroll
								// then clamps it.
								float dx = newpoint.x - (point.x - mX) * newscale / mCurrentScale - mX;
								float dy = newpoint.y - (point.y - mY) * newscale / mCurrentScale - mY;
								mCurrentScale = newscale;
								scroll(dx, dy);
								point = newpoint;
								d = newd;
							}
							setIsScaling(true);
						}
					}
					return true;
				}
				// Lifting a finger ends the pinch, settles the page through adjustPosition and
				// disables touch handling for a short time.
				if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP && isScaling()) {
					setIsScaling(false);
					processed = adjustPosition(mDisplayBox, false, true);
					disableOnTouchEvents(128L);
					return true;
				}
			}
			// Events not used for scaling go to the gesture detector; an ACTION_UP it does not
			// consume lets adjustPosition settle the page.
			if (mGestureDetector != null) {
				if (mGestureDetector.onTouchEvent(ev)) {
					return true;
				}
			}
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				processed = adjustPosition(mDisplayBox, false, false);
			}
			return processed;
		}
	}
	
	@Override
	protected int getViewHeight() {
		int height;
		// In landscape the shorter side of the view is taken as its height and in portrait the
		// longer one, whichever way width and height are reported.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			height = Math.min(getWidth(), getHeight());
		} else {
			height = Math.max(getWidth(), getHeight());
		}
		// view not laid out yet: fall back to the display size
		if (height == 0) {
			final Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			height = Math.min(display.getWidth(), display.getHeight());
		}
		return height - getPaddingTop() - getPaddingBottom();
	}
	
	@Override
	protected int getViewWidth() {
		final int orient = getResources().getConfiguration().orientation;
		// The width comes from the default display rather than from this view's layout, so it is
		// available before layout.
		final Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight(); 
		if (width == 0 || height == 0) {
			// If the display reports a zero size, getRawWidth and getRawHeight are looked up by
			// reflection; any failure leaves the zero values in place.
			try {
				Method getRawWidth = Display.class.getMethod("getRawWidth");
				Method getRawHeight = Display.class.getMethod("getRawHeight");
				width = (Integer) getRawWidth.invoke(display);
				height = (Integer) getRawHeight.invoke(display);
			} catch (Exception e) {}
		}
		// Landscape takes the longer display side as the width and portrait the shorter.
		final int base = orient == Configuration.ORIENTATION_LANDSCAPE ? Math.max(width, height) : Math.min(width, height);
		return base - getPaddingLeft() - getPaddingRight();
	}
}
