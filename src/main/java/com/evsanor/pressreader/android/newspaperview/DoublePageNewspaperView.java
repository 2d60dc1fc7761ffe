/*
 * Renders a newspaper issue as two-page spreads in a zoomable, scrollable view. Each
 * DoublePageDisplay pairs a left and a right page display, scales the right page so its height
 * matches the left one, and derives the spread's size and default scales from that. mDisplayBox is
 * the spread on screen. mSiblingBox is filled by initSiblingNext or initSiblingPrev with the
 * neighbouring spread, drawn beside it when the user drags past an edge, and becomes mDisplayBox
 * when a page-turn scroll animation ends; setCurrentPage then rebuilds the spread and resets scale
 * and position. Touches go first to a pinch handler and then to a GestureDetector for drags,
 * flings and taps.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Page;

public class DoublePageNewspaperView extends BaseRenderView {

	public static final String TAG = "DoublePageZoomView";

	/**
	 * Spread on screen; mX, mY and mCurrentScale position and size this box.
	 */
	private DoublePageDisplay mDisplayBox;
	private GestureDetector mGestureDetector;
	/**
	 * Neighbouring spread. After a page turn it is the same object as mDisplayBox until
	 * initSiblingNext or initSiblingPrev replaces it.
	 */
	private DoublePageDisplay mSiblingBox;
	/**
	 * Chooses the default scale: fit-width when true, otherwise the min scale. It is restored per
	 * issue in setCurrentPage and saved when a pinch ends.
	 */
	private boolean mIsFitWidth;
	private Drawable mSpreadShadow;

    /**
     * Half width of the fold shadow in unscaled page units; onDraw multiplies it by the draw
     * scale.
     */
    private static final int PAGE_CENTRAL_BEND = 173;

    public DoublePageNewspaperView(Context context, AttributeSet attrs) {
		super(context, attrs);

        // Gestures are installed here, so touches are handled from the moment the view exists.
        mSpreadShadow = getResources().getDrawable(R.drawable.spread_shadow);
		initGestures();
	}

	/**
	 * Either page may be null: left-to-right puts the first page alone on the right, and
	 * right-to-left puts the last pages alone on the left.
	 */
	private class DoublePageDisplay implements PageDisplayView {

		private BasePageDisplay mLeftPage;
		private BasePageDisplay mRightPage;
		private float mMinScale;
		private float mFitWidthScale;

		public DoublePageDisplay() {
			mLeftPage = createPageDisplay();
			mRightPage = createPageDisplay();
		}

		private void setPages(Page leftPage, Page rightPage) {
			mLeftPage.setPage(leftPage);
			// The scales depend on the page sizes, so they must be recomputed after every page
			// change.
			mRightPage.setPage(rightPage);
			recalculateScale();
		}

		/**
		 * The min scale is the larger of the two height-fit ratios, capped at fit-width. Example:
		 * view 1920x1080, pages 1000x1400: min = 1080/1400 ≈ 0.77, fit-width = 1920/2000 = 0.96,
		 * min stays 0.77. With pages 1000x500, min would be 2.16 and is lowered to 0.96.
		 */
		public void recalculateScale() {
			mMinScale = 0;
			final float h = getViewHeight();
			final float w = getViewWidth();
			if (mLeftPage.mPage != null) {
				mMinScale = Math.max(mMinScale, h / mLeftPage.mPage.getRect().height);
			}
			if (mRightPage.mPage != null) {
				mMinScale = Math.max(mMinScale, h / mRightPage.mPage.getRect().height);
			}
			mFitWidthScale = w / getPageViewWidth(1);

			if (mMinScale > mFitWidthScale) {
				mMinScale = mFitWidthScale;
			}
		}

        @Override
		public void onDraw(Canvas canvas, float dx, float dy, float scale,
				boolean usePdf) {
			if (mLeftPage.mPage != null || mRightPage.mPage != null) {

				// When one page is missing, the present page's rect stands in for it, so the ratio
				// used for the right page becomes 1.
				RectF leftRect;
				if(mLeftPage.mPage == null) {
                    leftRect = mRightPage.mPage.getRect().getRectF(scale);
                } else {
				   leftRect = mLeftPage.mPage.getRect().getRectF(scale);
                }
				RectF rightRect = mRightPage.mPage == null ? mLeftPage.mPage.getRect().getRectF(scale) : mRightPage.mPage.getRect().getRectF(scale);

                mLeftPage.draw(canvas, scale, dx, dy, usePdf);
                // The right page starts at the left page's scaled width and is scaled to the left
                // page's height. Example: heights 1400 and 1000 at scale 0.5 give 700 and 500, so
                // the right page is drawn at 0.5 × 700 / 500 = 0.7, which is 700 tall.
                mRightPage.draw(canvas, scale * leftRect.height() / rightRect.height(), dx + leftRect.width(), dy, usePdf);

                if (isPdf()) {
                    // The shadow is centred on the fold at dx plus the left width and spans
                    // PAGE_CENTRAL_BEND × scale on each side, from dy down to the view height
                    // minus dy.
                    mSpreadShadow.setBounds((int) (leftRect.width() + dx - PAGE_CENTRAL_BEND * scale),
                            Math.round(dy),
                            (int) (leftRect.width() + dx + PAGE_CENTRAL_BEND * scale),
                            getHeight() - Math.round(dy));
                    mSpreadShadow.setAlpha(180);
                    mSpreadShadow.draw(canvas);
                }
			}
		}

        @Override
        public void recycle() {
            mLeftPage.recycle();
            mRightPage.recycle();
        }

        @Override
		public int getPageViewWidth() {
			// Uses the view's current scale, even when called on the sibling box.
			return getPageViewWidth(mCurrentScale);
		}

        @Override
		public int getPageViewWidth(float scale) {
			int w = 0;
			if (mLeftPage.mPage == null && mRightPage.mPage == null) {
				w = 0;
			} else {
				Page page = mLeftPage.mPage != null ? mLeftPage.mPage : mRightPage.mPage;
				RectF rect = page.getRect().getRectF(scale);
				float width = rect.width();
				// the right page is scaled to the height of the left one
				Page rightPage = mRightPage.mPage != null ? mRightPage.mPage : mLeftPage.mPage;
				rect = rightPage.getRect().getRectF(page.getRect().height
						* scale / rightPage.getRect().height);
				w = (int) (width + rect.width());
			}
			return w;
		}


		public int getPageViewHeight() {
			return getPageViewHeight(mCurrentScale);
		}

        @Override
		public int getPageViewHeight(float scale) {
			int h = 0;
			if (mLeftPage.mPage == null && mRightPage.mPage == null) {
				h = 0;
			} else {
				Page page = mLeftPage.mPage != null ? mLeftPage.mPage : mRightPage.mPage;
				RectF rect = page.getRect().getRectF(scale);
				h = (int) rect.height();
			}
			return h;
		}

        @Override
		public void addHighlights() {
			mLeftPage.addHighlights();
			mRightPage.addHighlights();
		}

		/**
		 * Left margin that centres the spread, truncated by integer division; it is 0 once zoomed
		 * past fit-width. Example: view 1920, spread 1544: (1920 - 1544) / 2 = 188.
		 */
		public int getCenterDx(float scale) {
			return isInZoomMode(scale) ? 0
					: (getViewWidth() - getPageViewWidth(scale)) / 2;
		}

		public int getCenterDx() {
			return getCenterDx(mCurrentScale);
		}

        @Override
		public float getDefaultScale(boolean fitWidth) {
			return fitWidth ? mFitWidthScale : mMinScale;
		}

        /**
         * The comparison is strict, so exactly fit-width still counts as not zoomed, and the
         * spread stays centred.
         */
        @Override
		public boolean isInZoomMode(float scale) {
			return scale > mFitWidthScale;
		}

		public void recycleLastRenderViewportBitmap() {
			mLeftPage.recycleTiles();
			mRightPage.recycleTiles();
		}

		public BasePageDisplay[] getPageDisplay() {
			// A new array on each call: index 0 is the left page display, index 1 the right.
			return new BasePageDisplay[] { mLeftPage, mRightPage };
		}
	}

    @Override
	public void initPageDisplay() {
		// Two separate boxes, so the sibling can be filled without touching the box on screen.
		mDisplayBox = new DoublePageDisplay();
		mSiblingBox = new DoublePageDisplay();
	}

    @Override
	public void setCurrentPage(Page page) {
		if (page == null) {
			Log.e(TAG, "page = null");
			return;
		}

		// A page other than 1 stands for its spread's even page, as in NewspaperView.getLeftPageNumber.
		int leftpage = page.getNumber() / 2 * 2;
        if (page.getNumber() != leftpage) {
            if (isRightToLeftOrientation()) {
                if (!page.isLastPages()) {
                    page = page.getIssue().getPages().get(leftpage - 1);
                }
            } else if (!page.isFirstPage()) {
                page = page.getIssue().getPages().get(leftpage - 1);
            }
        }

		// The normalised page must be stored first, because restoreFitWidth reads the issue from
		// mCurrentPage.
		mCurrentPage = page;
		// Right to left, the page is the right half of (previous, page), or alone on the left when
		// isLastPages is true. Left to right, it is the left half of (page, next), or alone on the
		// right when it is the first page.
		if (isRightToLeftOrientation()) {
            if (page.isLastPages()) {
                mDisplayBox.setPages(page, null);
            } else {
                mDisplayBox.setPages(page.getPrevPage(), page);
            }
        } else if (page.isFirstPage()) {
            mDisplayBox.setPages(null, page);
        } else {
            mDisplayBox.setPages(page, page.getNextPage());
        }
        mNewPageSelected = true;

		mIsFitWidth = restoreFitWidth();
		// Each page change resets the zoom to the default scale, centres the spread horizontally
		// and scrolls it to the top.
		mCurrentScale = mDisplayBox.getDefaultScale(mIsFitWidth);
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
	protected int getViewHeight() {
		// The shorter side is the height whatever the device orientation. Before layout the size
		// is 0, so the display size is used instead. Example: a 1080x1920 view gives 1080 minus
		// vertical padding.
		int h = Math.min(getWidth(), getHeight());
		if (h == 0) {
			WindowManager wm = (WindowManager) getContext()
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			h = Math.min(display.getWidth(), display.getHeight());
		}
		return h - getPaddingTop() - getPaddingBottom();
	}

    @Override
	protected int getViewWidth() {
		// The longer side, with the same fallback as getViewHeight, minus horizontal padding.
		int w = Math.max(getWidth(), getHeight());
		if (w == 0) {
			WindowManager wm = (WindowManager) getContext()
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			w = Math.max(display.getWidth(), display.getHeight());
		}
		return w - getPaddingLeft() - getPaddingRight();
	}

    @Override
	protected void onDraw(Canvas canvas) {

		if (mDisplayBox.mLeftPage.mPage != null
				|| mDisplayBox.mRightPage.mPage != null) {

			mDisplayBox.onDraw(canvas, mX + 0, (mY + getPaddingTop()),
					mCurrentScale, true);

			if (!isScaling() && mHighlightCurrentArticle) {
				// Highlight origin for an article on the left page: the page rect's offset scaled
				// and shifted by the scroll position and top padding.
				float x = mX + mCurrentPage.getRect().x * mCurrentScale;
				float y = mY + getPaddingTop() + mCurrentPage.getRect().y * mCurrentScale;
                float scale = mCurrentScale;
                if (mDisplayBox.mRightPage.mPage != null && mCurrentArticle.getPage().getNumber() == mDisplayBox.mRightPage.mPage.getNumber()) {
                    // For an article on the right page, the scale takes the same height ratio used
                    // in drawing, and x starts after the current page's scaled width.
                    scale = scale * mCurrentPage.getRect().height / mDisplayBox.mRightPage.mPage.getRect().height;
                    x = mCurrentPage.getRect().width * mCurrentScale + mX + mDisplayBox.mRightPage.mPage.getRect().x * scale;
                    y = mY + getPaddingTop() + mDisplayBox.mRightPage.mPage.getRect().y * mCurrentScale;
                }
					drawHighlightCurrentArticle(canvas, x, y, scale);
				}

			if (!isScaling()) {
				// dx is the drag away from the centred position. The sibling is drawn when the
				// right edge plus the delimiter gap comes inside the view before the last page, or
				// when the spread is dragged more than the gap to the right after the first page.
				int dx = (int) (mX - mDisplayBox.getCenterDx());
				if ((dx + DELIMITER_WIDTH + mDisplayBox.getCenterDx() * 2 + mDisplayBox.getPageViewWidth() < getViewWidth() && !mCurrentPage
						.isLastPage()) || (dx > DELIMITER_WIDTH && !mCurrentPage.isFirstPage())) {
					// Gap between the spreads: at least DELIMITER_WIDTH, or more when the
					// sibling's centring margin exceeds this spread's margin.
					float nextdx = Math.max(
							DELIMITER_WIDTH,
							mSiblingBox.getCenterDx(mSiblingBox
									.getDefaultScale(mIsFitWidth))
									- mDisplayBox.getCenterDx());
					if (dx >= DELIMITER_WIDTH) {
						// left
						nextdx = mX
								- nextdx
								- mSiblingBox.getPageViewWidth(mSiblingBox
										.getDefaultScale(mIsFitWidth))
								- mDisplayBox.getCenterDx();
					} else if (dx <= -DELIMITER_WIDTH) {
						// right
						nextdx = mX
								+ nextdx
								+ mDisplayBox.getPageViewWidth()
								+ mDisplayBox.getCenterDx();
					}

					// The sibling is drawn at its own default scale, with its top at the padding,
					// and does not follow mY.
					mSiblingBox
							.onDraw(canvas, nextdx, getPaddingTop(), mSiblingBox
									.getDefaultScale(mIsFitWidth), false);
				}
			}
			super.onDraw(canvas);
		}

	}

    @Override
	public void restore() {
		Animation a = new ZoomAnimation(0, 0, mDisplayBox
				.getDefaultScale(mIsFitWidth));
		a.setDuration(ZOOM_ANIMATION_DURATION);
		a.setInterpolator(new DecelerateInterpolator());

		a.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				DoublePageNewspaperView.this.setIsScaling(false);
				DoublePageNewspaperView.this.mProcessOnTouchEvents = true;
				initGestures();
			}
		});

		startAnimation(a);
	}

    @Override
	public void setScale(ScaleParams scaleParams) {
		// Pinch and drag handling are blocked while the zoom animates. Any running animation is
		// cleared first, so only this one's end listener restores touch handling.
		setIsScaling(true);
		mProcessOnTouchEvents = false;
		clearAnimation();
		Animation a = new ZoomAnimation(scaleParams.x, scaleParams.y,
				scaleParams.scale);
		a.setDuration(ZOOM_ANIMATION_DURATION);
		a.setInterpolator(new DecelerateInterpolator());
		a.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				setIsScaling(false);
				mProcessOnTouchEvents = true;
				initGestures();
			}
		});

		startAnimation(a);
	}

    @Override
	public void scroll(float dx, float dy) {
		mX += dx;
		mY += dy;
		// The last delta is kept in mScrollX and mScrollY. The offsets are clamped before
		// listeners are told, so they see the clamped position.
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

	/**
	 * Clamps only one-page spreads, and only outside a pinch; two-page spreads are left to
	 * adjustPosition. Zoomed past the view width, the empty half is kept off screen: a lone right
	 * page starts at x 0, and a lone left page ends at the view's right edge.
	 */
	private void updateX() {
		if (!isScaling()) {
			if (isInZoomMode()) {
				if (mDisplayBox.mLeftPage.mPage == null
						&& mDisplayBox.mRightPage.mPage != null) {
					float pageWidth = mDisplayBox.mRightPage.mPage.getRect()
							.getRectF(mCurrentScale).width();
					if (pageWidth > getViewWidth()
							&& mX + pageWidth > 0) {
						drawLeftEdge();
						mX = -pageWidth;
					}
				}

				if (mDisplayBox.mLeftPage.mPage != null
						&& mDisplayBox.mRightPage.mPage == null) {
					float pageWidth = mDisplayBox.mLeftPage.mPage.getRect()
							.getRectF(mCurrentScale).width();
					if (pageWidth > getViewWidth()
							&& -mX + getViewWidth() > pageWidth) {
						drawRightEdge();
						mX = getViewWidth() - pageWidth;
					}

				}
			} else {

				// Not zoomed, a lone right page cannot move right past its centred position, and a
				// lone left page cannot move left past it.
				if (mDisplayBox.mLeftPage.mPage == null
						&& mDisplayBox.mRightPage.mPage != null) {
					if (mX - mDisplayBox.getCenterDx() > 0) {
						drawLeftEdge();
						mX = mDisplayBox.getCenterDx();
					}
				} else if (mDisplayBox.mLeftPage.mPage != null
						&& mDisplayBox.mRightPage.mPage == null) {
					if (mX - mDisplayBox.getCenterDx() < 0) {
						drawRightEdge();
						mX = mDisplayBox.getCenterDx();
					}
				}
			}
		}
	}

	/**
	 * A spread shorter than the view, or one pulled down past 0, is pinned to the top. Otherwise
	 * its bottom may not rise above the view's bottom. Example: view 1080, spread 1500 gives an mY
	 * range of -420 to 0.
	 */
	private void updateY() {
		int h = getViewHeight();
		int pageViewHeight = mDisplayBox.getPageViewHeight(mCurrentScale);

		if (mY > 0 || pageViewHeight < h) {
			drawTopEdge();
			mY = 0;
		} else if (mY < h - mDisplayBox.getPageViewHeight(mCurrentScale)) {
			drawBottomEdge();
			mY = h - mDisplayBox.getPageViewHeight(mCurrentScale);
		}

	}

    @Override
	public boolean showNext() {

        // Returns false at the last pages or while a non-ended animation runs; onFling then falls
        // back to a plain fling.
        if (mCurrentPage == null || mCurrentPage.isLastPages()) {
			return false;
		}

		Animation currentAnim = getAnimation();
		if (currentAnim == null || currentAnim.hasEnded()) {
			initSiblingNext();
			float dx = mX;
			// Zoomed, the spread scrolls its full width past its current x, plus the delimiter in
			// fit-width mode. Not zoomed and centred (mX equal to the centring margin), the
			// distance is the view width plus DELIMITER_WIDTH minus the sibling's centring margin,
			// so the sibling lands centred.
			if (isInZoomMode()) {
				dx = dx + mDisplayBox.getPageViewWidth() + (mIsFitWidth ? DELIMITER_WIDTH : 0);
			} else {
				dx = dx
						+ getViewWidth()
						+ DELIMITER_WIDTH - mDisplayBox.getCenterDx()
						- mSiblingBox.getCenterDx(mSiblingBox
								.getDefaultScale(mIsFitWidth));
			}
			clearAnimation();
			Animation a = new ScrollAnimation(-dx, 0);
			a.setDuration(SCROLL_ANIMATION_DURATION);
			a.setInterpolator(new DecelerateInterpolator());
			a.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The old box is released before the swap. Afterwards both fields point to the
					// same box, and setCurrentDisplayBoxPage re-applies the page rules and resets
					// scale and position.
					mDisplayBox.recycle();
					mDisplayBox = mSiblingBox;
					setCurrentDisplayBoxPage();
				}
			});
			startAnimation(a);
			return true;
		}
		return false;
	}

    @Override
	public boolean showPrev() {
        if (mCurrentPage == null || isFirstSpread()) {
			return false;
		}

		Animation currentAnim = getAnimation();
		if (currentAnim == null || currentAnim.hasEnded()) {
			initSiblingPrev();
			// Mirrors showNext with a positive distance: the current x is negated, and the spread
			// and the sibling's margins are added.
			float dx = -mX;
			if (isInZoomMode()) {
                dx = dx + getViewWidth() + (mIsFitWidth ? DELIMITER_WIDTH: 0);
			} else {
				dx = dx + mDisplayBox.getPageViewWidth()
						+ mDisplayBox.getCenterDx() + DELIMITER_WIDTH
						+ mSiblingBox.getCenterDx(mSiblingBox
								.getDefaultScale(mIsFitWidth));
			}
			clearAnimation();
			Animation a = new ScrollAnimation(dx, 0);
			a.setDuration(SCROLL_ANIMATION_DURATION);
			a.setInterpolator(new DecelerateInterpolator());
			a.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mDisplayBox.recycle();
					mDisplayBox = mSiblingBox;
					setCurrentDisplayBoxPage();
				}
			});
			startAnimation(a);
			return true;
		}
		return false;
	}

	/**
	 * Makes the display box's spread the current page. In right-to-left order setCurrentPage pairs a
	 * page with its previous page, so the right-hand page is passed to rebuild the same spread.
	 */
	private void setCurrentDisplayBoxPage() {
		if (isRightToLeftOrientation()) {
			setCurrentPage(mDisplayBox.mRightPage.mPage != null ? mDisplayBox.mRightPage.mPage
					: mDisplayBox.mLeftPage.mPage);
		} else {
			setCurrentPage(mDisplayBox.mLeftPage.mPage != null ? mDisplayBox.mLeftPage.mPage
					: mDisplayBox.mRightPage.mPage);
		}
	}

	/**
	 * True when no spread comes before the current one. Right to left, an odd page count pairs the
	 * highest page with the one below it in the first spread, whose page is then not the first page.
	 */
	private boolean isFirstSpread() {
		return mCurrentPage.isFirstPage() || (isRightToLeftOrientation() && !mCurrentPage.isLastPage()
				&& mCurrentPage.getPrevPage().isFirstPage());
	}

	private void initSiblingNext() {
		// A fresh box is made only when the sibling is still aliased to the displayed spread, so
		// the displayed box is never refilled.
		if (mSiblingBox == mDisplayBox) {
			mSiblingBox = new DoublePageDisplay();
		}

        if (mCurrentPage != null && mCurrentPage.getNextPage() != null) {

            Page nextpage = mCurrentPage.getNextPage();

            if (isRightToLeftOrientation()) {
                mSiblingBox.setPages(nextpage, nextpage.getNextPage());
            } else {

                if (nextpage.getNextPage() != null) {
                    // Left to right, the first page stands alone, so the next spread is (next,
                    // next + 1). Otherwise the current page is the left half and the next spread
                    // starts two pages on.
                    if (mCurrentPage.isFirstPage()) {
                        mSiblingBox.setPages(nextpage, nextpage.getNextPage());
                    } else {
                        mSiblingBox.setPages(nextpage.getNextPage(), nextpage.getNextPage().getNextPage());
                    }
                }
            }
        }
	}

	private void initSiblingPrev() {
		// Same aliasing check as initSiblingNext.
		if (mSiblingBox == mDisplayBox) {
			mSiblingBox = new DoublePageDisplay();
		}
        if (mCurrentPage != null && !isFirstSpread()) {

            if (isRightToLeftOrientation()) {
                // Right to left, a last page shown alone is preceded by (prev - 1, prev).
                // Otherwise the current page is the right half of (prev, page), so the previous
                // spread is the pair before prev.
                if (mCurrentPage.isLastPage()) {
                    mSiblingBox.setPages(mCurrentPage.getPrevPage().getPrevPage(), mCurrentPage.getPrevPage());
                } else {
                    mSiblingBox.setPages(mCurrentPage.getPrevPage().getPrevPage().getPrevPage(), mCurrentPage.getPrevPage().getPrevPage());
                }
            } else {
                // Left to right, page 2's previous spread is page 1 alone on the right, matching
                // setCurrentPage's first-page layout.
                if (mCurrentPage.getNumber() == 2) {
                    mSiblingBox.setPages(null, mCurrentPage.getPrevPage());
                } else {
                    mSiblingBox.setPages(mCurrentPage.getPrevPage().getPrevPage(), mCurrentPage.getPrevPage());
                }
            }
        }
	}

	private class GestureListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			// A finger down stops a fling. Returning true lets the touch listener claim the
			// gesture, so the following events arrive.
			Animation a = getAnimation();
			if (a != null && a instanceof FlingAnimation) {
				clearAnimation();
			}
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			final float density = getContext().getResources()
					.getDisplayMetrics().density;

			// Velocities are converted from pixels to density-independent units. Example: 3000
			// px/s at density 2 is 1500, above the 200 threshold and under the 2000 clamp.
			velocityX = velocityX / density;
			velocityY = velocityY / density;

			if (Math.max(Math.abs(velocityX), Math.abs(velocityY)) < 200) {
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

			// Zoomed, a mostly horizontal fling turns the page only once that spread edge is
			// already inside the view (left edge past 0, or right edge short of the view width).
			if (isInZoomMode() && Math.abs(velocityX) > Math.abs(velocityY)) {
				// EDGES
				if (velocityX > 0 & mX > 0) {
					if (showPrev()) {
						return true;
					}
				}

				if (velocityX < 0
						& mX + mDisplayBox.getPageViewWidth() < getViewWidth()) {
					if (showNext()) {
						return true;
					}
				}
			}

			// Not zoomed, any mostly horizontal fling turns the page; a vertical fling, or a turn
			// that showNext or showPrev refuses, falls through to a plain fling.
			if (!isInZoomMode() && Math.abs(velocityX) > Math.abs(velocityY)) {
				if (velocityX > 0) {
					if (showPrev()) {
						return true;
					}
				} else if (velocityX < 0) {
					if (showNext()) {
						return true;
					}
				}
			}

			FlingAnimation a = new FlingAnimation(velocityX, velocityY);
			a.setDuration(FLING_ANIMATION_DURATION);
			a.setInterpolator(new DecelerateInterpolator());
			a.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Position is corrected once the fling settles.
					adjustPosition(mDisplayBox, true, false);
				}
			});
			startAnimation(a);
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (mCurrentPage != null && mProcessOnTouchEvents && isShown() && canHandleArticleLongTap() && mOnArticleClickedListener != null) {
				Page page = mDisplayBox.mLeftPage.mPage != null ? mDisplayBox.mLeftPage.mPage
						: mCurrentPage;
				// Maps the raw screen point to page coordinates. Example: scale 0.5 with a
				// 1000-wide left page gives 500 on screen; rawX 700 and mX 100 give 600, which is
				// past 500, so the right page is hit at 100; heights 1400 and 1000 give a scale of
				// 0.7 and a page x of about 143.
				float eX = (e.getRawX() - mX);
				float tempS = mCurrentScale;
				float width = page.getRect().width * mCurrentScale;
				// check if click is on right page
				if (mDisplayBox.mRightPage.mPage != null && eX > width) {
					eX = eX - width;
					float dif = mDisplayBox.mLeftPage.mPage != null ? (float) mDisplayBox.mLeftPage.mPage
							.getRect().height
							/ (float) mDisplayBox.mRightPage.mPage.getRect().height
							: 1;
					tempS = mCurrentScale * dif;
					page = mDisplayBox.mRightPage.mPage;
				}

				eX = eX / tempS;
				float eY = e.getRawY() - getPaddingTop() - mY;
				eY = eY / tempS;
				processLongTap(e, page, eX, tempS, eY);
			}
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				 float distanceX, float distanceY) {
			clearAnimation();
			// The sibling is prepared before the scroll, so the redraw can show it: the previous
			// spread when the drag pulls more than the delimiter right of centre, the next one
			// when the right edge enters the view.
			if (mX - mDisplayBox.getCenterDx() - distanceX > DELIMITER_WIDTH) {
				// left border
				initSiblingPrev();
			} else if (Math.abs(mX - mDisplayBox.getCenterDx()
					+ mDisplayBox.getPageViewWidth() + distanceX) < getViewWidth()) {
				// right border
				initSiblingNext();
			}

			// GestureDetector reports distance as old minus new position, so it is negated to move
			// the content with the finger.
			scroll(-distanceX, -distanceY);
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

	}

	private class TouchEventListener implements View.OnTouchListener {

		/**
		 * Finger spread and midpoint from the last accepted pinch step.
		 */
		private float distance;
		private PointF point;

		public TouchEventListener() {
			// Each initGestures builds a new listener, so this also clears any stale scaling flag.
			setIsScaling(false);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Ignored during animated zooms and after disableOnTouchEvents, returning false so the
			// event is not consumed.
			if (!mProcessOnTouchEvents) {
				return false;
			}

			if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN
					&& event.getPointerCount() >= 2) {
				// pinch start
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				distance = (float) Math.sqrt(x * x + y * y);
				// A pinch starts only when the second finger lands more than 32 px from the first.
				if (distance > 32) {
					point = new PointF((event.getX(0) + event.getX(1)) / 2,
							(event.getY(0) + event.getY(1)) / 2);
					setIsScaling(true);
					return true;
				}
			} else {
				if (event.getAction() == MotionEvent.ACTION_MOVE && isScaling()) {
					if (event.getPointerCount() >= 2) {
						float x = event.getX(0) - event.getX(1);
						float y = event.getY(0) - event.getY(1);
						float newDistance = (float) Math.sqrt(x * x + y * y);
						if (newDistance > 32) {
							// The change in spread is halved. Example: fingers from 200 to 300 px
							// apart give 1 + 100 / 2 / 200 = 1.25 times the scale.
							float newScale = mCurrentScale * (1 + (newDistance - distance) / 2 / distance);
							PointF newPoint = new PointF((event.getX(0) + event.getX(1)) / 2,
									(event.getY(0) + event.getY(1)) / 2);
							// Below the min scale the scale is clamped without panning and without
							// updating point and distance; at or above MAX_AVAILABLE_ZOOM the step
							// is dropped.
							if (newScale < mDisplayBox.mMinScale) {
								mCurrentScale = mDisplayBox.mMinScale;
							} else if (newScale < MAX_AVAILABLE_ZOOM) {
								// keep the pinch center under the fingers
								float dx = newPoint.x - (point.x - mX) * newScale / mCurrentScale - mX;
								float dy = newPoint.y - (point.y - mY) * newScale / mCurrentScale - mY;
								mCurrentScale = newScale;
								scroll(dx, dy);
								point = newPoint;
								distance = newDistance;
							}
							setIsScaling(true);
						}
					}
					return true;
				}

				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP && isScaling()) {
					// Ending a pinch below 1.1 × fit-width sets fit-width when within 10% of it
					// and clears it otherwise; above that the choice is kept. Example: fit-width
					// 1.0 with 0.95 snaps to fit-width, 0.8 does not. The choice is saved only
					// when it changes.
					if (mCurrentScale < 1.1f * mDisplayBox.mFitWidthScale) {
						// snap to fit width when close enough to it
						boolean fitWidth = Math.abs(mDisplayBox.mFitWidthScale - mCurrentScale)
								/ mDisplayBox.mFitWidthScale < 0.1;
						if (fitWidth != mIsFitWidth) {
							mIsFitWidth = fitWidth;
							saveFitWidth(mIsFitWidth);
						}
					}
					setIsScaling(false);
					adjustPosition(mDisplayBox, false, true);
					disableOnTouchEvents(128);
					return true;
				}
			}

			if (mGestureDetector != null && mGestureDetector.onTouchEvent(event)) {
				return true;
			}
			// A lifted finger the detector did not consume still lets adjustPosition settle the
			// spread.
			return event.getAction() == MotionEvent.ACTION_UP && adjustPosition(mDisplayBox, false, false);
		}
	}

    @Override
	protected void initGestures() {
		// Rebuilt after every zoom animation, which drops any half-tracked gesture state.
		mGestureDetector = new GestureDetector(getContext(), new GestureListener());
		mGestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mCurrentPage == null) {
					return false;
				} else
				if (mHighlightTitles && mOnArticleClickedListener != null) {
					Page page = mDisplayBox.mLeftPage.mPage != null ? mDisplayBox.mLeftPage.mPage
							: mCurrentPage;
					// Same screen-to-page mapping as onLongPress. A tap no article takes goes to
					// the page click listener with the current page.
					float eX = (e.getRawX() - mX);
					float tempS = mCurrentScale;
					float width = page.getRect().width * mCurrentScale;
					// check if click is on right page
					if (mDisplayBox.mRightPage.mPage != null && eX > width) {
						eX -= width;
						float dif = mDisplayBox.mLeftPage.mPage != null ? (float)mDisplayBox.mLeftPage.mPage.getRect().height/(float)mDisplayBox.mRightPage.mPage.getRect().height : 1;
						tempS *= dif;
						page = mDisplayBox.mRightPage.mPage;
					}

					eX = eX / tempS;
					float eY = e.getRawY() - getPaddingTop() - mY;
					eY = eY / tempS;
					if (processSingleTap(page, eX, eY)) {
						return true;
					}
				}
				if (mOnPageClickedListener != null) {
					mOnPageClickedListener.onPageClicked(mCurrentPage);
					return true;
                }
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				onScrollPositionChanged();
				// Taps inside the top padding, or before a page is set, are ignored. Zooming needs a
				// PDF or an issue with zooms.
				if (mCurrentPage == null || e.getRawY() <= getPaddingTop()) {
					return false;
				}
				else if (isPdf() || mCurrentPage.getIssue().getMyLibraryItem().hasZooms()) {
					return handleDoubleTap(mDisplayBox, mIsFitWidth, null, e.getRawX(),
							e.getRawY());
				}
				else {
					showNoZoomsTip();
				}
				return false;
			}

		});

		setOnTouchListener(new TouchEventListener());

	}

    @Override
    public void zoomArticle(Article article) {
        // The article is zoomed through the double-tap path with zero coordinates; a null article
        // does nothing.
        if (isPdf() || mCurrentPage.getIssue().getMyLibraryItem().hasZooms()) {
            if (article != null) {
                handleDoubleTap(mDisplayBox, mIsFitWidth, article, 0, 0);
            }
        } else {
            showNoZoomsTip();
        }
    }

	/**
	 * Stored per issue under a key built from the issue's cid, so each issue keeps its own choice.
	 */
	private void saveFitWidth(boolean isFitWidth) {
		GApp.sInstance.getUserSettings()
				.getCustom()
				.edit()
				.putBoolean(
						String.format("Newspaperview_fitwidth_%s", mCurrentPage
								.getIssue().getCid()), isFitWidth).commit();
	}

	private boolean restoreFitWidth() {
        if (mCurrentPage == null) {
            return false;
        } else {
		    // Issues never saved default to false, which gives the min scale.
		    return GApp.sInstance
				    .getUserSettings()
				    .getCustom()
				    .getBoolean(
						    String.format("Newspaperview_fitwidth_%s",
								    mCurrentPage.getIssue().getCid()), false);
        }
	}

    @Override
	public void setPaddingTop(int paddingTop, int paddingBottom) {
		// dy is the old padding minus the new one. mY shifts by it only once the content is
		// scrolled further than the new padding.
		int dy = getPaddingTop() - paddingTop;
		setPadding(0, paddingTop, 0, paddingBottom);
		if (Math.abs(mY) > Math.abs(getPaddingTop())) {
			mY += dy;
		}
		// getViewHeight subtracts the padding, so the scales must be recomputed. Unzoomed views
		// then return to the default scale, centred.
		mDisplayBox.recalculateScale();
		if (!isInZoomMode()) {
			mCurrentScale = mDisplayBox.getDefaultScale(mIsFitWidth);
			mX = mDisplayBox.getCenterDx();
			updateY();
		}
		invalidate();
	}

    @Override
	public void setHighlightTitles(boolean highlight) {
		super.setHighlightTitles(highlight);
		addHighlights();
	}

    @Override
	public boolean isSinglePageMode() {
		// This view always shows spreads.
		return false;
	}

    @Override
	public boolean isInZoomMode() {
		return mDisplayBox.isInZoomMode(mCurrentScale);
	}

    @Override
	public void recycle() {
		if (mDisplayBox != null) {
			mDisplayBox.recycle();
		}
	}
}
