/*
 * Renders newspaper pages inside an abstract Android view and turns taps, double taps, flings and
 * settle gestures into clicks, page switches and animated scrolls or zooms. Subclasses supply
 * layout, scrolling and page navigation through the abstract methods at the end. PDF pages follow
 * a pipeline: PageDisplayPDF.draw calls updateTiles, which snaps the visible area to a 512-pixel
 * grid and queues it. A RenderTask then renders that area off the UI thread into a TileState,
 * slices it into tiles and invalidates the view so the next draw paints them. Image pages draw a
 * preview, a background zoom bitmap and cells loaded by PageCellsManager. Tile work is shared
 * between the UI and background threads through the ReentrantLock, each TileState's monitor and
 * the mCanUpdateTiles gate that animations close.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.PDFController;
import com.evsanor.pressreader.android.PDFDocument;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.MyLibraryItem;
import com.evsanor.pressreader.android.core.NDWrapper;
import com.evsanor.pressreader.android.core.PageBitmapLoader;
import com.evsanor.pressreader.android.core.PageCellsManager;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Image;
import com.evsanor.pressreader.android.core.layout.LayoutRect;
import com.evsanor.pressreader.android.core.layout.Link;
import com.evsanor.pressreader.android.core.layout.Page;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public abstract class BaseRenderView extends View implements NewspaperViewCommon {

    /**
     * Tiles and render viewports are cut on a 512 x 512 grid measured in scaled-page pixels, that
     * is, page units multiplied by the current scale.
     */
    private final static int PAGE_CELL_WIDTH = 512;
    private final static int PAGE_CELL_HEIGHT = 512;
    /**
     * Durations are passed to Animation.setDuration, so they are milliseconds; adjustPosition uses
     * this value plus 150 ms when it snaps to a layout rectangle.
     */
    protected final static int ZOOM_ANIMATION_DURATION = 500;
    protected static final int FLING_ANIMATION_DURATION = 1500;
    protected static final int SCROLL_ANIMATION_DURATION = 500;
    protected static final int EDGE_ANIMATION_DURATION = 1000;

    /**
     * adjustPosition switches pages only when the box is shifted by more than min(128, a quarter
     * of the view width); a 400-pixel view gives a threshold of 100.
     */
    protected static final int SCROLL_NEXT_MIN_SHIFT = 128;
    /**
     * On API levels up to HONEYCOMB the zoom background is split into a 3 x 3 grid of bitmaps
     * instead of one large bitmap.
     */
    private static final int ZOOM_BG_PARTS = 3;

    protected static final float MAX_AVAILABLE_ZOOM = 10f;
    /**
     * PageDisplayImage keeps drawing only the preview while currentScale is below half of the
     * page's zoom scale; with a zoom scale of 2.0 the detailed cells appear from scale 1.0.
     */
    private static final float ZOOM_TRANSITION_THRESHOLD = 0.5f;

    protected static final int DELIMITER_WIDTH = 12;

    public NewspaperViewCommon.OnPageChangedListener mOnPageChangedListener;
    protected NewspaperViewCommon.OnPageClickedListener mOnPageClickedListener;
    protected NewspaperViewCommon.OnArticleClickedListener mOnArticleClickedListener;
    protected Page mCurrentPage;
    /**
     * mScrollX and mScrollY decide which axis an edge glow may be drawn on, and their signs set
     * the glow direction in EdgeAnimation.
     */
    protected float mScrollX;
    protected float mScrollY;
    /**
     * mX and mY are the display box offset in view pixels; FlingAnimation keeps mX between (view
     * width - box width) and 0, so a panned page has negative offsets.
     */
    protected float mX;
    protected float mY;
    /**
     * Cleared while a double-tap zoom runs and for the span given to disableOnTouchEvents.
     */
    protected boolean mProcessOnTouchEvents;
    protected boolean mHighlightTitles = true;
    protected boolean mHighlightCurrentArticle;
    protected Article mCurrentArticle;
    protected PDFController mController;
    /**
     * Created on the constructing thread; it posts the deferred tile update that follows a page
     * change.
     */
    final protected Handler mHandler = new Handler();
    protected Drawable mBoundLine, mOverscrollGlow;
    protected boolean mDrawTopBound, mDrawBottomBound, mDrawLeftBound, mDrawRightBound;
    /**
     * Pixels per page unit; ZoomAnimation interpolates it, and tiles are reused only while it
     * equals the scale they were rendered at.
     */
    protected float mCurrentScale;
    /**
     * Glow thickness for the overscroll edge; EdgeAnimation sets it to +100 or -100 and then
     * decays it toward zero.
     */
    protected float mEdgeAnimationX;
    protected float mEdgeAnimationY;
    protected Paint mPaint;
    protected boolean mIsRightToLeftOrientation;
    /**
     * While set and not in zoom mode, PageDisplayPDF defers tile rendering by
     * PAGE_PREVIEW_RENDER_DELAY; the deferred runnable clears it.
     */
    protected boolean mNewPageSelected;
    protected boolean mIsPdf;
    /**
     * Stamped by setIsScaling(true); canHandleArticleLongTap needs more than 400 ms to have passed
     * since this time.
     */
    protected long lastScalingTime;
    /**
     * While true, updateTiles drops the current tiles without requesting new ones, and
     * PageDisplayPDF.draw neither requests nor paints tiles.
     */
    protected boolean mScaling;
    /**
     * Stamped on every scroll or zoom frame; a long tap is refused within 400 ms of it.
     */
    protected long mLastTimeScrollPositionChanged;
    /**
     * Stamped each time updateTiles gets the lock; the delayed check in startAnimation compares it
     * with the value it saved to decide whether a redraw is still needed.
     */
    private long mLastTimeUpdateTiles;
    /**
     * Holds the single pending deferred tile update, so a new page change replaces the previous
     * one instead of stacking updates.
     */
    private Runnable mUpdateTilesRunnable;
    /**
     * Lets updateTiles reopen the tile gate once 5000 ms have passed since the last
     * startAnimation, even when no end callback arrived.
     */
    private long mLastTimeStartedAnimation = System.currentTimeMillis();
    /**
     * Held by RenderTask for its whole background run; updateTiles only tries it with a tiny
     * timeout, so the UI thread skips a tile update instead of waiting for a render.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Monitor passed to each RenderTask and held around draining the queue and rendering.
     */
    protected Object mRenderMutex = new Object();

    /**
     * Loads the edge-line and glow drawables used by drawEdge; bitmap filtering on the shared
     * paint smooths bitmaps drawn with a scale.
     */
    public BaseRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBoundLine = getResources().getDrawable(R.drawable.overscroll_edge);
        mOverscrollGlow = getResources().getDrawable(R.drawable.overscroll_glow);
        mProcessOnTouchEvents = true;
        mPaint = new Paint();
        mPaint.setFilterBitmap(true);
    }

    /**
     * Draws only the overscroll glow, for at most one horizontal side and one vertical side. Left
     * and right edges reuse the horizontal strip of drawEdge by rotating the canvas a quarter
     * turn, with a thickness of half of mEdgeAnimationX. Top and bottom edges use the whole
     * mEdgeAnimationY.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mDrawLeftBound) {
            canvas.save();
            canvas.translate(0, this.getHeight());
            canvas.rotate(-90);
            // The cast binds before the division, so 75.6 becomes 75 and then 37.
            int leftBoundWidth = (int) mEdgeAnimationX / 2;

            drawEdge(canvas, this.getPaddingTop(), 0, this.getHeight() - this.getPaddingTop() - this.getPaddingBottom(), leftBoundWidth);
            canvas.restore();
        } else if (mDrawRightBound) {
            canvas.save();
            canvas.translate(this.getWidth() + (int) mEdgeAnimationX / 2, 0);
            canvas.rotate(90);
            int rightBoundWidth = (int) mEdgeAnimationX / 2;

            drawEdge(canvas, this.getPaddingTop(), rightBoundWidth, this.getHeight() - this.getPaddingTop() - this.getPaddingBottom(), 0);
            canvas.restore();
        }

        if (mDrawTopBound) {
            drawEdge(canvas, 0, this.getPaddingTop(), this.getWidth(), this.getPaddingTop() + (int) mEdgeAnimationY);
        } else if (mDrawBottomBound) {
            canvas.save();
            canvas.translate(this.getWidth(), this.getHeight() + (int) mEdgeAnimationY);
            canvas.rotate(-180);
            int bottom = this.getPaddingBottom() + (int) (mEdgeAnimationY);

            drawEdge(canvas, 0, bottom, this.getWidth(), this.getPaddingBottom());
            canvas.restore();
        }
    }

    /**
     * The glow fills the whole rectangle, and the edge line covers only its top 10 pixels.
     */
    private void drawEdge(Canvas canvas, int left, int top, int right, int bottom) {
        mOverscrollGlow.setBounds(left, top, right, bottom);
        mBoundLine.setBounds(left, top, right, top + 10);
        mOverscrollGlow.draw(canvas);
        mBoundLine.draw(canvas);
    }

    /**
     * Tile gate: closed while a view animation runs, so frames drawn mid-animation do not start
     * renders for positions that are about to change.
     */
    private boolean mCanUpdateTiles = true;

    @Override
    protected void onAnimationStart() {
        mCanUpdateTiles = false;
        super.onAnimationStart();
    }

    @Override
    protected void onAnimationEnd() {
        mCanUpdateTiles = true;
        super.onAnimationEnd();
    }

    /**
     * Closes the tile gate before starting the animation. For PDF views, a handler posted 20 ms
     * after the animation's duration reopens the gate. It also redraws if no tile update happened
     * meanwhile, or if the last one is at least 500 ms away from the time saved here. That redraw
     * gives the final resting position its own tile request.
     */
    @Override
    public void startAnimation(Animation animation) {
        mCanUpdateTiles = false;
        super.startAnimation(animation);

        if (isPdf()) {
            mLastTimeStartedAnimation = System.currentTimeMillis();
            final long oldLastTimeUpdateTiles = mLastTimeUpdateTiles;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mCanUpdateTiles = true;
                    if (mLastTimeUpdateTiles == oldLastTimeUpdateTiles
                            || Math.abs(mLastTimeUpdateTiles - oldLastTimeUpdateTiles) >= 500) {
                        invalidate();
                    }
                }
            }, animation.getDuration() + 20);

        }
    }

    /**
     * Requests tiles for the visible part of a page. left and top are the negated draw offsets,
     * which makes them the viewport origin in scaled-page pixels. The visible rectangle is clipped
     * to the scaled page and snapped outward to the 512 grid. If the last completed render has the
     * same scale and page and already covers the new rectangle, nothing is done. Otherwise the old
     * tiles are dropped, new tiles are listed, the request is recorded in tileState, and a
     * RenderTask is started. Returns quietly when there is no document, the gate is closed, the
     * lock is busy or scaling is in progress.
     */
    protected void updateTiles(final TileState tileState, final int pageNumber, final float currentTileScale,
            final ArrayBlockingQueue<Rect> renderQueue, final int left, final int top, final Object renderMutex) {
        if (tileState == null || tileState.mDoc == null) {
            return;
        }

        // Normally the lock is tried for 1 ns; a gate closed for 5 s or more is reopened here, and
        // the lock is then tried for 100 ns.
        long wait = 1l;
        if (!mCanUpdateTiles) {
            if (Math.abs(mLastTimeStartedAnimation - System.currentTimeMillis()) < 5000) {
                return;
            } else {
                mCanUpdateTiles = true;
                mLastTimeStartedAnimation = System.currentTimeMillis();
                wait = 100l;
            }

        }

        boolean isLocked = false;
        try {
            // tryLock fails at once while a RenderTask holds the lock, so the UI thread does not
            // block; the next draw call tries again.
            isLocked = lock.tryLock(wait, TimeUnit.NANOSECONDS);
            if (!isLocked) {
                return;
            }
            mLastTimeUpdateTiles = System.currentTimeMillis();
            synchronized (tileState) {
                int currentPageCropWidth = tileState.mDoc.getPageCropWidth(pageNumber);
                int currentPageCropHeight = tileState.mDoc.getPageCropHeight(pageNumber);
                final int scaledPageWidth = (int)(currentPageCropWidth * currentTileScale);
                final int scaledPageHeight = (int)(currentPageCropHeight * currentTileScale);
                // Example: left 600, top 0, view 1080 x 1920, scaled page 1200 x 1600 gives the
                // viewport (600, 0, 1200, 1600).
                final Rect newViewport = new Rect(left, top, Math.min(left + getWidth(), scaledPageWidth), Math.min(top + getHeight(), scaledPageHeight));
                // That viewport snaps to (512, 0, 1536, 2048); the right and bottom may pass the
                // page edge, and createViewPortBitmap clips them later.
                final Rect newRenderViewport = createRenderViewPort(newViewport);

                // Float equality on the scale means any zoom change, however small, forces a new
                // render.
                boolean isPortContained = currentTileScale == tileState.mCompletedTileScale
                        && pageNumber == tileState.mCompletedPageNumber
                        && tileState.mCompletedRenderViewport != null
                        && tileState.mCompletedRenderViewport.contains(newRenderViewport);

                if (isPortContained) {
                    return;
                }

                // Drops the previous request before its tiles; a RenderTask that finishes later
                // makes tiles only if the request still matches its own page, scale and viewport.
                tileState.mRequestedRenderViewport = null;
                tileState.mRequestedTileScale = 0;
                clearTiles(tileState);
                if (mScaling) {
                    return;
                }

                // The tile list is empty here because clearTiles just ran, so every tile returned
                // is new.
                addViewPortTiles(newViewport, tileState.getTiles(), scaledPageWidth, scaledPageHeight);

                if (tileState.getTiles().size() != 0) {
                    tileState.mRequestedRenderViewport = newRenderViewport;
                    tileState.mRequestedTileScale = currentTileScale;
                    tileState.mRequestedPageNumber = pageNumber;
                    // A copy of the request goes into the queue; offer does not block, and on a
                    // full queue it returns false and the rectangle is not added.
                    renderQueue.offer(new Rect(tileState.mRequestedRenderViewport));

                    try {
                        // Each update starts a new task, but every task drains the whole queue, so
                        // only the newest rectangle is rendered and tasks that run later find the
                        // queue empty.
                        new RenderTask().execute(renderQueue, tileState, renderMutex);
                    } catch (RejectedExecutionException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();

        } finally {
            if (isLocked) {
                lock.unlock();
            }
        }

    }

    /** Renders all Tiles in visible rectangle */
    protected class RenderTask extends AsyncTask<Object, Void, Integer> {

        /**
         * params must be, in order, the render queue, the TileState and the render mutex. The task
         * takes the lock for its whole run and keeps only the last queued rectangle. It then
         * renders that rectangle of the requested page at the requested scale into one bitmap.
         * Under the TileState monitor, tiles are sliced from it only if no newer request has
         * arrived. The bitmap is kept as the completed snapshot either way. Returns the number of
         * tiles that received a bitmap, and onPostExecute uses that count to decide on a redraw.
         */
        @Override
        protected Integer doInBackground(Object... params) {
            ArrayBlockingQueue<Rect> renderQueue = (ArrayBlockingQueue<Rect>)params[0];
            TileState tileState = (TileState)params[1];
            Object renderMutex = params[2];
            try {
                lock.lock();

                synchronized (renderMutex) {
                    // Find latest task in queue
                    Rect req = null;
                    // Example: a queue holding A, B and C ends with req = C, and A and B are
                    // discarded.
                    Rect r = renderQueue.poll();
                    while (r != null) {
                        req = r;
                        r = renderQueue.poll();
                    }
                    if (req == null) {
                        return 0;
                    }
                    final Rect renderViewPort = req;

                    // Uses the request fields recorded by updateTiles; if they change while
                    // rendering, the check under the monitor below detects it.
                    final float currentTileScale = tileState.mRequestedTileScale;
                    final int requestedPageNumber = tileState.mRequestedPageNumber;
                    final int scaledPageWidth = (int) (tileState.mDoc.getPageCropWidth(requestedPageNumber) * currentTileScale);
                    final int scaledPageHeight = (int) (tileState.mDoc.getPageCropHeight(requestedPageNumber) * currentTileScale);

                    final Bitmap renderBmp = createViewPortBitmap(renderViewPort, scaledPageWidth, scaledPageHeight);

                    // A null bitmap means the area was empty or allocation failed; the old
                    // snapshot is also recycled, so draw falls back to the preview.
                    if (renderBmp == null) {
                        synchronized (tileState) {
                            tileState.recycleLastRenderViewportBitmap();
                        }
                        return 0;
                    }
                    boolean pageRenderSuccess = false;
                    int readyTiles = 0;

                    pageRenderSuccess = renderViewPortBitmap(tileState, renderBmp, renderViewPort, currentTileScale,
                            requestedPageNumber);

                    if (pageRenderSuccess) {
                        synchronized (tileState) {
                            // Tiles are cut only when the page and scale still match and this
                            // render covers the current request, so a stale render cannot fill
                            // newer tiles.
                            boolean shouldCreateTiles = requestedPageNumber == tileState.mRequestedPageNumber
                                    && currentTileScale == tileState.mRequestedTileScale
                                    && renderViewPort.contains(tileState.mRequestedRenderViewport);
                            if (shouldCreateTiles) {
                                // Every tile's old bitmap is recycled first; only tiles that
                                // intersect the requested render viewport get a new slice.
                                for (Tile tile : tileState.getTiles()) {
                                    if (tile.mBitmap != null) {
                                        tile.mBitmap.recycle();
                                        tile.mBitmap = null;
                                    }
                                    final boolean isTileInRect = tile.getRect() != null
                                            && Rect.intersects(tileState.mRequestedRenderViewport, tile.getRect());
                                    if (isTileInRect) {
                                        tile.mBitmap = createTile(tile, renderBmp, tileState.mRequestedRenderViewport, scaledPageWidth,
                                                scaledPageHeight);
                                        readyTiles += tile.mBitmap != null ? 1 : 0;
                                    }
                                }
                            }
                            // The previous snapshot is recycled and replaced even when no tiles
                            // were cut, so draw can still show this render, scaled, underneath.
                            tileState.recycleLastRenderViewportBitmap();
                            tileState.mCompletedRenderViewportBitmap = renderBmp;
                            tileState.mCompletedTileScale = currentTileScale;
                            tileState.mCompletedPageNumber = requestedPageNumber;
                            tileState.mCompletedRenderViewport = new Rect(renderViewPort);
                        }
                    } else {
                        synchronized (tileState) {
                            tileState.recycleLastRenderViewportBitmap();
                        }
                    }
                    return readyTiles;
                }

            } finally {
                lock.unlock();
            }
        }

        /**
         * Runs on the UI thread; with zero ready tiles there is nothing new to paint from tiles,
         * so no redraw is asked for.
         */
        @Override
        protected void onPostExecute(Integer readyTiles) {
            if (readyTiles > 0) {
                invalidate();
            }
        }

        /**
         * Sizes the bitmap to the render viewport clipped at the scaled page's right and bottom
         * edges. Example: viewport (512, 0, 1536, 2048) on a 1200 x 1600 page gives 688 x 1600.
         * RGB_565 uses two bytes per pixel and has no alpha. Returns null for an empty area or
         * when allocation throws.
         */
        private Bitmap createViewPortBitmap(Rect renderViewPort, int scaledPageWidth, int scaledPageHeight) {
            Bitmap b = null;
            final int w = renderViewPort.right <= scaledPageWidth ? renderViewPort.right : scaledPageWidth;
            final int h = renderViewPort.bottom <= scaledPageHeight ? renderViewPort.bottom : scaledPageHeight;

            if (w - renderViewPort.left > 0 && h - renderViewPort.top > 0) {
                try {
                    b = Bitmap.createBitmap(w - renderViewPort.left, h - renderViewPort.top, Bitmap.Config.RGB_565);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return b;
        }

        /**
         * Sets the document resolution to 72 dpi times the scale, so one page unit, a PDF point at
         * 72 per inch, becomes scale pixels; a scale of 1.5 gives 108 dpi. The slice starts at the
         * viewport's top-left corner and fills the whole bitmap. On an exception the bitmap is
         * recycled here and false is returned, so the caller must not use it.
         */
        private boolean renderViewPortBitmap(TileState tileState, final Bitmap renderBmp, final Rect renderViewPort,
                final float currentTileScale, final int requestedPageNumber) {
            if (tileState.mDoc == null || tileState.mDoc.isReleased()) {
                return false;
            }
            tileState.mDoc.setXdpi(72.0 * currentTileScale);
            tileState.mDoc.setYdpi(72.0 * currentTileScale);
            try {
                tileState.mDoc.drawPageSlice(renderBmp, requestedPageNumber, renderViewPort.left,
                        renderViewPort.top, renderBmp.getWidth(), renderBmp.getHeight());
            } catch (Exception e) {
                e.printStackTrace();
                renderBmp.recycle();
                return false;
            }
            return true;
        }

        /**
         * A tile is a full 512 pixels wide unless it crosses the page's right edge; tile (1024, 0,
         * 1536, 512) on a page 1200 wide yields a width of 176, and height is clipped the same
         * way. The tile must lie wholly inside the rendered bitmap, measured from the viewport
         * origin, or null is returned. Bitmap.createBitmap with an offset copies that region out
         * of the render.
         */
        private Bitmap createTile(Tile tile, final Bitmap renderBmp, final Rect renderViewPort, final int scaledPageWidth,
                final int scaledPageHeight) {

            int tileRightOffset = tile.getRect().right < scaledPageWidth ? tile.getRect().width() : scaledPageWidth
                    - tile.getRect().left;
            int tileBottomOffset = tile.getRect().bottom < scaledPageHeight ? tile.getRect().height() : scaledPageHeight
                    - tile.getRect().top;

            boolean correctTile = tile.getRect().left - renderViewPort.left + tileRightOffset <= renderBmp.getWidth()
                    && tile.getRect().top - renderViewPort.top + tileBottomOffset <= renderBmp.getHeight()
                    && tile.getRect().left >= renderViewPort.left && tile.getRect().top >= renderViewPort.top;

            if (correctTile) {
                try {
                    return Bitmap.createBitmap(renderBmp, tile.getRect().left - renderViewPort.left, tile.getRect().top
                            - renderViewPort.top, tileRightOffset, tileBottomOffset);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }

    /**
     * Helper class which serves as container for information needed to render
     * new PageDisplay, which is partially visible
     *
     */
    public class TileState {
        /**
         * Rebuilt by updateTiles and filled by RenderTask; both touch it only while holding this
         * object's monitor.
         */
        private ArrayList<Tile> mTiles = new ArrayList<Tile>();
        public PDFDocument mDoc;
        /**
         * The Requested fields describe the render asked for most recently; the Completed fields
         * describe the last render that finished, whose bitmap draw paints as a snapshot.
         */
        public Rect mRequestedRenderViewport;
        public int mRequestedPageNumber;
        public float mRequestedTileScale;
        public float mCompletedTileScale;
        public int mCompletedPageNumber;
        public Rect mCompletedRenderViewport;
        public Bitmap mCompletedRenderViewportBitmap;

        public ArrayList<Tile> getTiles() {
            return mTiles;
        }

        /**
         * Recycles the snapshot and clears the reference so draw stops using it; most callers hold
         * the TileState monitor around this call.
         */
        public void recycleLastRenderViewportBitmap() {
            if (mCompletedRenderViewportBitmap != null) {
                mCompletedRenderViewportBitmap.recycle();
                mCompletedRenderViewportBitmap = null;
            }
        }
    }

    /**
     * A grid cell in scaled-page pixels, aligned to 512, whose bitmap stays null until a
     * RenderTask slices it.
     */
    protected class Tile {
        public Bitmap mBitmap;
        private Rect mRect;

        public Tile(Rect r) {
            mRect = r;
        }

        public Rect getRect() {
            return mRect;
        }
    }

    /**
     * Rounds left and top down and right and bottom up to multiples of 512. Example: (600, 0,
     * 1200, 1600) becomes (512, 0, 1536, 2048). Integer division truncates toward zero, and the
     * max with 0 keeps left and top from going negative.
     */
    protected Rect createRenderViewPort(Rect viewPort) {
        final Rect renderViewPort = new Rect();
        renderViewPort.left = viewPort.left / PAGE_CELL_WIDTH * PAGE_CELL_WIDTH;
        renderViewPort.left = Math.max(0, renderViewPort.left);

        renderViewPort.right = viewPort.right / PAGE_CELL_WIDTH * PAGE_CELL_WIDTH + (viewPort.right % PAGE_CELL_WIDTH != 0 ? PAGE_CELL_WIDTH : 0);

        renderViewPort.top = viewPort.top / PAGE_CELL_HEIGHT * PAGE_CELL_HEIGHT;
        renderViewPort.top = Math.max(0, renderViewPort.top);
        renderViewPort.bottom = viewPort.bottom / PAGE_CELL_HEIGHT * PAGE_CELL_HEIGHT + (viewPort.bottom % PAGE_CELL_HEIGHT == 0 ? 0 : PAGE_CELL_HEIGHT);
        return renderViewPort;
    }

    /**
     * Adds tiles, which should be rendered, to array
     *
     * @param viewPort
     *            Visible part of PageDisplay
     * @param dstTiles
     *            Tiles to be filled
     * @param scaledPageWidth
     *            Width of page display with scale applied
     * @param scaledPageHeight
     *            Height of page display with scale applied
     */
    protected void addViewPortTiles(Rect viewPort, ArrayList<Tile> dstTiles, int scaledPageWidth, int scaledPageHeight) {

        // Example: a 1200 x 1600 scaled page has 3 columns and 4 rows of cells.
        final int maxRows = (int)Math.ceil(scaledPageHeight / (float)PAGE_CELL_HEIGHT);
        final int maxColumns = (int)Math.ceil(scaledPageWidth / (float)PAGE_CELL_WIDTH);

        // The divisions are integer divisions, so floor and ceil receive values that are already
        // truncated; one extra cell is allowed on each side. Cells still have to intersect the
        // viewport to be added. Example: viewport (600, 0, 1200, 1600) gives columns 0 to 2 and
        // rows 0 to 3. Column 0 (0 to 512) is then rejected, which leaves 8 tiles.
        int startCol = Math.max((int) Math.floor(viewPort.left / PAGE_CELL_WIDTH) - 1, 0);
        int startRow = Math.max((int) Math.floor(viewPort.top / PAGE_CELL_HEIGHT) - 1, 0);
        int endCol = Math.min((int) Math.ceil(viewPort.right / PAGE_CELL_WIDTH) + 1, maxColumns);
        int endRow = Math.min((int) Math.ceil(viewPort.bottom / PAGE_CELL_HEIGHT) + 1, maxRows);

        // Existing tiles are matched by equal rectangles, so a cell that is already listed is not
        // added twice.
        ArrayList<Tile> currentTiles = new ArrayList<Tile>();
        currentTiles.addAll(dstTiles);

        for (int row = startRow; row < maxRows && row < endRow; row++) {
            for (int col = startCol; col < maxColumns && col < endCol; col++) {
                Rect cellRect = new Rect();
                cellRect.left = col * PAGE_CELL_WIDTH;
                cellRect.top = row * PAGE_CELL_HEIGHT;
                cellRect.right = cellRect.left + PAGE_CELL_WIDTH;
                cellRect.bottom = cellRect.top + PAGE_CELL_HEIGHT;

                if (Rect.intersects(viewPort, cellRect)) {

                    boolean isExists = false;
                    if (!currentTiles.isEmpty()) {
                        for (Tile currentTile : currentTiles) {
                            if (currentTile.getRect().equals(cellRect)) {
                                isExists = true;
                                break;
                            }
                        }
                    }
                    if (!isExists) {
                        Tile cell = new Tile(cellRect);
                        dstTiles.add(cell);
                    }
                }
            }
        }
    }

    /** Recycles tile bitmaps and clears tiles from array */
    private void clearTiles(TileState tileState) {
        if (tileState.getTiles().size() > 0) {
            for (Tile t : tileState.getTiles()) {
                if (t.mBitmap != null) {
                    t.mBitmap.recycle();
                }
            }
        }
        tileState.getTiles().clear();
    }
    
    /**
     * Each PDF page display owns its own render queue, capped at 256 rectangles, and its own
     * TileState.
     */
    protected class PageDisplayPDF extends BasePageDisplay {
        private final ArrayBlockingQueue<Rect> mRenderQueue = new ArrayBlockingQueue<Rect>(256);
        private final TileState mTileState = new TileState();
        private Bitmap mCachedBitmap;
        public static final int PAGE_PREVIEW_RENDER_DELAY = 1000;
        
        /**
         * After the base class accepts the page, the controller's current document becomes the
         * source for this display's renders.
         */
        @Override
        public boolean setPage(Page page) {
            if (!super.setPage(page)) {
                return false;
            }
            mTileState.mDoc = mController.getDocument();
            return true;
        }
        
        public TileState getTileState() {
            return mTileState;
        }
        
        /**
         * The snapshot is recycled under the TileState monitor so a RenderTask cannot swap it at
         * the same moment.
         */
        @Override
        public void recycle() {
            super.recycle();
            synchronized (mTileState) {
                mTileState.recycleLastRenderViewportBitmap();
            }
            if (mCachedBitmap != null) {
                mCachedBitmap.recycle();
                mCachedBitmap = null;
            }
        }
        
        /**
         * Frees only the render snapshot; the tile list and tile bitmaps stay as they are.
         */
        @Override
        void recycleTiles() {
            mTileState.recycleLastRenderViewportBitmap();
        }
        
        /**
         * Paints in layers: the preview background and foreground scaled by currentScale times
         * mPreviewScale, then the last render snapshot rescaled to the current zoom. Next, unless
         * scaling, it requests tiles, deferred by one second after a page change when not zoomed.
         * It paints the tiles only when they match the current scale and the completed render
         * equals the request. Title highlights come last.
         */
        @Override
        public void draw(Canvas canvas, float currentScale, float x, float y, boolean usePdf) {
            if (mPage != null) {
                Matrix mtxPreviewLeft = new Matrix();
                float newScale = currentScale * mPreviewScale;
                mtxPreviewLeft.postScale(newScale, newScale);
                mtxPreviewLeft.postTranslate(x, y);

                if (mPreviewBg != null) {
                    canvas.drawBitmap(mPreviewBg, mtxPreviewLeft, mPaint);
                }

                if (mPreviewFg != null) {
                    canvas.drawBitmap(mPreviewFg, mtxPreviewLeft, mPaint);
                }

                synchronized (mTileState) {
                    if (mTileState.mCompletedRenderViewportBitmap != null
                            && mTileState.mCompletedPageNumber == mPage.getNumber()) {
                        Matrix snapshotMtx = new Matrix();
                        // Example: a snapshot rendered at scale 2.0 and drawn at 1.0 shows at half
                        // size, and a viewport left of 512 lands at 256 + x.
                        float snapshotScale = currentScale / mTileState.mCompletedTileScale;
                        snapshotMtx.postScale(snapshotScale, snapshotScale);
                        snapshotMtx.postTranslate(mTileState.mCompletedRenderViewport.left * snapshotScale + x,
                                mTileState.mCompletedRenderViewport.top * snapshotScale + y);
                        canvas.drawBitmap(mTileState.mCompletedRenderViewportBitmap, snapshotMtx, mPaint);
                    }
                }

                if (!mScaling) {
                    if (usePdf && mCanUpdateTiles) {
                        // Just after a page change, outside zoom mode, rendering waits
                        // PAGE_PREVIEW_RENDER_DELAY ms so quick page flips show only previews;
                        // each new draw replaces the pending runnable.
                        if (mNewPageSelected&& !isInZoomMode()) {
                            if (mUpdateTilesRunnable != null) {
                                mHandler.removeCallbacks(mUpdateTilesRunnable);
                            }

                            mUpdateTilesRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    mNewPageSelected = false;
                                    // The runnable captures this call's scale and offsets, so the
                                    // render matches the position when it was posted, not when it
                                    // runs.
                                    updateTiles(mTileState, mPage.getNumber(), currentScale, 
                                            mRenderQueue, (int) -x, (int) -y, mRenderMutex);
                                    invalidate();
                                }
                            };

                            mHandler.postDelayed(mUpdateTilesRunnable, PAGE_PREVIEW_RENDER_DELAY);
                        } else {
                            updateTiles(mTileState, mPage.getNumber(), currentScale,
                                    mRenderQueue, (int) -x, (int) -y, mRenderMutex);
                        }
                    }

                    synchronized (mTileState) {
                        // Tiles are painted only when both the scale and the viewport match the
                        // finished render exactly; otherwise the scaled snapshot covers the area.
                        if (mTileState.mCompletedTileScale == currentScale
                                && mTileState.mCompletedPageNumber == mPage.getNumber()
                                && mTileState.mRequestedRenderViewport != null
                                && mTileState.mRequestedRenderViewport
                                        .equals(mTileState.mCompletedRenderViewport)) {

                            for (Tile cell : mTileState.getTiles()) {
                                Bitmap bm = cell.mBitmap;
                                if (bm != null) {
                                    Matrix m = new Matrix();
                                    // Tile bitmaps were rendered at the current scale, so they are
                                    // drawn 1:1 and only translated by the page offset.
                                    m.postTranslate(cell.getRect().left + x, cell.getRect().top + y);
                                    canvas.drawBitmap(bm, m, mPaint);
                                }
                            }
                        }
                    }
                }

                if (mHighlightTitles) {
                    drawHighlights(canvas, x, y, currentScale);
                }
            }
        }
    }

    /**
     * Draws image-based pages from a preview, a background zoom bitmap loaded on its own thread,
     * and cells supplied by PageCellsManager.
     */
    protected class PageDisplayImage extends BasePageDisplay {
        private PageCellsManager mPageCells;

        /**
         * Marked volatile because the loader thread writes these fields while draw reads them on
         * the UI thread.
         */
        private volatile Bitmap mZoomBg;
        private volatile Bitmap[][] mZoomBgParts;
        private volatile int mZoomBgPartsHeight;
        private volatile int mZoomBgPartsWidth;

        private Thread mZoomBgThread;

        /**
         * Scale of the zoom images relative to page units; cell and background bitmaps are drawn
         * at currentScale / mZoomScale.
         */
        private float mZoomScale;

        /**
         * Redraws when a cell bitmap finishes loading, so cells appear as they arrive.
         */
        PageCellsManager.OnBitmapLoadedListener mBitmapLoadedListener = new PageCellsManager.OnBitmapLoadedListener() {
            @Override
            public void onBitmapLoaded() {
                invalidate();
            }
        };

        @Override
        public boolean setPage(Page page) {
            if (!super.setPage(page)) {
                return false;
            }

            // The first zoom scale is a percentage; 200 gives 2.0.
            mZoomScale = mPage.getZoomScales()[0] / 100f;
            return true;
        }

        /**
         * The cell manager is created only on the first detailed draw and is released in recycle.
         */
        private void initCellManager() {
            if (mPageCells == null) {
                mPageCells = new PageCellsManager(mPage);
                mPageCells.setOnBitmapLoadedListener(mBitmapLoadedListener);
            }
        }

        /**
         * Interrupting the loader makes it stop between background parts and skip publishing them.
         */
        @Override
        public void recycle() {
            super.recycle();
            if (mPageCells != null) {
                mPageCells.recycle();
                mPageCells = null;
            }           

            if (mZoomBgThread != null) {
                mZoomBgThread.interrupt();
                mZoomBgThread = null;
            }

            if (mZoomBg != null) {
                mZoomBg.recycle();
                mZoomBg = null;
            }

            if (mZoomBgParts != null) {
                for (Bitmap[] bmArr : mZoomBgParts) {
                    for (Bitmap bitmap : bmArr) {
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                }
                mZoomBgParts = null;
            }
        }
        
        @Override
        void recycleTiles() {
        }

        /**
         * fastDraw is used when PDF rendering is off, or while scaling during a running animation.
         * A null paint during an animation draws bitmaps without filtering. Below the zoom
         * threshold, or in fastDraw, only the preview is drawn. Otherwise it draws the background
         * and then each visible cell; a cell without a bitmap is filled from the matching part of
         * the preview foreground.
         */
        @Override
        public void draw(Canvas canvas, float currentScale, float x, float y, boolean usePdf) {
            if (mPage != null) {
                Paint paint = null;
                boolean fastDraw;
                if (!usePdf || (mScaling && getAnimation() != null && !getAnimation().hasEnded())) {
                    fastDraw = true;
                } else {
                    fastDraw = false;
                }
                if (getAnimation() == null || getAnimation().hasEnded()) {
                    paint = BaseRenderView.this.mPaint;
                }

                if (currentScale < ZOOM_TRANSITION_THRESHOLD * mZoomScale || fastDraw) {
                    Matrix mtxPreviewLeft = new Matrix();
                    mtxPreviewLeft.postScale(mPreviewScale * currentScale, mPreviewScale * currentScale);
                    mtxPreviewLeft.postTranslate(x, y);

                    if (mPreviewBg != null) {
                        canvas.drawBitmap(mPreviewBg, mtxPreviewLeft, paint);
                    }

                    if (mPreviewFg != null) {
                        canvas.drawBitmap(mPreviewFg, mtxPreviewLeft, paint);
                    }

                } else {
                    drawBackground(canvas, currentScale, x, y, paint);

                    initCellManager();
                    if (mPageCells != null) {
                        // Example: currentScale 1.0 with a zoom scale of 2.0 draws cell bitmaps at
                        // half size.
                        float scale = currentScale / mZoomScale;
                        // The visible area is expressed in scaled-page pixels by negating the
                        // offsets.
                        RectF viewRect = new RectF(-x, -y, getWidth() - x, getHeight() - y);
                        for (PageCellsManager.PageCell cell : mPageCells.getVisiblePageCells(viewRect, currentScale)) {
                            Bitmap bm = cell.getBitmap();
                            if (bm != null) {
                                Matrix matrix = new Matrix();
                                matrix.postScale(scale, scale);
                                matrix.postTranslate(cell.getRect().left * currentScale + x, cell.getRect().top * currentScale + y);
                                canvas.drawBitmap(bm, matrix, paint);
                            } else if (mPreviewFg != null) {
                                // Cell rectangles are in page units, and one preview pixel covers
                                // mPreviewScale units; with a preview scale of 4, a cell left of
                                // 512 reads from preview x 128.
                                Rect src = new Rect();
                                src.left = (int) (cell.getRect().left / mPreviewScale);
                                src.right = (int) (cell.getRect().right / mPreviewScale);
                                src.top = (int) (cell.getRect().top / mPreviewScale);
                                src.bottom = (int) (cell.getRect().bottom / mPreviewScale);

                                RectF dst = new RectF();
                                dst.left = cell.getRect().left * currentScale + x;
                                dst.right = cell.getRect().right * currentScale + x;
                                // The destination is cut at the page's right and bottom edges so a
                                // border cell is not drawn past the page.
                                if (dst.right > mPage.getRect().width * currentScale + x) {
                                    dst.right = mPage.getRect().width * currentScale + x;
                                }
                                dst.top = cell.getRect().top * currentScale + y;
                                dst.bottom = cell.getRect().bottom * currentScale + y;
                                if (dst.bottom > mPage.getRect().height * currentScale + y) {
                                    dst.bottom = mPage.getRect().height * currentScale + y;
                                }
                                canvas.drawBitmap(mPreviewFg, src, dst, paint);
                            }
                        }
                    }
                }

                if (mHighlightTitles) {
                    drawHighlights(canvas, x, y, currentScale);
                }
            }
        }

        /**
         * Starts the loader thread on first use. From API levels above HONEYCOMB it draws the
         * whole zoom background, or the preview until that has loaded. On older levels it draws
         * the 3 x 3 parts row by row, moving the matrix one part width per column and then back
         * and down one part height per row. A missing part is replaced by its row band of the
         * preview across the full page width.
         */
        private void drawBackground(Canvas canvas, float currentScale, float x, float y, Paint paint) {
            float scale = currentScale / mZoomScale;

            if (mZoomBgThread == null) {
                startZoomBgThread();
            }

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                if (mZoomBg == null && mPreviewBg != null) {
                    Matrix matrix = new Matrix();
                    float s = currentScale * mPreviewScale;
                    matrix.postScale(s, s);
                    matrix.postTranslate(x, y);
                    canvas.drawBitmap(mPreviewBg, matrix, paint);

                } else if (mZoomBg != null) {
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    matrix.postTranslate(x, y);
                    canvas.drawBitmap(mZoomBg, matrix, paint);
                }
            } else {                

                if (mZoomBgParts == null && mPreviewBg != null) {
                    Matrix matrix = new Matrix();
                    float s = currentScale * mPreviewScale;
                    matrix.postScale(s, s);
                    matrix.postTranslate(x, y);
                    canvas.drawBitmap(mPreviewBg, matrix, paint);
                }
                if (mZoomBgParts != null) {
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    matrix.postTranslate(x, y);

                    for (int i = 0; i < ZOOM_BG_PARTS; i++) {
                        for (int j = 0; j < ZOOM_BG_PARTS; j++) {
                            if (mZoomBgParts[i][j] == null) {
                                Rect src = new Rect();
                                src.left = 0;
                                src.right = mPreviewBg.getWidth();
                                // Converts a part's row band from zoom-bitmap pixels to preview
                                // pixels by dividing by mZoomScale times mPreviewScale.
                                src.top = Math.round(mZoomBgPartsHeight * i / (mZoomScale * mPreviewScale));
                                src.bottom = Math.round(mZoomBgPartsHeight * (i + 1) / (mZoomScale * mPreviewScale));

                                RectF dst = new RectF();
                                dst.left = x;
                                dst.right = mPage.getRect().width * currentScale + x;
                                dst.top = mZoomBgPartsHeight * i * scale + y;
                                dst.bottom = mZoomBgPartsHeight * (i + 1) * scale + y;
                                if (dst.bottom > mPage.getRect().height * currentScale + y) {
                                    dst.bottom = mPage.getRect().height * currentScale + y;
                                }

                                canvas.drawBitmap(mPreviewBg, src, dst, null);
                            } else {
                                canvas.drawBitmap(mZoomBgParts[i][j], matrix, paint);
                            }
                            matrix.postTranslate(mZoomBgPartsWidth * scale, 0);
                        }
                        matrix.postTranslate(-mZoomBgPartsWidth * ZOOM_BG_PARTS * scale, mZoomBgPartsHeight * scale);
                    }
                }
            }
        }

        /**
         * Loads the page's background image from the current issue's zooms file at background
         * thread priority. On API levels up to HONEYCOMB it cuts the image into 3 x 3 parts and
         * recycles the full bitmap. The parts are published only if the thread was not
         * interrupted. Part sizes use integer division, so a 1000-pixel width gives 333-pixel
         * parts and the last pixel column is not copied.
         */
        private void startZoomBgThread() {
            mZoomBgThread = new Thread() {

                @Override
                public void run() {

                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    mZoomBg = PageBitmapLoader.loadBitmap(MyLibraryItem.getCurrent().getZoomsFile(), "p" + mPage.getNumber() + "_bg.jpg");
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
                        // Interruption is checked before splitting and before each part, so
                        // recycle can stop the work partway.
                        if (mZoomBg != null && !isInterrupted()) {
                            Bitmap[][] zoomBgParts = new Bitmap[ZOOM_BG_PARTS][ZOOM_BG_PARTS];
                            int bmHeight = mZoomBg.getHeight() / ZOOM_BG_PARTS;
                            int bmWidth = mZoomBg.getWidth() / ZOOM_BG_PARTS;

                            Rect src = new Rect(0, 0, bmWidth, bmHeight);
                            for (int i = 0; i < ZOOM_BG_PARTS; i++) {
                                for (int j = 0; j < ZOOM_BG_PARTS; j++) {
                                    if (isInterrupted()) {
                                        return;
                                    }
                                    try {
                                        zoomBgParts[i][j] = Bitmap.createBitmap(mZoomBg, src.left, src.top, src.width(), src.height());
                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    src.left += bmWidth;
                                    src.right += bmWidth;
                                }
                                src.left = 0;
                                src.right = bmWidth;
                                src.top += bmHeight;
                                src.bottom += bmHeight;
                            }
                            if (mZoomBg != null) {
                                mZoomBg.recycle();
                            }

                            if (!isInterrupted()) {
                                mZoomBgParts = zoomBgParts;
                                mZoomBgPartsHeight = bmHeight;
                                mZoomBgPartsWidth = bmWidth;
                            }

                        }
                    }
                }
            };
            mZoomBgThread.start();
        }
    }

    @Override
    public void setHighlightTitles(boolean b) {
        mHighlightTitles = b;
    }

    /**
     * Unlike setHighlightTitles, this redraws at once so the highlight appears or disappears
     * immediately.
     */
    @Override
    public void setHighlightCurrentArticle(boolean highlight, Article article) {
        mHighlightCurrentArticle = highlight;
        mCurrentArticle = article;
        invalidate();
    }

    /**
     * Fills each rectangle of the current article in the highlight color, scaled to the current
     * zoom and shifted by the page offset.
     */
    protected void drawHighlightCurrentArticle(Canvas canvas, float x, float y, float currentScale) {
        if (mHighlightCurrentArticle && mCurrentArticle != null) {
            Paint paint = new Paint();
            paint.setColor(GApp.sInstance.getResources().getColor(R.color.highlight_article));

            Article article = mCurrentArticle;
            if (article.getRects() != null && article.getRects().size() > 0) {
                List<LayoutRect> rects = article.getRects();
                if (rects != null && rects.size() > 0) {
                    for (LayoutRect rect : rects) {
                        RectF r = rect.getRectF(currentScale);
                        r.offset(x, y);
                        canvas.drawRect(r, paint);
                    }
                }
            }
        }
    }

    /**
     * Each call posts its own re-enable, so overlapping calls re-enable at the earliest deadline.
     * Example: disabling for 1000 ms and, 200 ms later, for 500 ms enables touches again at 700
     * ms.
     */
    public void disableOnTouchEvents(long delay) {
        mProcessOnTouchEvents = false;
        this.postDelayed(new Runnable() {

            @Override
            public void run() {
                mProcessOnTouchEvents = true;
            }
        }, delay);
    }

    public boolean isRightToLeftOrientation() {
        return mIsRightToLeftOrientation;
    }

    public void setRightToLeftOrientation(boolean flag) {
        mIsRightToLeftOrientation = flag;
    }


    protected abstract void initGestures();

    public abstract void initPageDisplay();

    /**
     * Only the start of scaling is timestamped, so the 400 ms long-tap guard counts from when
     * scaling began.
     */
    protected void setIsScaling(boolean b) {
        mScaling = b;
        if (b) {
            lastScalingTime = System.currentTimeMillis();
        }
    }

    protected boolean isScaling() {
        return mScaling;
    }

    /**
     * Example: a long tap 300 ms after scaling began, or 300 ms after the last scroll frame, is
     * refused, as is one made while any animation is still running.
     */
    protected boolean canHandleArticleLongTap() {
        return !isScaling() && Math.abs(lastScalingTime - System.currentTimeMillis()) > 400
                && Math.abs(mLastTimeScrollPositionChanged - System.currentTimeMillis()) > 400
                && (getAnimation() == null || getAnimation().hasEnded());
    }

    /**
     * Sets PDF Controller
     */
    public void setController(PDFController controller) {
        mController = controller;
    }

    /**
     * Performs operations when scroll position changes
     */
    @Override
    public void onScrollPositionChanged() {
        mLastTimeScrollPositionChanged = System.currentTimeMillis();
    }
    
    public void setOnPageClickedListener(NewspaperViewCommon.OnPageClickedListener listener) {
        mOnPageClickedListener = listener;
    }

    public void setOnArticleClickedListener(OnArticleClickedListener mOnArticleClickedListener) {
        this.mOnArticleClickedListener = mOnArticleClickedListener;
    }

    public void setOnPageChangedListener(NewspaperViewCommon.OnPageChangedListener listener) {
        mOnPageChangedListener = listener;
    }

    protected boolean isPdf() {
        return mIsPdf;
    }

    public void setPdf(boolean isPdf) {
        mIsPdf = isPdf;
    }

    /**
     * Processes single tap / click on points
     * 
     * @param page
     *            Current page
     * @param pageX
     *            Tap position at current page
     * @param pageY
     *            Tap position at current page
     * @return flag indicating whether tap triggered clicks or actions
     */
    protected boolean processSingleTap(Page page, float pageX, float pageY) {

        // Articles are checked in list order, and the first hit wins. Within an article the title
        // rectangles come first (edges count as inside), then the page link, the incoming link and
        // the outgoing link (edges do not count). The matching listener must have been set.
        List<Article> articles = page.getArticles();
        if (articles != null && articles.size() > 0) {

            for (Article article : articles) {
                // click on title
                if (article.getTitle() != null && article.getTitle().getRects() != null
                        && article.getTitle().getRects().size() != 0) {
                    for (LayoutRect rect : article.getTitle().getRects()) {
                        if (pageX >= rect.x && pageX <= rect.x + rect.width && pageY >= rect.y && pageY <= rect.y + rect.height) {
                            mOnArticleClickedListener.onArticleClicked(article);
                            return true;
                        }
                    }
                }

                if (article.getPageLinkTo() != null && article.getPageLinkTo().getRect() != null) {
                    LayoutRect rect = article.getPageLinkTo().getRect();
                    if (pageX > rect.x && pageX < rect.x + rect.width && pageY > rect.y && pageY < rect.y + rect.height) {
                        mOnPageClickedListener.onLinkClicked(article.getPageLinkTo());
                        return true;
                    }
                }

                if (article.getArticleLinkFrom() != null && article.getArticleLinkFrom().getRect() != null) {
                    LayoutRect rect = article.getArticleLinkFrom().getRect();
                    if (pageX > rect.x && pageX < rect.x + rect.width && pageY > rect.y && pageY < rect.y + rect.height) {
                        mOnPageClickedListener.onLinkClicked(article.getArticleLinkFrom());
                        return true;
                    }
                }

                if (article.getArticleLinkTo() != null && article.getArticleLinkTo().getRect() != null) {
                    LayoutRect rect = article.getArticleLinkTo().getRect();
                    if (pageX > rect.x && pageX < rect.x + rect.width && pageY > rect.y && pageY < rect.y + rect.height) {
                        mOnPageClickedListener.onLinkClicked(article.getArticleLinkTo());
                        return true;
                    }
                }
            }
        }

        // Page-level links are checked only when no article part matched; "Phone" links, in any
        // case, are skipped on devices without telephony.
        List<Link> links = page.getLinks();
        if (links != null && links.size() > 0) {
            PackageManager packageManager = GApp.sInstance.getPackageManager();
            for (Link link : links) {
                if ((!link.getType().equalsIgnoreCase("Phone") || packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) && link.getRects() != null && link.getRects().size() != 0) {
                    for (LayoutRect rect : link.getRects()) {
                        if (pageX >= rect.x && pageX <= rect.x + rect.width && pageY >= rect.y && pageY <= rect.y + rect.height) {
                            mOnPageClickedListener.onLinkClicked(link);
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Process long tap on article
     * 
     * @param e
     *            touch event
     * @param page
     *            current page
     * @param pageX
     *            tap x position on page
     * @param currentScale
     *            current scale at which page is displayed
     * @param pageY
     *            tap y position on page
     */
    protected void processLongTap(MotionEvent e, Page page, float pageX, float currentScale, float pageY) {
        // Same precedence per article: title rectangles, then image rectangles, then the article's
        // body rectangles. The reported point is the raw touch position in view pixels, together
        // with the current scale.
        List<Article> articles = page.getArticles();
        if (articles != null && articles.size() > 0) {

            for (Article article : articles) {
                // click on title
                if (article.getTitle() != null && article.getTitle().getRects() != null) {
                    for (LayoutRect rect : article.getTitle().getRects()) {
                        if (pageX >= rect.x && pageX <= rect.x + rect.width && pageY >= rect.y && pageY <= rect.y + rect.height) {
                            mOnArticleClickedListener.onArticleLongTap(article, new PointF(e.getX(), e.getY()), currentScale);
                            return;
                        }
                    }
                }

                if (article.getImages() != null) {
                    for (Image image : article.getImages()) {
                        if (image.getRect() != null) {
                            LayoutRect rect = image.getRect();
                            if (pageX < rect.x || pageX > rect.x + rect.width || pageY < rect.y || pageY > rect.y + rect.height) {
                                continue;
                            } else {
                                mOnArticleClickedListener.onArticleLongTap(article, new PointF(e.getX(), e.getY()), currentScale);
                                return;
                            }
                        }
                    }
                }

                for (LayoutRect rect : article.getRects()) {
                    if (pageX < rect.x || pageX > rect.x + rect.width || pageY < rect.y || pageY > rect.y + rect.height) {
                        continue;
                    } else {
                        mOnArticleClickedListener.onArticleLongTap(article, new PointF(e.getX(), e.getY()), currentScale);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Scrolls by dx and dy in total over the animation, applying each frame's share of the
     * interpolated progress. Example: dx 300 with frames at 0.4 and 1.0 scrolls 120 and then 180.
     */
    protected class ScrollAnimation extends Animation {

        private float dx, dy;
        private float lastInterpolatedTime;

        public ScrollAnimation(float dx, float dy) {
            this.dx = dx;
            this.dy = dy;
            lastInterpolatedTime = 0;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float dt = interpolatedTime - lastInterpolatedTime;
            lastInterpolatedTime = interpolatedTime;

            BaseRenderView.this.scroll(dx * dt, dy * dt);
        }
    }

    /**
     * Captures the start offset and scale when constructed, so it must be created after any
     * earlier change to them. Each frame interpolates linearly by the interpolated time, and the
     * last frame sets the exact targets. Each frame also counts as a scroll change, so long taps
     * stay blocked.
     */
    protected class ZoomAnimation extends Animation {

        private float mOldScale;
        private float mOldMx;
        private float mOldMy;
        private float mNewScale;
        private float mNewMx;
        private float mNewMy;

        public ZoomAnimation(float mNewMx, float mNewMy, float mNewScale) {
            this.mNewMx = mNewMx;
            this.mNewMy = mNewMy;
            this.mNewScale = mNewScale;

            mOldMx = mX;
            mOldMy = mY;
            mOldScale = mCurrentScale;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            if (interpolatedTime == 1.0) {
                mX = mNewMx;
                mY = mNewMy;
                mCurrentScale = mNewScale;
            } else {
                mX = mOldMx + (mNewMx - mOldMx) * interpolatedTime;
                mY = mOldMy + (mNewMy - mOldMy) * interpolatedTime;
                mCurrentScale = mOldScale + (mNewScale - mOldScale) * interpolatedTime;
            }
            onScrollPositionChanged();
            invalidate();
        }
    }

    /**
     * vx and vy act as total distances, spread over the animation like ScrollAnimation. Each step
     * is clamped so mX stays between w - bmw and 0, and mY between h - bmh and 0. Horizontal
     * movement is dropped when the box fits the width. Example: w 1080, bmw 2000, mX -900, step
     * -100: -1000 passes -920, so the step becomes -20. Steps that truncate to zero on both axes
     * are skipped.
     */
    protected class FlingAnimation extends Animation {

        private float vx, vy;
        private float lastInterpolatedTime;

        public FlingAnimation(float vx, float vy) {
            this.vx = vx;
            this.vy = vy;
            lastInterpolatedTime = 0;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float dt = interpolatedTime - lastInterpolatedTime;
            lastInterpolatedTime = interpolatedTime;

            int w = getWidth();
            int h = getHeight() - getPaddingTop() - getPaddingBottom();
            float bmw = getDisplayBoxWidth();
            float bmh = mCurrentPage.getRect().height * mCurrentScale;

            float dx = vx * dt;
            if (bmw <= w) {
                dx = 0;
            } else if (mX + dx > 0) {
                dx = -mX;
            } else if (mX + dx < w - bmw) {
                dx = w - bmw - mX;
            }
            float dy = vy * dt;
            if (mY + dy > 0) {
                dy = -mY;
            } else if (mY + dy < h - bmh) {
                dy = h - bmh - mY;
            }

            if ((int) dx != 0 || (int) dy != 0) {
                scroll(dx, dy);
            }
        }
    }

    /**
     * Started on the parent view through drawEdge, but it drives this view's glow fields. The
     * signs of the scroll values pick +100 or -100. Each frame multiplies by (1 - t), so the decay
     * compounds: 100 at t 0.5 becomes 50, then 10 at t 0.8.
     */
    protected class EdgeAnimation extends Animation {

        private static final int MAX_OFFSET = 100;

        public EdgeAnimation(float vx, float vy) {
            mEdgeAnimationX = vx > 0 ? MAX_OFFSET : -MAX_OFFSET;
            mEdgeAnimationY = vy > 0 ? MAX_OFFSET : -MAX_OFFSET;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            mEdgeAnimationX = mEdgeAnimationX * (1 - interpolatedTime);
            mEdgeAnimationY = mEdgeAnimationY * (1 - interpolatedTime);
            invalidate();
        }
    }

    /**
     * The key joins the runtime class name and the issue id, so each view subclass and each issue
     * keeps its own zoom; commit writes synchronously.
     */
    public void saveZoom(float scale) {
        if (mCurrentPage != null) {
            SharedPreferences sp = GApp.sInstance.getUserSettings().getCustom();
            sp.edit().putFloat("Zoom" + getClass().getName() + mCurrentPage.getIssue().getCid(), scale).commit();
        }
    }

    /**
     * Returns defZoom when there is no current page or nothing is stored under the key.
     */
    public float getSavedZoom(float defZoom) {
        if (mCurrentPage != null) {
            SharedPreferences sp = GApp.sInstance.getUserSettings().getCustom();
            defZoom = sp.getFloat("Zoom" + getClass().getName() + mCurrentPage.getIssue().getCid(), defZoom);
        }
        return defZoom;
    }

    /**
     * Settles the view after a gesture. Unless shiftTouched is set, a box pulled more than
     * switchShift one way tries the previous page, and a gap of that size on the right tries the
     * next one. A fling in zoom mode with smart zoom on picks the page at the view's top-left
     * corner and the layout rectangle nearest to it. The view then scrolls by getAdjustmentX and
     * getAdjustmentY in 650 ms toward a layout rectangle or 500 ms otherwise. Returns true when a
     * page switch or scroll began.
     */
    protected boolean adjustPosition(final PageDisplayView displayBox, final boolean traverseFling, final boolean shiftTouched) {
        int w = getViewWidth();
        int switchShift = Math.min(SCROLL_NEXT_MIN_SHIFT, getViewWidth() / 4);
        int deltaXWithCenter = (int) (mX - displayBox.getCenterDx());
        if (!shiftTouched) {
            if (deltaXWithCenter > 0 && deltaXWithCenter > switchShift) {
                if (showPrev()) {
                    return true;
                }
            } else if (deltaXWithCenter < 0 && w - (displayBox.getPageViewWidth() + deltaXWithCenter + displayBox.getCenterDx() * 2) > switchShift) {
                if (showNext()) {
                    return true;
                }
            }
        }

        Page page = null;
        LayoutRect layoutRect = null;
        if (mCurrentPage != null && traverseFling
                && GApp.sInstance.getUserSettings().isSmartZoomEnabled() && isInZoomMode()) {
            BasePageDisplay pageDisplayList[] = displayBox.getPageDisplay();
            BasePageDisplay leftPageDisplay = pageDisplayList[0];
            BasePageDisplay rightPageDisplay = pageDisplayList.length > 1 ? pageDisplayList[1] : null;

            // The view's top-left corner in page units of the left page: offset divided by the
            // scale, taken as positive.
            PointF articlePoint = new PointF(Math.abs(mX / mCurrentScale), Math.abs(mY / mCurrentScale));
            if (isSinglePageMode()) {
                page = leftPageDisplay.mPage;
            } else {

                boolean shouldUseLeftPage = false;
                boolean leftPageIgnored = false;
                // In a spread, the left page is used only if, after the horizontal shift, at least
                // max(100 px, 40% of the view width) of it is still to the right. Example: a left
                // page 800 wide at scale 1, shift -500 and view 1080 give 500 + 432 >= 800, so the
                // right page is used.
                boolean isLeftPageVisible = leftPageDisplay.mPage != null && Math.abs(deltaXWithCenter) <= leftPageDisplay.mPage
                        .getRect().width * mCurrentScale;
                if (leftPageDisplay.mPage != null) {
                    leftPageIgnored = !isLeftPageVisible
                            || Math.abs(deltaXWithCenter) + Math.max(100.0f, getWidth() * 0.4f) >= leftPageDisplay.mPage
                                    .getRect().width * mCurrentScale;
                }

                shouldUseLeftPage = leftPageDisplay.mPage != null
                        && !leftPageIgnored
                        && (isLeftPageVisible || Math
                                .abs(Math.abs(mX) - (leftPageDisplay.mPage).getRect().width * mCurrentScale) < 75.0f
                                * mCurrentScale);
                if (shouldUseLeftPage) {
                    page = leftPageDisplay.mPage;
                } else {
                    page = rightPageDisplay.mPage;
                    // For the right page the point is shifted by one page width; mX -900 with an
                    // 800-unit page at scale 1 gives x = 100.
                    articlePoint = new PointF(Math.abs((mX + mCurrentPage.getRect().width * mCurrentScale) / mCurrentScale),
                            Math.abs(mY / mCurrentScale));
                }
            }
            if (page != null) {
                layoutRect = page.getNearLayout(this, mCurrentScale, articlePoint.x, articlePoint.y);
            }
        }

        float dx = getAdjustmentX(displayBox, page, layoutRect);
        float dy = getAdjustmentY();
        boolean result = false;
        // Offsets that truncate to zero count as settled, and a redraw is requested instead.
        if ((int) dx != 0 || (int) dy != 0) {
            if (layoutRect != null) {
                this.clearAnimation();
                Animation a = new ScrollAnimation(dx, dy);
                a.setDuration(ZOOM_ANIMATION_DURATION + 150);
                a.setInterpolator(new DecelerateInterpolator());
                startAnimation(a);
            } else {

                this.clearAnimation();
                Animation a = new ScrollAnimation(dx, dy);
                a.setDuration(ZOOM_ANIMATION_DURATION);
                a.setInterpolator(new DecelerateInterpolator());
                startAnimation(a);
            }
            result = true;
        } else {
            invalidate();
        }
        return result;
    }

    /**
     * Without a target, at the centre, or when the shift equals the page view width at the current
     * scale minus the view width, it snaps back. It returns to centre if shifted right or not
     * zoomed; when zoomed it pulls the right edge back inside, otherwise it uses the centre
     * offset. With a target it puts the rectangle 5 page units from the left edge. Right pages add
     * the left page width and small offsets, and right-to-left issues align the rectangle's right
     * side with a 15-unit margin. Example, left page: shift -300, rectangle x 200, scale 2 gives
     * dx -90.
     */
    protected float getAdjustmentX(PageDisplayView displayBox, Page page, LayoutRect layoutRect) {
        if (mCurrentPage != null) {
            float dx = 0;
            int w = getViewWidth();
            float deltaXWithCenter = mX - displayBox.getCenterDx();
            if (page == null || layoutRect == null || deltaXWithCenter == 0 || !(Math.abs(deltaXWithCenter) != Math.abs(displayBox
                    .getPageViewWidth(mCurrentScale) - getWidth()))) {
                if (deltaXWithCenter > 0 || !isInZoomMode()) {
                    dx = -deltaXWithCenter;
                } else {
                    if (deltaXWithCenter < w - displayBox.getPageViewWidth()) {
                        dx = w - displayBox.getPageViewWidth() - deltaXWithCenter;
                    } else {
                        dx = displayBox.getCenterDx();
                    }
                }
            } else {
                float layoutX = layoutRect.x;
                float extraX = 0;
                float topMargin = 15;
                if (page.getIssue().isRightToLeft()) {
                    extraX = getWidth() / mCurrentScale - layoutRect.width - topMargin;
                } else {
                    extraX = 0;
                }
                if (page.isLeftPage() || isSinglePageMode()) {
                    dx = -(deltaXWithCenter + layoutX * mCurrentScale - 5 * mCurrentScale);
                    dx += mCurrentScale * extraX;
                } else {
                    dx = -(deltaXWithCenter + (mCurrentPage.getRect().width + layoutX - 10) * mCurrentScale + 10);
                    dx += mCurrentScale * extraX;
                }
                boolean aroundTheCenter = Math.abs(deltaXWithCenter + dx) + getWidth() + mCurrentScale * 10 <= displayBox
                        .getPageViewWidth(mCurrentScale);
                // A target move that is zero, overshoots to the right, or leaves the spread's
                // width falls back to the snap-back rule above.
                if (dx == 0 || deltaXWithCenter + dx > 0 || !aroundTheCenter) {
                    dx = deltaXWithCenter > 0 || !isInZoomMode() ? -deltaXWithCenter : deltaXWithCenter < w - displayBox
                                    .getPageViewWidth() ? w - displayBox.getPageViewWidth() - deltaXWithCenter : displayBox
                                    .getCenterDx();
                }
            }
            return dx;
        }
        return 0;
    }

    /**
     * Keeps the page's top from moving below the top and its bottom above the bottom. Example:
     * usable height 1800, page 1000 units at scale 2 and mY -300: -300 is below -200, so dy is
     * 100.
     */
    protected float getAdjustmentY() {
        if (mCurrentPage != null) {
            float dy = 0;
            int h = getHeight() - getPaddingTop() - getPaddingBottom();
            if (mY > 0) {
                dy = -mY;
            } else if (mY < h - mCurrentPage.getRect().height * mCurrentScale) {
                dy = h - mCurrentPage.getRect().height * mCurrentScale - mY;
            }
            return dy;
        }
        return 0;
    }

    /**
     * Handles double tap event
     * @param displayBox
     *            display view of page
     * @param fitWidth
     *            is current mode fit width
     * @param article
     *            current article to be zoomed
     * @param pageX
     *            x position on page to be centered after zoom has applied
     * @param pageY
     *            y position on page to be centered after zoom has applied
     * @return  flag indicating whether double tap handled
     */
    protected boolean handleDoubleTap(PageDisplayView displayBox, boolean fitWidth, Article article, float pageX,
            final float pageY) {
        // Converts the tap into page units relative to the current offset; dy also removes the top
        // padding.
        float dx = (pageX - mX) / mCurrentScale;
        float dy = (pageY - mY - getPaddingTop()) / mCurrentScale;
        if (isInZoomMode()) {
            float defaultScale = displayBox.getDefaultScale(fitWidth);
            // Before leaving zoom mode, the zoom is remembered only if it exceeds 1.7 times the
            // default scale.
            if (mCurrentScale / defaultScale > 1.7f) {
                saveZoom(mCurrentScale);
            }
        }

        // Entering zoom uses the saved zoom or, when none is stored, the first zoom scale as a
        // fraction; leaving it returns to the default scale.
        final float newScale = !isInZoomMode() ? getSavedZoom(mCurrentPage.getZoomScales()[0] / 100.0f) : displayBox.getDefaultScale(fitWidth);
        // Centres the tapped point. Example: view 1080 wide, dx 300, newScale 2 gives 540 - 600 =
        // -60.
        float newMx = getViewWidth() / 2 - dx * newScale;
        float newMy = getViewHeight() / 2 - dy * newScale;

        boolean correctX = true, correctY = true;

        // When a target article is given, or smart zoom is entering zoom mode, the article's page
        // is used; otherwise it is the page under the tap, left if the tap x is within the left
        // page width. moveToArticle may move the point. If it does, the new scale places that
        // point at the top-left corner (the right edge for right-to-left issues), and the clamping
        // below keeps it.
        if (article != null || (!isInZoomMode() && GApp.sInstance.getUserSettings().isSmartZoomEnabled())) {
            BasePageDisplay pageDisplayList[] = displayBox.getPageDisplay();
            BasePageDisplay leftPageDisplay = pageDisplayList[0];
            BasePageDisplay rightPageDisplay = pageDisplayList.length > 1 ? pageDisplayList[1] : null;

            Page page = article != null ? article.getPage()
                    : isSinglePageMode() ? leftPageDisplay.mPage : leftPageDisplay.mPage != null && dx <=
                            leftPageDisplay.mPage.getRect().width ? leftPageDisplay.mPage : rightPageDisplay.mPage;

            if (page != null) {
                float leftPageCroppedWidth = 0;
                // A right page in a spread measures x from its own left edge, so the left page
                // width is removed first and added back afterwards.
                if (!isSinglePageMode() && page.isRightPage()) {
                    leftPageCroppedWidth = leftPageDisplay.mPage != null ?
                            leftPageDisplay.mPage.getRect().width : mCurrentPage.getRect().width;
                }
                float cdx = dx - leftPageCroppedWidth;
                PointF np = page.moveToArticle(article, new PointF(cdx, dy));
                if (cdx != np.x) {
                    if (!isSinglePageMode() && page.isRightPage()) {
                        np.x += leftPageCroppedWidth;
                    }
                    dx = np.x;
                    if (page.getIssue().isRightToLeft()) {
                        dx -= getWidth() / newScale;
                    }
                    newMx = -dx * newScale;
                    correctX = false;
                }
                if (dy != np.y) {
                    dy = np.y;
                    newMy = -dy * newScale;
                    correctY = false;
                }
            }
        }

        int scaledBitmapWidth = displayBox.getPageViewWidth(newScale);
        int scaledBitmapHeight = displayBox.getPageViewHeight(newScale);

        // If the page is taller than the view, the offset is kept inside the page; a positive
        // offset survives only for an article target. A page that fits is aligned to the top.
        if (getViewHeight() < scaledBitmapHeight) {
            if (newMy > 0) {
                newMy = correctY ? 0 : newMy;
            } else if (getViewHeight() - newMy > scaledBitmapHeight) {
                newMy = -(scaledBitmapHeight - getViewHeight());
            }
        } else {
            newMy = 0;
        }

        // If the box is wider than the view, the right edge is kept inside, or the centre offset
        // is used when zooming in from a centred position. In a spread, the first page keeps the
        // left half out of view and the last page the right half. Example: centreX 1000 and newMx
        // -400 on the first page give -1000.
        if (getViewWidth() < scaledBitmapWidth) {
            int w = getViewWidth();
            int centerX = displayBox.getPageViewWidth(newScale) / 2;
            if (newMx < displayBox.getCenterDx(mCurrentScale) || isInZoomMode()) {
                if (w - newMx > scaledBitmapWidth) {
                    newMx = -(scaledBitmapWidth - w);
                }
            } else {
                newMx = displayBox.getCenterDx(newScale);
            }
            if (!isSinglePageMode()) {
                if (mCurrentPage.isFirstPage() && newMx > -centerX) {
                    newMx = -centerX;
                } else if (mCurrentPage.isLastPage() && w - newMx > centerX) {
                    newMx = w - centerX;
                }
            }
        } else {
            newMx = correctX ? displayBox.getCenterDx(newScale) : newMx;
        }

        // Scaling also pauses tile rendering; the listener restores scaling, touches and gestures
        // only when the zoom animation ends.
        setIsScaling(true);
        mProcessOnTouchEvents = false;

        clearAnimation();

        ZoomAnimation a = new ZoomAnimation(newMx, newMy, newScale);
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
                BaseRenderView.this.setIsScaling(false);
                mProcessOnTouchEvents = true;
                initGestures();
            }
        });
        startAnimation(a);
        return true;
    }

    /**
     * Shows the top glow only for mainly vertical scrolling; the flag is raised and lowered by the
     * edge animation's callbacks.
     */
    protected void drawTopEdge() {
        if (Math.abs(mScrollY) > Math.abs(mScrollX)) {
            drawEdge(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mDrawTopBound = true;
                }
    
                @Override
                public void onAnimationRepeat(Animation animation) {
    
                }
    
                @Override
                public void onAnimationEnd(Animation animation) {
                    mDrawTopBound = false;
                }
            });
        }
    }

    /**
     * Same as the top edge, for the bottom.
     */
    protected void drawBottomEdge() {
        if (Math.abs(mScrollY) > Math.abs(mScrollX)) {
            drawEdge(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mDrawBottomBound = true;
                }
    
                @Override
                public void onAnimationRepeat(Animation animation) {
    
                }
    
                @Override
                public void onAnimationEnd(Animation animation) {
                    mDrawBottomBound = false;
                }
            });
        }
    }

    /**
     * Shows the left glow only for mainly horizontal scrolling, raised and lowered by the
     * animation callbacks.
     */
    protected void drawLeftEdge() {
        if (Math.abs(mScrollX) > Math.abs(mScrollY)) {
            drawEdge(new Animation.AnimationListener() {
    
                @Override
                public void onAnimationStart(Animation animation) {
                    mDrawLeftBound = true;
                }
    
                @Override
                public void onAnimationRepeat(Animation animation) {
    
                }
    
                @Override
                public void onAnimationEnd(Animation animation) {
                    mDrawLeftBound = false;
                }
            });
        }
    }

    /**
     * Same as the left edge, for the right.
     */
    protected void drawRightEdge() {
        if (Math.abs(mScrollX) > Math.abs(mScrollY)) {
            drawEdge(new Animation.AnimationListener() {
    
                @Override
                public void onAnimationStart(Animation animation) {
                    mDrawRightBound = true;
                }
    
                @Override
                public void onAnimationRepeat(Animation animation) {
    
                }
    
                @Override
                public void onAnimationEnd(Animation animation) {
                    mDrawRightBound = false;
                }
            });
        }
    }

    /**
     * The glow animation runs on the parent, which must be a View; it replaces any animation the
     * parent already runs. Constructing EdgeAnimation resets the glow thickness from the current
     * scroll signs.
     */
    private void drawEdge(Animation.AnimationListener listener) {
        View view = (View)getParent();
        view.clearAnimation();
        Animation a = new EdgeAnimation(mScrollX, mScrollY);
        a.setDuration(EDGE_ANIMATION_DURATION);
        a.setInterpolator(new DecelerateInterpolator());
        a.setAnimationListener(listener);
        view.startAnimation(a);
    }

    /**
     * The context must be an Activity. The dialog is shown only if the activity is not finishing,
     * and the flag lets repeated OK clicks dismiss it only once.
     */
    protected void showNoZoomsTip() {
        final Activity a = (Activity)getContext();
        if (!a.isFinishing()) {
            final NDWrapper<Boolean> flag = new NDWrapper<Boolean>(false);
            new AlertDialog.Builder(a)
                    .setTitle(R.string.dlg_title_tip)
                    .setMessage(R.string.dlg_no_zooms_available_yet)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!flag.value) {
                                flag.value = true;
                                if (!a.isFinishing()) {
                                    dialog.dismiss();
                                }
                            }
                        }
                    }).show();
        }
    }

    public abstract void setScale(ScaleParams sp);

    /**
     * Plain holder for the scale and position handed to setScale.
     */
    public static class ScaleParams {
        public float scale;
        public float x;
        public float y;
    }

    public abstract boolean showPrev();

    public abstract boolean showNext();

    public abstract float getDisplayBoxWidth();

    public abstract float getDisplayBoxHeight();

    public abstract boolean isInZoomMode();

    protected abstract int getViewHeight();

    protected abstract int getViewWidth();

    /**
     * ScrollAnimation and FlingAnimation call this with per-frame deltas in view pixels.
     */
    public abstract void scroll(float dx, float dy);

    public abstract void zoomArticle(Article article);

    public abstract void setCurrentPage(Page mCurrentPage);

    public abstract void recycle();

    public abstract void restore();

    /**
     * The PDF flag picks tiled PDF rendering or image cells, so setPdf must be called before page
     * displays are created.
     */
    protected BasePageDisplay createPageDisplay() {
        return isPdf() ? new PageDisplayPDF() : new PageDisplayImage();
    }
}
