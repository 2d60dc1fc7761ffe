/*
 * Loads newspaper thumbnails, page previews and country flags for ImageViews on a small background
 * thread pool, and keeps generated or downloaded images as files in the app cache directory. Each
 * load is an ImageLoaderTask whose constructor runs on the caller's thread and stamps the view's
 * tag with the identity of the wanted image; it also clears the image, though item thumbnails are
 * cleared only when the tag changes. run() then builds the bitmap on a worker and posts the view
 * update through mHandler only if the tag still matches. The manager keeps one registered task per
 * ImageView, keyed by the view's hash code, so a newer request for the same view takes the older
 * one off the queue. Composed images draw shared overlays from ImageHolder, and the one shared
 * Drawable is locked while its bounds are set and drawn.
 */
package com.evsanor.pressreader.android.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.Country;
import com.evsanor.pressreader.android.core.catalog.Newspaper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Thread pool with 4 core threads. Because the work queue is an unbounded LinkedBlockingQueue,
 * ThreadPoolExecutor never starts threads beyond the core size, so at most 4 loads run at once and
 * the rest wait in FIFO order.
 */
public class ImageLoaderManager extends ThreadPoolExecutor {

    private static final int MAX_ACTIVE_DOWNLOAD_TASKS = 8;
    private static final int CHECK_DOWNLOAD_QUEUE_PERIOD = 1; // seconds

    /**
     * Latest task per ImageView hash code. It is written by execute on the calling thread and
     * cleared by afterExecute on workers, hence the concurrent map.
     */
    private ConcurrentMap<Integer, ImageLoaderTask> mTasks = new ConcurrentHashMap<Integer, ImageLoaderTask>();
    Handler mHandler;

    /**
     * Tasks report the hash code of their target view, which execute uses as the dedupe key. Two
     * tasks for the same view share a key whatever image they load.
     */
    public static interface ImageLoaderTask extends Runnable {
        public int getHashCode();
    }

    public ImageLoaderManager() {
        super(4, MAX_ACTIVE_DOWNLOAD_TASKS, CHECK_DOWNLOAD_QUEUE_PERIOD, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        mHandler = HandlerHolder.getHandler();
    }

    /**
     * Requests are dropped silently once the pool is shutting down. If a task for the same view is
     * still registered, remove takes it off the queue; a task already running is not stopped, and
     * its result is later discarded by the tag check in run. Example: a view bound to item A and
     * then to item B before A starts decodes only B.
     */
    public void execute(ImageLoaderTask task) {
        if (!isShutdown() && !isTerminated() && !isTerminating()) {
            ImageLoaderTask previous = mTasks.get(task.getHashCode());
            if (previous != null)
                super.remove(previous);
            mTasks.put(task.getHashCode(), task);
            super.execute(task);
        }
    }
    
    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        // Workers run at minimum priority so decoding and downloads yield the CPU to other
        // threads.
        t.setPriority(Thread.MIN_PRIORITY);
        super.beforeExecute(t, r);
    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        super.afterExecute(r, t);
        // Every Runnable reaching this pool comes through execute(ImageLoaderTask), so the cast
        // holds. The entry is removed by view hash once the task finishes, whether normally or by
        // exception.
        ImageLoaderTask task = (ImageLoaderTask) r;
        mTasks.remove(task.getHashCode());
    }

    @Override
    public List<Runnable> shutdownNow() {
        // Registrations are cleared before the queued tasks are drained, so no key outlives the
        // pool.
        mTasks.clear();
        return super.shutdownNow();
    }

    public void loadFlag(ImageView img, Country country) {
        execute(new LoadCountryFlagTask(img, country));
    }

    public void loadThumbnail(ImageView img, Newspaper newspaper) {
        // Uses the newspaper's latest issue, with supplements, at the configured thumbnail width.
        loadThumbnail(img, newspaper, newspaper.latestIssueDate, true, GlobalConfiguration.THUMBNAIL_WIDTH);
    }

    public void loadThumbnail(ImageView img, Newspaper newspaper, boolean addSupplements) {
        loadThumbnail(img, newspaper, newspaper.latestIssueDate, addSupplements, GlobalConfiguration.THUMBNAIL_WIDTH);
    }

    /**
     * All thumbnail overloads end here. The task constructor clears and tags the view immediately,
     * before any worker runs.
     */
    public void loadThumbnail(ImageView img, Newspaper newspaper, Date issueDate, boolean addSupplements, int thumbSize) {
        execute(new LoadIssueThumbnailTask(img, newspaper, addSupplements, issueDate, thumbSize));
    }

    public void loadThumbnailList(ImageView img, MyLibraryItem item) {
        execute(new LoadItemThumbnailTask(img, item, ItemThumbnailType.List));
    }

    public void loadThumbnailGrid(ImageView img, MyLibraryItem item) {
        execute(new LoadItemThumbnailTask(img, item, ItemThumbnailType.Grid));
    }

    private enum ItemThumbnailType {
        List,
        Grid,
    }

    /**
     * Overlay images are decoded once, on first access to any field, through the application
     * resources, so GApp.sInstance must be set by then. Every worker shares these fields: the two
     * bitmaps are only read, while mOverlayMask is changed by setBounds and is therefore drawn
     * under a lock on itself.
     */
    public static class ImageHolder {
        public final static Drawable mOverlayMask;
        public final static Bitmap mPaperStack;
        public final static Bitmap mOverlayPacket;
        static {
            mOverlayMask = GApp.sInstance.getResources().getDrawable(R.drawable.thumb_mask_small);
            mPaperStack = ((BitmapDrawable) GApp.sInstance.getResources().getDrawable(R.drawable.localstore_paperstack)).getBitmap();
            mOverlayPacket = ((BitmapDrawable) GApp.sInstance.getResources().getDrawable(R.drawable.plastic_bag)).getBitmap();
        }
    }

    private class LoadItemThumbnailTask implements ImageLoaderTask {
        ImageView mImageView;
        MyLibraryItem mItem;
        ItemThumbnailType mType;

        public LoadItemThumbnailTask(ImageView img, MyLibraryItem item, ItemThumbnailType type) {
            mImageView = img;
            mItem = item;
            mType = type;
            // The bitmap is cleared only when the view switches to a different issue, so rebinding
            // the same item keeps its current image instead of flashing blank.
            if (!item.getIssueId().equals(mImageView.getTag())) {
                mImageView.setImageBitmap(null);
            }
            mImageView.setTag(item.getIssueId());
        }

        @Override
        public int getHashCode() {
            return mImageView.hashCode();
        }

        @Override
        public void run() {
            Bitmap bitmap = mType == ItemThumbnailType.List ? getThumbnailList() : getThumbnailGrid();
            // The tag is checked on the worker after decoding, and the result is dropped if the
            // view was rebound to another issue meanwhile. Null results are still posted so the
            // view shows its fallback.
            if (mImageView.getTag().equals(mItem.getIssueId())) {
                final Bitmap bm = bitmap;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bm != null) {
                            mImageView.setImageBitmap(bm);
                            mImageView.setVisibility(View.VISIBLE);
                            // Advice items are shown at half opacity (128 of 255). Alpha is reset
                            // to 255 otherwise, so a view that earlier showed an advice item does
                            // not stay faded.
                            if (mItem.isAdvice())
                                mImageView.setAlpha(128);
                            else
                                mImageView.setAlpha(255);
                        } else {
                            // A missing list thumbnail hides the view altogether, while a grid
                            // cell keeps its space with a placeholder drawable.
                            if (mType == ItemThumbnailType.List)
                                mImageView.setVisibility(View.GONE);
                            else
                                mImageView.setImageResource(R.drawable.bg_mylibitem_thumb);
                        }
                    }
                });
            }
        }

        private Bitmap getThumbnailList() {
            if (mItem.hasThumbnail()) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    // Decoded as RGB_565, two bytes per pixel, with no alpha channel.
                    Bitmap bm = BitmapFactory.decodeFile(mItem.getThumbnailFile().getAbsolutePath(), options);
                    int w = bm.getWidth();
                    // Keeps the full width and the top THUMBNAIL_WIDTH / 2 rows, e.g. 60 rows if
                    // that constant were 120. A file shorter than that makes createBitmap throw,
                    // which is caught below and yields null, as does a missing or undecodable
                    // file.
                    int h = GlobalConfiguration.THUMBNAIL_WIDTH / 2;

                    return Bitmap.createBitmap(bm, 0, 0, w, h);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        private Bitmap getThumbnailGrid() {
            if (mItem.hasThumbnail()) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap bm = BitmapFactory.decodeFile(mItem.getThumbnailFile().getAbsolutePath(), options);

                    int w;
                    int h = 220;
                    // Crop height follows the cover's shape. A ratio below 1.5 gives 200, above
                    // 1.6 gives 240 and anything between gives 220, never more than the bitmap's
                    // own height. Example: a 150x250 cover has ratio 1.67, so h is 240, while a
                    // 150x200 cover (1.33) gets 200.
                    float aspectRatio = (float) bm.getHeight() / (float) bm.getWidth();
                    if (aspectRatio < 1.5)
                        h = 200;
                    if (aspectRatio > 1.6)
                        h = 240;
                    if (h > bm.getHeight())
                        h = bm.getHeight();

                    // Opened issues, meaning those with an open date or the opened flag, are drawn
                    // plain at full width with only the bottom mask.
                    if (mItem.getIssueOpenDate() != null || mItem.isOpened()) {
                        w = bm.getWidth();

                        Bitmap bmResult = Bitmap.createBitmap(w, h, bm.getConfig());

                        Canvas canvas = new Canvas(bmResult);
                        canvas.drawBitmap(bm, 0, 0, null);

                        synchronized(ImageHolder.mOverlayMask) {

                            // The mask covers the bottom 40 rows. setBounds and draw must stay
                            // together under the lock, because another worker could reset the
                            // bounds of this shared Drawable in between.
                            ImageHolder.mOverlayMask.setBounds(new Rect(0, h - 40, bmResult.getWidth(), h));
                            ImageHolder.mOverlayMask.draw(canvas);
                        }

                        return bmResult;
                    } else {
                        // Unopened issues get an 8 px margin, so the canvas is 16 px wider than
                        // the cover. The cover drawn at (8, 8) shows only its top h - 8 rows.
                        w = bm.getWidth() + 16;

                        Bitmap bmResult = Bitmap.createBitmap(w, h, bm.getConfig());
                        Canvas canvas = new Canvas(bmResult);

                        // Ready or semi-ready items that are not advice show the cover with the
                        // bag overlay drawn on top at the canvas origin.
                        if ((mItem.isSemiReady() || mItem.isReady()) && !mItem.isAdvice()) {
                            canvas.drawBitmap(bm, 8, 8, null);
                            canvas.drawBitmap(ImageHolder.mOverlayPacket, 0, 0, null);

                        } else {
                            Paint paint = new Paint();
                            // Other items are lightened: SCREEN blending with a mostly opaque
                            // white pushes every pixel toward white, so these covers look washed
                            // out next to ready ones. Advice items skip the filter and are drawn
                            // unchanged.
                            paint.setColorFilter(new PorterDuffColorFilter(0xCCFFFFFF, PorterDuff.Mode.SCREEN));
                            if (mItem.isAdvice()) paint = null;
                            canvas.drawBitmap(bm, 8, 8, paint);
                        }

                        synchronized(ImageHolder.mOverlayMask) {

                            ImageHolder.mOverlayMask.setBounds(new Rect(0, h - 40, bmResult.getWidth(), h));
                            ImageHolder.mOverlayMask.draw(canvas);
                        }

                        return bmResult;
                    }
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
     * Builds a preview of one page of a downloaded issue from its pages archive and caches it per
     * issue and page.
     */
    public class LoadPageThumbnailTask implements ImageLoaderTask {
        ImageView mImageView;
        private int mPage;
        MyLibraryItem mItem;
        int mThumbnailWidth;

        public LoadPageThumbnailTask(ImageView img, MyLibraryItem item, int page, int width) {
            mImageView = img;
            mPage = page;
            mItem = item;
            mThumbnailWidth = width;
            // The tag is the boxed page number, compared with equals in run. Only the page, not
            // the issue, decides whether the view still accepts this result.
            mImageView.setTag(page);
            mImageView.setImageBitmap(null);
        }

        @Override
        public void run() {
            final Bitmap result = getThumbnailBitmap();
            if (mImageView.getTag().equals(mPage)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mImageView.setImageBitmap(result);
                        ViewGroup group = (ViewGroup) mImageView.getParent();
                        View spinner = group.findViewById(R.id.localstore_thumbnail_spinner);
                        if (spinner != null) {
                            spinner.clearAnimation();
                            spinner.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }

        @Override
        public int getHashCode() {
            return mImageView.hashCode();
        }

        private Bitmap getThumbnailBitmap() {
            // The archive must open even when a cached preview exists. If it cannot be opened, the
            // method returns null without looking at the cache.
            ZipFile pagesFile = null;
            try {
                pagesFile = new ZipFile(mItem.getPagesFile());
            } catch (ZipException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            String fileName = mItem.getIssueId() + "_pt_" + mPage;
            File file = new File(DataStorageHelper.getCacheDir(), fileName);
            Bitmap result = null;
            if (file.exists()) {
                result = BitmapFactory.decodeFile(file.getAbsolutePath());
                try {
                    pagesFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                // inSampleSize 2 decodes at half width and half height, a quarter of the pixels,
                // before the final scaling below.
                options.inSampleSize = 2;
                InputStream istream = null;
                try {
                    // Entries are looked up in order: p<page>.jpg, then p<page>.png, then the
                    // background layer p<page>_bg.jpg. With none present the method returns null,
                    // and the finally block still closes the archive.
                    ZipEntry zipEntry = pagesFile.getEntry("p" + mPage + ".jpg");
                    if (zipEntry == null) {
                        zipEntry = pagesFile.getEntry("p" + mPage + ".png");
                        if (zipEntry == null) {
                            zipEntry = pagesFile.getEntry("p" + mPage + "_bg.jpg");
                            if (zipEntry == null) {
                                result = null;
                                return null;
                            }
                        }
                    }

                    istream = pagesFile.getInputStream(zipEntry);

                    Bitmap bm = BitmapFactory.decodeStream(istream, null, options);
                    istream.close();

                    // Bitmap may be const !!
                    if (bm.isMutable()) {
                        result = bm;
                    } else {
                        // Canvas can only draw into a mutable bitmap, so an immutable decode is
                        // copied as mutable RGB_565 and the original is recycled to free its
                        // memory at once.
                        result = bm.copy(Bitmap.Config.RGB_565, true);
                        bm.recycle();
                    }

                    // An optional foreground layer, p<page>_fg.png, is decoded with the same
                    // options so it matches the halved background, then painted over it at the
                    // origin.
                    zipEntry = pagesFile.getEntry("p" + mPage + "_fg.png");
                    if (zipEntry != null) {
                        Canvas canvas = new Canvas(result);
                        istream = pagesFile.getInputStream(zipEntry);
                        bm = BitmapFactory.decodeStream(istream, null, options);
                        istream.close();
                        canvas.drawBitmap(bm, 0, 0, null);
                        bm.recycle();
                    }

                    bm = result;
                    // Scales to mThumbnailWidth and keeps the aspect ratio, multiplying before
                    // dividing to limit integer truncation. Example: a 600x900 sampled page at
                    // width 150 gives 150 * 900 / 600 = 225 rows.
                    result = Bitmap.createScaledBitmap(bm, mThumbnailWidth, mThumbnailWidth * bm.getHeight() / bm.getWidth(), true);
                    bm.recycle();
                } catch (OutOfMemoryError e) {
                } catch (Exception e) {
                }
                finally {
                    // This finally runs on every way out of the try, including the early return
                    // for a missing entry, so the archive is closed on each of them.
                    if (istream != null) {
                        try {
                            istream.close();
                        } catch (IOException e) {
                        }
                    }
                    try {
                        pagesFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The finished thumbnail is saved as JPEG quality 85 under <issueId>_pt_<page>, so
                // later calls decode this file instead of reading the archive. A page that did not
                // decode (null result) or a failed write leaves no file.
                OutputStream ostream = null;
                try {
                    ostream = new FileOutputStream(file);
                    result.compress(Bitmap.CompressFormat.JPEG, 85, ostream);
                } catch (Exception e) {
                    file.delete();
                }
                finally {
                    if (ostream != null) {
                        try {
                            ostream.close();
                        } catch (IOException e) {}
                    }
                }
            }
            return result;
        }
    }


    /**
     * Loads the first-page image of one newspaper issue, downloads it once into the cache, and
     * composes it with optional supplement and mask overlays.
     */
    public class LoadIssueThumbnailTask implements ImageLoaderTask {
        ImageView mImageView;
        Newspaper newspaper;
        private boolean addSupplement;
        Date mIssueDate;
        int mThumbSize;

        public LoadIssueThumbnailTask(ImageView img, Newspaper news, boolean addSupp, Date issueDate, int thumbSize) {
            mImageView = img;
            newspaper = news;
            addSupplement = addSupp;
            mIssueDate = issueDate;
            // Tagged with the newspaper's cid only, so a view rebound to another issue date of the
            // same title still accepts this result.
            mImageView.setTag(newspaper.getCid());
            mImageView.setImageBitmap(null);
            mThumbSize = thumbSize;
        }

        @Override
        public int getHashCode() {
            return mImageView.hashCode();
        }

        @Override
        public void run() {
            final Bitmap result = getThumbnail();
            if (mImageView.getTag().equals(newspaper.getCid())) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mImageView.setImageBitmap(result);
                        // The result is posted even when null, so the spinner found among the
                        // view's siblings is stopped and hidden either way. The view's parent must
                        // be a ViewGroup for this cast.
                        ViewGroup group = (ViewGroup) mImageView.getParent();
                        View spinner = group.findViewById(R.id.localstore_thumbnail_spinner);
                        if (spinner != null) {
                            spinner.clearAnimation();
                            spinner.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }

        private Bitmap getThumbnail() {
            Bitmap result = null;

            // Without an issue date neither the URL nor the cache name can be built, so the view
            // receives null.
            if (mIssueDate == null) {
                return null;
            }

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMddyyyy", Locale.US);
            // The cache name joins cid, issue date as MMddyyyy and size, so each width of each
            // issue gets its own file.
            String fileName = "lsthumb" + newspaper.getCid() + simpleDateFormat.format(mIssueDate) + mThumbSize;
            File file = new File(DataStorageHelper.getCacheDir(), fileName);

            // Check supplement
            boolean addSupplementToThumb = false;
            // The paper stack is added only when requested and the title has at least one
            // supplement.
            if (this.addSupplement && newspaper.getSupplementsCount() > 0) {
                addSupplementToThumb = true;
            }

            if (file.exists()) {
                result = getThumbnailBitmap(file, addSupplementToThumb);
            } else {
                InputStream istream = null;
                OutputStream ostream = null;
                try {
                    List<String> urls = ThumbnailUrls.get();
                    // With a null or empty URL list nothing is fetched or written, and the exists
                    // check below leaves result null.
                    if (urls != null && urls.size() != 0) {
                        SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyyMMdd", Locale.US);
                        // One base URL from ThumbnailUrls is picked at random per download. The
                        // query asks for page 1 of the issue, with the date as yyyyMMdd, at the
                        // requested width.
                        URL url = new URL(urls.get(new Random().nextInt(urls.size()))
                                + "?cid=" + newspaper.getCid() + "&date=" + simpleDateFormat2.format(mIssueDate) + "&page=1" + "&width=" + mThumbSize);
                        istream = (InputStream) url.getContent();
                        ostream = new FileOutputStream(file);
                        byte[] buffer = new byte[8192];
                        int count;
                        // Bytes are streamed straight into the cache file. read returns -1 at end
                        // of stream, which ends the loop.
                        while ((count = istream.read(buffer)) >= 0) {
                             ostream.write(buffer, 0, count);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // a download cut off midway leaves no partial file in the cache
                    file.delete();
                } finally {
                    if (ostream != null) {
                        try {
                            ostream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (istream != null) {
                        try {
                            istream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The bitmap is built from the cached file even right after a download, so fresh
                // and cached thumbnails are composed the same way.
                if (file.exists()) {
                    result = getThumbnailBitmap(file, addSupplementToThumb);
                }
            }
            return result;
        }

        private Bitmap getThumbnailBitmap(File file, boolean addSupplement) {
            // Stays null if decoding or composing fails, because those errors are swallowed below.
            Bitmap bmResult = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                int w = bm.getWidth();
                // Without grid support the thumbnail is the top mThumbSize / 2 rows at full width.
                int h = mThumbSize / 2;

                if (!GlobalConfiguration.GRID_VIEW_SUPPORT) {
                    bmResult = Bitmap.createBitmap(bm, 0, 0, w, h);
                } else {
                    if (addSupplement)
                        w += ImageHolder.mPaperStack.getWidth();
                    // In the grid layout the height is the cover's height capped at mThumbSize,
                    // and the width grows by the paper stack's width when supplements are shown.
                    // ARGB_8888 is used then, so pixels the stack leaves unpainted stay
                    // transparent instead of black. Example: a 200x300 cover at size 200 with a 30
                    // px stack yields a 230x200 bitmap.
                    bmResult = Bitmap.createBitmap(w, Math.min(bm.getHeight(), mThumbSize), addSupplement ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(bmResult);
                    canvas.drawBitmap(bm, 0, 0, null);

                    if (addSupplement)
                        canvas.drawBitmap(ImageHolder.mPaperStack, bm.getWidth(), 0, null);

                    synchronized(ImageHolder.mOverlayMask) {
                        // The 33-row mask spans only the cover's width and leaves the paper stack
                        // unmasked. In the example above it covers rows 167 to 199.
                        ImageHolder.mOverlayMask.setBounds(new Rect(0, bmResult.getHeight() - 33, bm.getWidth(), bmResult.getHeight()));
                        ImageHolder.mOverlayMask.draw(canvas);
                    }
                }
                bm.recycle();
            } catch (OutOfMemoryError e) {
            } catch (Exception e) {
            }
            return bmResult;
        }
    }

    public class LoadCountryFlagTask implements ImageLoaderTask {
        ImageView mImageView;
        Country mCountry;

        public LoadCountryFlagTask(ImageView img, Country country) {
            mImageView = img;
            mCountry = country;
            // The ISO code tag lets run discard the flag if the view has since been bound to
            // another country.
            mImageView.setTag(mCountry.getISOCode());
            mImageView.setImageBitmap(null);
        }

        @Override
        public int getHashCode() {
            return mImageView.hashCode();
        }

        @Override
        public void run() {
            // The flag is fetched on the worker thread; only the setImageBitmap call is posted
            // through mHandler.
            final Bitmap result = Country.getFlag(GApp.sInstance, mCountry);
            if (mImageView.getTag().equals(mCountry.getISOCode())) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mImageView.setImageBitmap(result);
                    }
                });
            }
        }
    }
}
