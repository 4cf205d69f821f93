/*
 * Loads images by URL into URLImageView widgets through three tiers: an in-memory bitmap cache, a
 * disk cache of raw bytes, and HTTP download. setUrlDrawable tries memory first and decodes disk
 * bytes already held in memory on the caller's thread. Otherwise it queues the URL in a pending
 * map, from which short-lived worker threads (disk loaders, downloaders, prefetchers) take the
 * newest entry. Each worker marks the URL in an in-progress set, fetches or reads it, and hands
 * the decoded bitmap to every view still bound to that URL. Each pending map and in-progress set
 * has its own lock, and where these nest the cache lock is taken first, then a pending lock, then
 * its in-progress lock. A pruner thread waits on the cache lock and prunes the memory cache each
 * time a worker caches a new bitmap.
 */
package com.calbevo.lib.image.urlimage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.calbevo.lib.Constant;
import com.calbevo.lib.R;
import com.calbevo.lib.image.urlimage.UrlImageDiskCache.CacheState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * All members are static, so every caller in the process shares one set of queues, worker counts,
 * locks and caches.
 */
public final class UrlImageViewHelper
{

    static Context mContext = null;

    private final static String LOGTAG = "UrlImageViewHelper";
    private final static Random random = new Random();

    /**
     * Worker caps are compared with the size of the matching in-progress set using >, so with a
     * cap of 2 a new thread still starts while two URLs are in flight, but not once three are.
     */
    private final static int mMaxPrefetches = 2;
    private final static int mMaxDownloads = 2;
    private final static int mMaxDiskLoads = 3;

    private static Boolean mInCleanup = false;
    /**
     * The SDK level is parsed from the string form of Build.VERSION.SDK and used to set decoder
     * options only on platforms that have them.
     */
    private final static int SDK = Integer.parseInt(Build.VERSION.SDK);

    private static int CHECK_STALE_CACHE_PERCENT = 1;
    private static boolean mHasCleaned = false;

    /**
     * Capacity of the prefetch queue; because of the eviction rule in ImageDownloadQueue, at most
     * 149 URLs stay queued.
     */
    public static final int PrefetchQueueSize = 150;

    // Cache duration constants
    public static final int CACHE_DURATION_INFINITE = Integer.MAX_VALUE;
    /**
     * Durations are in milliseconds. One day is 86,400,000 and one week is 604,800,000, both
     * within int range, while CACHE_DURATION_INFINITE is 2,147,483,647 ms, about 24.8 days.
     */
    public static final int CACHE_DURATION_ONE_DAY = 1000 * 60 * 60 * 24;
    public static final int CACHE_DURATION_TWO_DAYS = CACHE_DURATION_ONE_DAY * 2;
    public static final int CACHE_DURATION_THREE_DAYS = CACHE_DURATION_ONE_DAY * 3;
    public static final int CACHE_DURATION_FOUR_DAYS = CACHE_DURATION_ONE_DAY * 4;
    public static final int CACHE_DURATION_FIVE_DAYS = CACHE_DURATION_ONE_DAY * 5;
    public static final int CACHE_DURATION_SIX_DAYS = CACHE_DURATION_ONE_DAY * 6;
    public static final int CACHE_DURATION_ONE_WEEK = CACHE_DURATION_ONE_DAY * 7;

    /**
     * One hour is 3,600,000 ms.
     */
    public static final int CACHE_DURATION_ONE_HOUR = 1000 * 60 * 60;

    // file down loading
    private static Thread mPruner = null;

    /**
     * Holds the URLs being fetched by DownloadTask threads, guarded by mInProgressDownloads_Lock;
     * a download thread skips any URL already in this set, so two download threads don't fetch the
     * same URL at once.
     */
    private static HashSet<String> mInProgressDownloads = new HashSet<String>(mMaxDownloads);
    /**
     * Holds the URLs being fetched by PrefetchTask threads, guarded by mInProgressPrefetches_Lock,
     * with the same skip rule as downloads.
     */
    private static HashSet<String> mInProgressPrefetches = new HashSet<String>(mMaxPrefetches);
    /**
     * Pending downloads are keyed by URL, each with the cache type and the views waiting for it;
     * the default capacity of 75 keeps at most 74 entries.
     */
    private static ImageDownloadQueue mPendingDownloads = new ImageDownloadQueue();
    private static ImageDownloadQueue mPendingPrefetches = new ImageDownloadQueue(PrefetchQueueSize);

    // file system loading
    private static ImageDownloadQueue mPendingDiskLoads = new ImageDownloadQueue(25);

    private static final Object mPendingDiskLoads_Lock = new Object();
    private static HashSet<String> mInProgressDiskLoads = new HashSet<String>(mMaxDiskLoads);

    /**
     * There is one lock per pending map and in-progress set, so the download, prefetch and
     * disk-load paths block each other only where their locks nest.
     */
    private static final Object mPendingDownloads_Lock = new Object();
    private static final Object mPendingPrefetches_Lock = new Object();
    private static final Object mInProgressDownloads_Lock = new Object();
    private static final Object mInProgressPrefetches_Lock = new Object();
    private static final Object mInProgressDiskLoads_Lock = new Object();

    /**
     * Guards every read and write of the UrlImageCache memory map in this class and is also the
     * monitor the pruner waits on; workers call notify on it after caching a bitmap.
     */
    private static final Object mCache_Lock = new Object();

    /**
     * Set by the call that starts the pruner thread and cleared when that thread ends or fails to
     * start; while it is set, setUrlDrawable calls start no other pruner.
     */
    private static Boolean mIsPruning = false;

    /**
     * Copies in 16 KB chunks until read returns -1 and returns the byte count. The count is an
     * int, so a stream longer than 2,147,483,647 bytes wraps to a negative total. Neither stream
     * is closed here, so callers close both.
     */
    public static int copyStream(InputStream input, OutputStream output) throws IOException
    {
        byte[] stuff = new byte[16384]; // Just a buffer

        int read;
        int totalRead = 0;

        while ((read = input.read(stuff)) != -1)
        {
            output.write(stuff, 0, read);
            totalRead += read;
        }

        return totalRead;
    }

    /**
     * Reads and discards the rest of the stream, returning how many bytes were skipped; like
     * copyStream it leaves the stream open.
     */
    public static int exhaustStream(InputStream input) throws IOException
    {
        byte[] stuff = new byte[16384]; // Just a buffer

        int read;
        int totalRead = 0;

        while ((read = input.read(stuff)) != -1)
        {
            totalRead += read;
        }
        return totalRead;
    }

    /**
     * Decodes with RGB_565, which stores 2 bytes per pixel instead of ARGB_8888's 4, so a
     * 1000x1000 image takes about 2 MB rather than 4 MB and has no alpha channel. BitmapFactory
     * returns null when the data can't be decoded.
     */
    private static Bitmap loadBitmapFromStream(InputStream stream)
    {
        final BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();

        // inPreferQualityOverSpeed exists only from API level 10, so it is set only there; false
        // lets the decoder favour speed over output quality.
        if (SDK >= 10)
        {
            bmpFactoryOptions.inPreferQualityOverSpeed = false;
        }

        bmpFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeStream(stream, null, bmpFactoryOptions);

        return bitmap;
    }

    /**
     * Applies the same decode settings as loadBitmapFromStream to a whole byte array. The
     * memory-held disk path, DownloadTask and DiskLoaderTask all decode through this method, and
     * each checks for a null array before calling it.
     */
    private static Bitmap loadBitmapFromBytes(byte abStream[])
    {
        final BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();

        if (SDK >= 10)
        {
            bmpFactoryOptions.inPreferQualityOverSpeed = false;
        }

        bmpFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeByteArray(abStream, 0, abStream.length, bmpFactoryOptions);

        return bitmap;
    }

    // Download a URL image with the default cache type
    public static boolean setUrlDrawable(final URLImageView imageView, final String url)
    {
        // Uses cache type 2 to pick the disk cache and leaves the memory and disk caches free to
        // answer.
        return (setUrlDrawable(imageView.getContext(), imageView, url, null, 2, false));
    }

    // Download a URL image asynchronously with a custom cache type
    public static boolean setUrlDrawable(final URLImageView imageView, final String url, int cacheType)
    {
        return (setUrlDrawable(imageView.getContext(), imageView, url, null, cacheType, false));
    }

    // Download a URL image asynchronously with a default drawable
    public static boolean setUrlDrawable(final URLImageView imageView, final String url, final Drawable defaultDrawable)
    {
        // Passes CACHE_DURATION_THREE_DAYS as the cache type handed to
        // UrlImageDiskCache.getInstance, whereas the two-argument overload passes 2.
        return (setUrlDrawable(imageView.getContext(), imageView, url, defaultDrawable, CACHE_DURATION_THREE_DAYS, false));
    }

    public static boolean setUrlDrawable(final URLImageView imageView, final String url,
            final Drawable defaultDrawable, int cacheType)
    {
        return (setUrlDrawable(imageView.getContext(), imageView, url, defaultDrawable, cacheType, false));
    }

    /**
     * Treats null, the empty string and the literal texts "null", "NULL" and "_blank" as no URL,
     * so views given such values are reset instead of starting a request.
     */
    private static boolean isNullOrEmpty(final CharSequence s)
    {
        return s == null || s.equals("") || s.equals("null") || s.equals("NULL") || s.equals("_blank");
    }

    // get name for cached image file
    public static String getFilenameForUrl(final String url)
    {
        // The name comes from String.hashCode, which can be negative and can collide: two URLs
        // with equal hashes map to one name, and a hash of -42 gives "-42.urlimage".
        return url.hashCode() + ".urlimage";
    }

    /**
     * Asks the PostImageDiskCache singleton for the path it would use for this URL; this method
     * itself makes no existence check.
     */
    public static File getCachedPathForUrl(String url)
    {
        UrlImageDiskCache diskCache = PostImageDiskCache.getStaticInstance();
        File result = diskCache.getPath(url);

        return result;
    }

    /**
     * Looks up the disk cache selected by cacheType and returns its directory.
     */
    public static File getCacheDirectory(int cacheType)
    {
        UrlImageDiskCache diskCache = UrlImageDiskCache.getInstance(cacheType);

        return (diskCache.getCacheDirectory());
    }

    /**
     * Copies only when disk cache type 2 reports the URL as present in some form. On a cache miss
     * it returns false without touching the network, but if the cache copy itself fails,
     * saveUrlDrawable may still download the image.
     */
    public static boolean copyCachedFile(final String url, File out)
    {
        boolean result = false;

        if (!isNullOrEmpty(url))
        {
            UrlImageDiskCache diskCache = UrlImageDiskCache.getInstance(2);
            CacheState cacheState = diskCache.exists(url);

            if (cacheState != CacheState.CACHE_MISS)
            {
                result = saveUrlDrawable(url, out);
            }
        }
        return result;
    }

    /**
     * Resolves a URL for a view in this order: memory cache, disk bytes already held in memory
     * (decoded inline), disk file (queued for DiskLoaderTask), and finally a network download
     * queued for DownloadTask. A null view or skipCache skips the cache steps and goes straight to
     * the download queue. Returns true when a bitmap was set at once or the request went to the
     * download queue, and false for an empty URL or a queued disk-file load.
     */
    private static boolean setUrlDrawable(final Context context, final URLImageView imageView, final String url,
            final Drawable defaultDrawable, final int cacheType, boolean skipCache)
    {
        boolean result = true;

        if (isNullOrEmpty(url))
        {
            // An unusable URL still clears whatever the view was showing, so a recycled list row
            // doesn't keep an old image.
            if (imageView != null)
            {
                imageView.resetImage();
            }
            return false;
        }

        // Decides under the flag's lock whether this call starts the pruner, then starts it
        // outside that lock so thread creation doesn't hold the flag.
        boolean bSpawnPruner = false;
        synchronized (mIsPruning)
        {
            if (!mIsPruning)
            {
                mIsPruning = true;
                bSpawnPruner = true;
            }
        }

        // Do some pruning if necessary
        if (bSpawnPruner)
        {
             try
             {
                 // The pruner holds mCache_Lock and waits on it. wait releases the lock until a
                 // worker calls notify after caching a bitmap; the thread then prunes the memory
                 // map and waits again.
                 mPruner = new Thread(new Runnable()
                 {
                     public void run()
                     {
                         try
                         {
                             synchronized (mCache_Lock)
                             {
                                 UrlImageCache cacheMap = UrlImageCache.getInstance(context);

                                 // After 100 wake-ups the loop ends and the flag is cleared, so
                                 // the next setUrlDrawable call starts a fresh pruner.
                                 int maxPrunes = 100; // Don't prune more than 100 times in a row
                                 int numPrunes = 0;

                                 for (numPrunes = 0; numPrunes < maxPrunes; numPrunes++)
                                 {
                                     mCache_Lock.wait();

                                     // A new bitmap was cached, so prune the memory cache
                                     cacheMap.pruneMap(null);
                                 }
                             }
                         } catch (Exception e)
                         {
                             // An interrupt during wait, or any other failure, ends the pruner
                             // early and clears the flag so a later call can start another.
                             Log.e(LOGTAG, "Exception during pruning", e);

                             synchronized (mIsPruning)
                             {
                                 mIsPruning = false;
                             }

                             return;
                         }

                         synchronized (mIsPruning)
                         {
                             mIsPruning = false;
                         }
                     }
                 });
                 mPruner.start();
             } catch (Exception eDoPruning)
             {
                 // If the thread couldn't be created or started, the flag is cleared so the next
                 // call tries again.
                 synchronized (mIsPruning)
                 {
                     mIsPruning = false;
                 }
                 Log.d(LOGTAG,"COuldn't start prunung thread 5555555555555555 "+eDoPruning.getMessage());
             }
         }

        // All lookups and inserts on this shared memory cache below hold mCache_Lock, because
        // worker threads write to the same map.
        final UrlImageCache cacheMap = UrlImageCache.getInstance(context);
        CachedBitmap cachedBitmap = null;

        // is it in the memory cache map?
        if (imageView != null && !skipCache)
        {
            synchronized (mCache_Lock)
            {
                cachedBitmap = cacheMap.get(url);

                // yes, load it and return
                if (cachedBitmap != null)
                {
                    // A recycled bitmap can't be drawn, so its entry is dropped and the lookup
                    // falls through to the disk cache.
                    if (cachedBitmap.isRecycled())
                    {
                        cacheMap.remove(url);
                        cachedBitmap = null;
                    } else
                    {
                        imageView.setUrlBitmap(url, cachedBitmap);
                        return true;
                    }
                }
            }
        }

        UrlImageDiskCache diskCache = UrlImageDiskCache.getInstance(cacheType);

        // check whether the image is already in the disk cache

        if (imageView != null && !skipCache)
        {
            // This method acts only on CACHE_MEMORY, which is decoded right here on the caller's
            // thread, and CACHE_FILE, which is handed to a loader thread. Any other state falls
            // through to the download queue.
            CacheState diskCacheState = diskCache.exists(url);

            // is it in the diskcache instead?
            if (diskCacheState == CacheState.CACHE_MEMORY)
            {
                Bitmap primedBitmap = null;

                // A failed read or decode is swallowed and leaves primedBitmap null, which falls
                // through to the download queue below.
                try
                {
                    byte abRawJPEGBytes[] = diskCache.get(url);
                    if (abRawJPEGBytes != null)
                    {
                        primedBitmap = loadBitmapFromBytes(abRawJPEGBytes);
                    }
                } catch (Exception eGetFromDisk)
                {
                }

                if (primedBitmap != null)
                {
                    synchronized (mCache_Lock)
                    {
                        // Rechecks under the lock, because another thread may have cached this URL
                        // while the bytes were decoding. In that case its bitmap is used and this
                        // copy is recycled, so only one bitmap per URL is kept in the map.
                        cachedBitmap = cacheMap.get(url);

                        if (cachedBitmap != null)
                        {
                            imageView.setUrlBitmap(url, cachedBitmap);
                            primedBitmap.recycle();
                            return true;
                        }

                        CachedBitmap loadImage = new CachedBitmap(primedBitmap);
                        cacheMap.putValue(url, loadImage);
                        imageView.setUrlBitmap(url, loadImage);
                        return true;
                    }
                }
            } else if (diskCacheState == CacheState.CACHE_FILE)
            { // else, it's in a file on disk, so request it FROM disk
                cachedBitmap = null;

                // show the default, since this is an asyncLoader

                if ((imageView != null) && !skipCache)
                {
                    // Records the URL on the view first, so the loader's isViewWaiting and URL
                    // checks see this view as waiting for it.
                    imageView.setUrl(url);

                    synchronized (mPendingDiskLoads_Lock)
                    {
                        // queueView returns true when the URL already had an entry; this call then
                        // only adds the view to that entry and starts no thread.
                        if (mPendingDiskLoads.queueView(url, imageView, cacheType))
                        {
                            return false;
                        }
                    }
                    synchronized (mInProgressDiskLoads_Lock)
                    {
                        // Caps loader threads using the in-progress set: with 3 URLs loading a
                        // fourth thread still starts, with 4 it doesn't. Queued URLs then wait for
                        // a running loader to reach them.
                        if (mInProgressDiskLoads.size() > mMaxDiskLoads)
                        {
                            return false;
                        }
                    }

                    // Each loader keeps taking queued URLs until the queue is empty, so one thread
                    // can serve many requests.
                    Thread loader = new DiskLoaderTask(context);
                    loader.setPriority(Thread.NORM_PRIORITY);
                    loader.start();
                }

                // Returns false because the bitmap arrives later from the loader thread.
                return false;
            }
         }

        // not found in any cache, so queue a download
        synchronized (mPendingDownloads_Lock)
        {
            // Reached after a memory miss, a disk miss, a failed inline decode, a null view or
            // skipCache. A null view still creates an entry, so the image is downloaded and
            // written to the disk cache even when no view will show it.
            if (mPendingDownloads.queueView(url, imageView, cacheType))
            {
                return result;
            }
        }

        synchronized (mInProgressDownloads_Lock)
        {
            // Uses the same cap rule as disk loads, with mMaxDownloads of 2.
            if (mInProgressDownloads.size() > mMaxDownloads)
            {
                return result;
            }
        }

        Thread downloader = new DownloadTask();
        // Download threads run at priority 3, two below normal, while disk loaders run at normal
        // priority 5.
        downloader.setPriority(Thread.NORM_PRIORITY - 2);
        downloader.start();

        return result;
    }

    /**
     * Counts queued prefetch URLs, including any a prefetch thread has taken but not yet removed,
     * since entries leave the queue only after their fetch.
     */
    public static int numQueuedPrefetches()
    {
        synchronized (mPendingPrefetches_Lock)
        {
            return mPendingPrefetches.size();
        }
    }

    /**
     * Prefetches into the disk cache only: the URL is queued with no view, and PrefetchTask stores
     * the raw bytes without decoding them. Empty URLs are ignored.
     */
    public static void loadUrlDrawable(String url, int cacheType)
    {
        if (!isNullOrEmpty(url))
        {

            synchronized (mPendingPrefetches_Lock)
            {
                if (mPendingPrefetches.queueView(url, null, cacheType))
                {
                    return;
                }
            }

            synchronized (mInProgressPrefetches_Lock)
            {
                if (mInProgressPrefetches.size() > mMaxPrefetches)
                {
                    return;
                }
            }

            Thread downloader = new PrefetchTask();
            // Prefetch threads follow the same cap rule with mMaxPrefetches of 2 and run at
            // priority 2, below downloads.
            downloader.setPriority(Thread.MIN_PRIORITY + 1);
            downloader.start();
        }
    }

    // save URL to the destination folder
    public static void saveUrlDrawable(Context applicationContext, Context displayContext, String url)
    {

        // Runs the save on its own thread. applicationContext is used for the media scan, and
        // displayContext, which must be an Activity while it is still reachable, shows the
        // progress and error toasts.
        SaveImageTask task = new SaveImageTask(applicationContext, displayContext, url);
        task.setPriority(Thread.MIN_PRIORITY + 1);
        task.start();
    }

    // save URL image to a file, copying from the disk cache if possible
    public static boolean saveUrlDrawable(String requestUrl, File output)
    {
        // Returns true only when the file was written from the disk cache copy or from a 200
        // response streamed in full; an empty URL, any other status or an exception returns false.
        // Always uses disk cache type 2, whatever cache type the image was first stored under.
        boolean handled = false;

        HttpEntity entity = null;
        InputStream instream = null;

        if (isNullOrEmpty(requestUrl))
        {
            return false;
        }

        UrlImageDiskCache fileCache = UrlImageDiskCache.getInstance(2);
        CacheState cacheState = fileCache.exists(requestUrl);
        if (cacheState != CacheState.CACHE_MISS)
        {
            if (fileCache.copy(requestUrl, output))
            {
                return true;
            }
        }


        // A new client is created for each call and closed in the finally block; the string passed
        // to newInstance is the user agent.
        AndroidHttpClient client = AndroidHttpClient.newInstance("Scope");
        try
        {
            HttpGet getRequest = new HttpGet(requestUrl);

            // Sets 10 s to connect and 15 s of read silence before a timeout, and follows
            // redirects; the download and prefetch threads use the same settings.
            HttpParams params = new BasicHttpParams();
            // Time-out in miliseconds until a connection is established
            int connectionTimeout = 10000;
            int readTimeout = 15000;

            HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
            HttpConnectionParams.setSoTimeout(params, readTimeout);
            HttpClientParams.setRedirecting(params, true);

            getRequest.setParams(params);

            HttpResponse httpResponse = client.execute(getRequest);
            int responseCode = httpResponse.getStatusLine().getStatusCode();

            if (responseCode != HttpStatus.SC_OK)
            {
                Log.i(LOGTAG, "Couldn't download image from Server: " + requestUrl + " Reason: "
                        + httpResponse.getStatusLine().getReasonPhrase() + " / " + responseCode);
            } else
            {
                entity = httpResponse.getEntity();

                instream = entity.getContent();

                // The output stream is closed in its own finally block, so the file handle is
                // released even if the copy throws part way through.
                FileOutputStream fos = new FileOutputStream(output);

                try
                {
                    copyStream(instream, fos);
                } finally
                {
                    fos.close();
                }
                instream.close();
                handled = true;
            }
        } catch (Exception exDownloadError)
        {
            Log.d(LOGTAG, "DOWNLOADING EXCEPTIONTNTNTNTTNNTNTNTNT FOR " + requestUrl + " "
                    + exDownloadError.getMessage());
        } finally
        {
            // The input stream is closed again here to cover the failure paths; an IOException
            // from that close is ignored.
            if (instream != null)
            {
                try
                {
                    instream.close();
                } catch (IOException eClose)
                {
                }
            }
            client.close();
        }

        return (handled);
    }

    // Clears all pending loading queues.
    public static void Stop()
    {
        // clear out pending disk load queue - see DiskLoaderTask.run()
        synchronized (mPendingDiskLoads_Lock)
        {
            // Only the pending queues are cleared. Threads already fetching finish their current
            // URL, then find the queue empty and exit, and the in-progress sets and the memory and
            // disk caches are left as they are.
            mPendingDiskLoads.clear();
        }

        // clear out pending download queue - see DownloadTask.run()
        synchronized (mPendingDownloads_Lock)
        {
            mPendingDownloads.clear();
        }
        synchronized (mPendingPrefetches_Lock)
        {
            mPendingPrefetches.clear();
        }
    }

    /* Pending Image Downloads Queue that has a maximum capacity */
    private static class ImageDownloadQueue extends LinkedHashMap<String, ImageQueueValueSet>
    {
        /**
         * ImageDownloadQueue is an access-ordered map: each get or put moves the URL to the tail,
         * and the worker threads scan keys from the tail, so the most recently requested URL is
         * served first. The map is unsynchronized, so callers hold the matching lock. Each URL
         * keeps at most 10 waiting views.
         */
        private final int mMaxViewsPerDownload = 10;
        private final int mCapacity;

        public ImageDownloadQueue(int capacity)
        {
            // The third argument, true, selects access order instead of insertion order; the
            // initial capacity is also the eviction limit.
            super(capacity, .75f, true);
            mCapacity = capacity;
        }

        public ImageDownloadQueue()
        {
            this(75);
        }

        /**
         * Records that imageView waits for url and returns true if the URL was already queued, or
         * false if a new entry was made. The view is reset with the URL first. A repeat request
         * for a queued URL moves it to the tail through get, raising its priority even when
         * imageView is null.
         */
        public boolean queueView(final String url, final URLImageView imageView, final int cacheType)
        {
            boolean found = false;
            if (imageView != null)
            {
                imageView.resetImage(url);
            }
            ImageQueueValueSet downloadSet = get(url);
            if (downloadSet != null)
            {
                /* Found the URL so add the ImageView to the download list */
                ArrayList<URLImageView> currentDownload = downloadSet.getViewList();
                if (currentDownload != null)
                {
                    /*
                     * Check to see if the ImageView is already waiting for the
                     * image. If so, move it to the end of the list.
                     */
                    if (imageView != null)
                    {
                        // A view that is already listed is moved to the end and nothing else
                        // changes, so repeated requests from one view never add duplicates.
                        ListIterator<URLImageView> iView = currentDownload.listIterator();
                        URLImageView iv;
                        while (iView.hasNext())
                        {
                            if ((iv = iView.next()) == imageView)
                            {
                                iView.remove();
                                currentDownload.add(iv);
                                return true;
                            }
                        }
                        currentDownload.add(imageView);
                        // For example, with views A through J listed, adding K makes 11 and
                        // removes A, so A is no longer updated from this entry.
                        if (currentDownload.size() > mMaxViewsPerDownload)
                        {
                            currentDownload.remove(0);
                        }
                    }
                    found = true;
                }
            }

            // A new entry keeps the cache type of its first request; later requests for the same
            // URL with another cache type don't change it.
            if (!found)
            {
                /* Not found so add a new download list */
                ImageQueueValueSet newDownloadSet = new ImageQueueValueSet(cacheType);
                if (imageView != null)
                {
                    ArrayList<URLImageView> downloads = newDownloadSet.getViewList();
                    downloads.add(imageView);
                }
                put(url, newDownloadSet);
            }
            return found;
        }

        /**
         * Returns true when any listed view still reports this URL from getUrl; views rebound to
         * another URL, as in a scrolled list, no longer count. It calls get, so it also moves the
         * URL to the tail.
         */
        public boolean isViewWaiting(final String url)
        {
            ImageQueueValueSet downloadSet = get(url);
            if (downloadSet != null)
            {
                /* Found the URL so check whether a view still waits for it */
                ArrayList<URLImageView> currentDownload = downloadSet.getViewList();
                if (currentDownload != null)
                {
                    ListIterator<URLImageView> iView = currentDownload.listIterator();
                    URLImageView iv;
                    while (iView.hasNext())
                    {
                        iv = iView.next();
                        if (url.equals(iv.getUrl()))
                        {
                            return true;
                        }
                    }
                }
            }

            return false;
        }

        /**
         * Called after each put, with the new entry counted. When the size reaches the capacity,
         * the least recently accessed URL is removed, so a queue of capacity 75 holds at most 74,
         * and views waiting only on the evicted URL get nothing from this queue.
         */
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, ImageQueueValueSet> eldest)
        {
            return size() >= mCapacity;
        }
    }

    /**
     * Value of a queue entry: the cache type that selects the disk cache for the worker, and the
     * live list of views waiting on the URL. The list is read and changed under the owning queue's
     * lock.
     */
    private static class ImageQueueValueSet
    {
        protected ArrayList<URLImageView> mViewList = null;
        protected int mType = 0;

        public ImageQueueValueSet(int lCacheType)
        {
            mType = lCacheType;
            mViewList = new ArrayList<URLImageView>();
        }

        public ArrayList<URLImageView> getViewList()
        {
            return mViewList;
        }

        public int getCacheType()
        {
            return mType;
        }
    }

    /**
     * Holds the display context weakly, so a closed screen can be collected while the save runs.
     * Toasts are shown only while that context is still reachable, and they are posted through
     * runOnUiThread because this code runs on a background thread.
     */
    private static class SaveImageTask extends Thread
    {
        private final Context mContext;
        private final String mUrl;
        private Reference<Context> mDisplayContextRef = null;

        public SaveImageTask(Context applicationContext, Context displayContext, String url)
        {

            mContext = applicationContext;
            mDisplayContextRef = new WeakReference<Context>(displayContext);
            mUrl = url;
        }

        @Override
        public void run()
        {
            if (mDisplayContextRef != null && mDisplayContextRef.get() != null)
            {
                // The cast requires the display context to be an Activity; any other Context type
                // throws ClassCastException here and ends the thread before the save.
                final Activity activity = (Activity)mDisplayContextRef.get();
                if (activity != null)
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            Toast.makeText(activity, R.string.photo_saving_toast, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            // The file name is the current time in milliseconds with a SAVED_ prefix and a .jpg
            // suffix, whatever format the bytes actually have.
            String fileName = "SAVED_" + System.currentTimeMillis() + ".jpg";

            File file = null;
            File destinationDir = new File(Constant.ss_image_dir);
            // mkdirs creates any missing folders in the chain; its result isn't checked here.
            destinationDir.mkdirs();
            file = new File(destinationDir, fileName);
            if (!saveUrlDrawable(mUrl, file))
            {
                // Pop up "Failed to save
                if (mDisplayContextRef != null && mDisplayContextRef.get() != null)
                {
                    final Activity activity = (Activity)mDisplayContextRef.get();
                    if (activity != null)
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                Toast.makeText(activity, R.string.photo_saving_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            } else
            {
                // On success the media scanner indexes the new file so gallery apps can list it.
                MediaScannerConnection.scanFile(mContext, new String[] { file.toString() }, null, null);
            }
        }
    }

    // Simple task class to prefetch a URL in the background
    private static class PrefetchTask extends Thread
    {
        public PrefetchTask()
        {
        }

        /**
         * Drains the prefetch queue into the disk cache without decoding. It skips URLs already
         * cached or waiting in the regular download queue, and exits when there is nothing left to
         * take.
         */
        @Override
        public void run()
        {
            boolean removedFromInProgress = false;
            String requestUrl = null;
            ImageQueueValueSet viewSet = null;

            UrlImageCache.getInstance();
            AndroidHttpClient client = AndroidHttpClient.newInstance("Scope");
            try
            {
                // Each pass picks one URL under the locks, fetches it outside them, then removes
                // it from both the queue and the in-progress set.
                mainloop: while (true)
                {
                    removedFromInProgress = false;
                    requestUrl = null;
                    synchronized (mPendingPrefetches_Lock)
                    {
                        if (mPendingPrefetches.isEmpty())
                        {
                            return;
                        }

                        // The keys are copied so the scan can run backward from the newest entry;
                        // a list iterator starting at size begins after the last element.
                        ArrayList<String> keys = new ArrayList<String>(mPendingPrefetches.keySet());
                        ListIterator<String> iUrl = keys.listIterator(mPendingPrefetches.size());

                        synchronized (mInProgressPrefetches_Lock)
                        {
                            requestUrl = null;
                            viewSet = null;
                            while (iUrl.hasPrevious())
                            {
                                requestUrl = iUrl.previous();
                                if (!mInProgressPrefetches.contains(requestUrl))
                                {
                                    // skip URLs that are already queued for a regular download
                                    synchronized (mPendingDownloads_Lock)
                                    {
                                        // A URL that a view is waiting on in the download queue is
                                        // left to DownloadTask so it isn't fetched twice; its
                                        // prefetch entry stays queued for a later pass.
                                        if (mPendingDownloads.containsKey(requestUrl))
                                        {
                                            continue;
                                        }
                                    }

                                    mInProgressPrefetches.add(requestUrl);
                                    viewSet = mPendingPrefetches.get(requestUrl);

                                    break;
                                } else
                                {
                                    requestUrl = null;
                                }
                            }
                        }
                    }

                    // viewSet stays null when every queued URL is in progress or skipped, which
                    // ends the thread; URLs still queued wait for a running thread or a later
                    // call.
                    if (requestUrl != null && viewSet != null)
                    {
                        UrlImageDiskCache fileCache = UrlImageDiskCache.getInstance(viewSet.getCacheType());
                        // The URL is already on disk in some form, so its entry is dropped without
                        // a request.
                        if (fileCache.exists(requestUrl) != CacheState.CACHE_MISS)
                        {
                            synchronized (mPendingPrefetches_Lock)
                            {
                                mPendingPrefetches.remove(requestUrl);
                                synchronized (mInProgressPrefetches_Lock)
                                {
                                    mInProgressPrefetches.remove(requestUrl);
                                    removedFromInProgress = true;
                                }
                            }
                            continue mainloop;
                        }

                        HttpEntity entity = null;
                        ByteArrayOutputStream bos = null;
                        HttpResponse httpResponse;
                        InputStream instream = null;
                        try
                        {
                            HttpGet getRequest = new HttpGet(requestUrl);

                            HttpParams params = new BasicHttpParams();
                            // Time-out in miliseconds until a connection is
                            // established
                            int connectionTimeout = 10000;
                            int readTimeout = 15000;

                            HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
                            HttpConnectionParams.setSoTimeout(params, readTimeout);
                            HttpClientParams.setRedirecting(params, true);

                            getRequest.setParams(params);

                            httpResponse = client.execute(getRequest);
                            int responseCode = httpResponse.getStatusLine().getStatusCode();

                            if (responseCode != HttpStatus.SC_OK)
                            {
                                Log.i(LOGTAG, "Couldn't download image from Server: " + requestUrl + " Reason: "
                                        + httpResponse.getStatusLine().getReasonPhrase() + " / " + responseCode);
                            } else
                            {
                                entity = httpResponse.getEntity();
                                instream = entity.getContent();

                                // Content length is -1 when unknown, so the buffer is presized
                                // only for a positive length and otherwise grows as it fills.
                                if (entity.getContentLength() > 0)
                                {
                                    bos = new ByteArrayOutputStream((int)entity.getContentLength());

                                }
                                else
                                {
                                    bos = new ByteArrayOutputStream();
                                }
                                
                                // The whole body is buffered in memory before being passed to the
                                // disk cache.
                                copyStream(instream, bos);
                                instream.close();
                                byte[] imageBytes = bos.toByteArray();

                                // save to slower file cache
                                fileCache.put(requestUrl, imageBytes);
                                bos.close();
                            }
                        } catch (Exception exDownloadError)
                        {
                            Log.d(LOGTAG, "DOWNLOADING EXCEPTIONTNTNTNTTNNTNTNTNT FOR " + requestUrl + " "
                                    + exDownloadError.getMessage());
                         }

                        // REMOVE COMPLETED ITEM from TWO queues
                        synchronized (mPendingPrefetches_Lock)
                        {
                            // Whether the fetch succeeded or failed, the URL leaves both the queue
                            // and the in-progress set, so a failed prefetch isn't retried unless
                            // it is requested again.
                            mPendingPrefetches.remove(requestUrl);
                            synchronized (mInProgressPrefetches_Lock)
                            {
                                mInProgressPrefetches.remove(requestUrl);
                                removedFromInProgress = true;
                            }
                            continue; // mainloop
                        }
                    }
                    else
                    {
                        break mainloop; // out of main loop
                    }
                }
            } catch (Exception e)
            {
                Log.e(LOGTAG, "Exception during Image download ", e);
            } finally
            {
                // Problem trying to download the file or the file
                // has gone away
                // We need to clear out 'inprogressprefetches'
                if (requestUrl != null && !removedFromInProgress)
                {
                    // Clears the in-progress mark only if the loop didn't already remove it,
                    // covering an exception or exit between picking a URL and releasing it.
                    synchronized (mInProgressPrefetches_Lock)
                    {
                        mInProgressPrefetches.remove(requestUrl);
                    }
                }
                client.close();
            }
        }
    }

    // Simple task class to download an image in the background
    private static class DownloadTask extends Thread
    {
        public DownloadTask()
        {
        }

        /**
         * Drains the download queue: fetches and decodes each URL, hands the bitmap to waiting
         * views through the memory cache, then writes the raw bytes to the disk cache outside
         * every lock. Exits once there is nothing left to take.
         */
        @Override
        public void run()
        {
            Bitmap result = null;
            boolean removedFromInProgress = false;
            String requestUrl = null;
            UrlImageCache imageCache = UrlImageCache.getInstance();
            AndroidHttpClient client = AndroidHttpClient.newInstance("Scope");
            ImageQueueValueSet viewSet = null;

            try
            {
                mainloop: while (true)
                {
                    result = null;
                    removedFromInProgress = false;
                    requestUrl = null;
                    byte[] imageBytes = null;

                    synchronized (mPendingDownloads_Lock)
                    {
                        if (mPendingDownloads.isEmpty())
                        {
                            return;
                        }

                        ArrayList<String> keys = new ArrayList<String>(mPendingDownloads.keySet());
                        ListIterator<String> iUrl = keys.listIterator(mPendingDownloads.size());

                        synchronized (mInProgressDownloads_Lock)
                        {
                            requestUrl = null;
                            viewSet = null;
                            // Unlike prefetch, any URL not already in progress is taken, newest
                            // first, whether or not views are still waiting on it.
                            while (iUrl.hasPrevious())
                            {
                                requestUrl = iUrl.previous();
                                if (!mInProgressDownloads.contains(requestUrl))
                                {
                                    mInProgressDownloads.add(requestUrl);
                                    viewSet = mPendingDownloads.get(requestUrl);
                                    break;
                                } else
                                {
                                    requestUrl = null;
                                }
                            }
                        }
                    }

                    if (requestUrl != null && viewSet != null)
                    {
                        // The disk cache is chosen by the cache type the entry was first queued
                        // with.
                        UrlImageDiskCache fileCache = UrlImageDiskCache.getInstance(viewSet.getCacheType());
                        HttpEntity entity = null;
                        ByteArrayOutputStream bos = null;
                        HttpResponse httpResponse;
                        InputStream instream = null;
                        try
                        {
                            HttpGet getRequest = new HttpGet(requestUrl);

                            HttpParams params = new BasicHttpParams();
                            // Time-out in miliseconds until a connection is
                            // established
                            int connectionTimeout = 10000;
                            int readTimeout = 15000;

                            HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
                            HttpConnectionParams.setSoTimeout(params, readTimeout);
                            HttpClientParams.setRedirecting(params, true);

                            getRequest.setParams(params);

                            httpResponse = client.execute(getRequest);
                            int responseCode = httpResponse.getStatusLine().getStatusCode();

                            if (responseCode != HttpStatus.SC_OK)
                            {
                                Log.i(LOGTAG, "Couldn't download image from Server: " + requestUrl + " Reason: "
                                        + httpResponse.getStatusLine().getReasonPhrase() + " / " + responseCode);
                            } else
                            {
                                entity = httpResponse.getEntity();
                                instream = entity.getContent();

                                if (entity.getContentLength() > 0)
                                {
                                    bos = new ByteArrayOutputStream((int)entity.getContentLength());
                                }
                                else
                                {
                                    bos = new ByteArrayOutputStream();
                                }
                                
                                copyStream(instream, bos);
                                instream.close();
                                imageBytes = bos.toByteArray();
                                bos.close();
                                // Decoding happens outside every lock; undecodable data gives a
                                // null bitmap and takes the failure path below.
                                result = loadBitmapFromBytes(imageBytes);
                            }
                        }

                        catch (Exception exDownloadError)
                        {
                            Log.d(LOGTAG, "Image Downloading Exception for " + requestUrl + " "
                                    + exDownloadError.getMessage());
                            result = null;
                        }

                        // On failure the entry is removed before views are reset, so a later
                        // request for the URL creates a fresh entry and tries again. Only views
                        // still showing this URL are reset, and nothing is written to the disk
                        // cache.
                        if (result == null)
                        {
                            synchronized (mPendingDownloads_Lock)
                            {
                                ArrayList<URLImageView> waitingViews = viewSet.getViewList();
                                mPendingDownloads.remove(requestUrl);
                                synchronized (mInProgressDownloads_Lock)
                                {
                                    mInProgressDownloads.remove(requestUrl);
                                    removedFromInProgress = true;
                                }

                                if ((waitingViews != null) && !waitingViews.isEmpty())
                                {
                                    ListIterator<URLImageView> iView = waitingViews.listIterator();
                                    URLImageView iv;

                                    while (iView.hasNext())
                                    {
                                        iv = iView.next();
                                        if (iv != null && requestUrl.equals(iv.getUrl()))
                                        {
                                            iv.resetImage();
                                        }
                                    }
                                }
                            }
                            continue mainloop;
                        }

                        // ACQURIED A BITMAP, NOW STORE IT AND UPDATE
                        // VIEWS WAITING ON DOWNLOAD RESULT
                        // We got a result and have something to do with it,
                        // put into memory cache

                        CachedBitmap downloadedImage = new CachedBitmap(result);
                        // Locks nest as mCache_Lock, then mPendingDownloads_Lock, then
                        // mInProgressDownloads_Lock, the same order DiskLoaderTask uses; nesting
                        // them in another order elsewhere risks deadlock.
                        synchronized (mCache_Lock)
                        {
                            synchronized (mPendingDownloads_Lock)
                            {
                                ArrayList<URLImageView> waitingViews = viewSet.getViewList();
                                synchronized (mInProgressDownloads_Lock)
                                {
                                    mInProgressDownloads.remove(requestUrl);
                                    removedFromInProgress = true;
                                    // The entry is removed under the same lock used to read its
                                    // view list, so a view queued after this point gets a new
                                    // entry instead of being missed.
                                    mPendingDownloads.remove(requestUrl);
                                }
                                if ((waitingViews != null) && !waitingViews.isEmpty())
                                {
                                    // Another thread may have cached this URL in the meantime; the
                                    // existing bitmap is kept and this one is recycled, so all
                                    // views share one copy.
                                    CachedBitmap cachedResult = imageCache.get(requestUrl);

                                    if (cachedResult != null)
                                    {
                                        // Already have it, so kill off this
                                        // garbage CachedBitmap
                                        downloadedImage.recycle();
                                        downloadedImage = null;
                                    } else
                                    {
                                        cachedResult = downloadedImage;
                                        imageCache.putValue(requestUrl, cachedResult);
                                    }

                                    ListIterator<URLImageView> iView = waitingViews.listIterator();
                                    URLImageView iv;

                                    while (iView.hasNext())
                                    {
                                        iv = iView.next();
                                        if (iv != null)
                                        {
                                            // Views rebound to another URL since they were queued
                                            // are skipped, so they don't show a stale image. The
                                            // notify that follows wakes the pruner, if it is
                                            // waiting, once this block releases mCache_Lock.
                                            if (requestUrl.equals(iv.getUrl()))
                                            {
                                                if (result != null)
                                                {
                                                    iv.setUrlBitmap(requestUrl, cachedResult);
                                                }
                                            }
                                        }
                                    }

                                    // we got a bitmap cached for a URL that a view is waiting on, so notify the
                                    // pruner to check that we really need that many
                                    mCache_Lock.notify();
                                } else
                                {
                                    // We got a bitmap, but the view has gone
                                    // away ... so recycle it
                                    downloadedImage.recycle();
                                    downloadedImage = null;
                                }
                            }
                        }

                        // save to slower file cache
                        fileCache.put(requestUrl, imageBytes);
                    }
                    else
                    {
                        // Past the outer loop without requestUrl and
                        // viewSet being set breaks out of the entire
                        // thread...
                        break mainloop;
                    }

                }
            } catch (Exception e)
            {
                // An unexpected exception ends the thread; the finally block frees the URL this
                // thread held so other threads can take it.
                Log.e(LOGTAG, "Exception during Image download ", e);
            } finally
            {
                // Problem trying to download the file or the file
                // has gone away
                // We need to clear out 'inprogressdownloads'
                if (requestUrl != null && !removedFromInProgress)
                {
                    synchronized (mInProgressDownloads_Lock)
                    {
                        mInProgressDownloads.remove(requestUrl);
                    }
                }
                client.close();
            }
        }
    }

    private static class DiskLoaderTask extends Thread
    {
        private final Context mContext;

        public DiskLoaderTask(final Context context)
        {
            mContext = context;
        }

        /**
         * Drains the disk-load queue: drops URLs that no view still wants, decodes the cached
         * bytes for the rest, and updates waiting views through the memory cache. A failed read
         * removes the URL from the disk cache and from the queue, and views waiting on it are not
         * reset here.
         */
        @Override
        public void run()
        {
            boolean removedFromInProgress = false;
            String requestUrl = null;

            long lStartedLoad = System.currentTimeMillis();

            final Context context = mContext;

            // Uses the context captured at construction for the memory cache, whereas DownloadTask
            // uses the no-argument getInstance.
            UrlImageCache imageCache = UrlImageCache.getInstance(context);
            ImageQueueValueSet viewSet = null;

            try
            {
                mainloop: while (true)
                {
                    requestUrl = null;
                    removedFromInProgress = false;

                    synchronized (mPendingDiskLoads_Lock)
                    {
                        if (mPendingDiskLoads.isEmpty())
                        {
                            return;
                        }
                        long lTheStart = System.currentTimeMillis();

                        ArrayList<String> keys = new ArrayList<String>(mPendingDiskLoads.keySet());
                        ListIterator<String> iUrl = keys.listIterator(mPendingDiskLoads.size());

                        synchronized (mInProgressDiskLoads_Lock)
                        {
                            requestUrl = null;
                            viewSet = null;
                            while (iUrl.hasPrevious())
                            {
                                requestUrl = iUrl.previous();
                                if (!mInProgressDiskLoads.contains(requestUrl))
                                {
                                    // Stale requests, where every listed view has moved to another
                                    // URL, are removed from the queue and the scan goes on to
                                    // older ones; removing keys is allowed because the scan runs
                                    // over a copy.
                                    if (mPendingDiskLoads.isViewWaiting(requestUrl))
                                    {
                                        mInProgressDiskLoads.add(requestUrl);
                                        viewSet = mPendingDiskLoads.get(requestUrl);
                                        break;
                                    } else
                                    {
                                        mPendingDiskLoads.remove(requestUrl);
                                    }
                                }
                                // Reached when the URL is in progress or was just dropped;
                                // clearing it here keeps a skipped URL from being treated as the
                                // chosen one.
                                requestUrl = null;
                            }
                        }
                    }

                    if (requestUrl != null && viewSet != null)
                    {
                        // The disk cache is chosen by the cache type the entry was first queued
                        // with.
                        UrlImageDiskCache fileCache = UrlImageDiskCache.getInstance(viewSet.getCacheType());
                        Bitmap fileCacheResult = null;
                        try
                        {
                            byte abRawJPEGBytes[] = fileCache.get(requestUrl);
                            if (abRawJPEGBytes != null)         
                            {
                                fileCacheResult = loadBitmapFromBytes(abRawJPEGBytes);
                            }
                        } catch (Exception exInGalleryLoadAsDrawable)
                        {
                            fileCacheResult = null;
                            Log.d(LOGTAG, "Exception trying to disk load URL: " + requestUrl + " from key: "
                                    + fileCache.urlToKey(requestUrl) + " " + exInGalleryLoadAsDrawable);
                        }

                        // A null result covers missing bytes, unreadable data and decode failures
                        // alike.
                        if (fileCacheResult == null)
                        // File Cache Miss?
                        {
                            Log.d(LOGTAG, "Disk loaded file is null for URL: " + requestUrl + " from key: "
                                    + fileCache.urlToKey(requestUrl));

                            // The bad entry is removed from the disk cache before the URL is
                            // removed from the queue.
                            fileCache.remove(requestUrl);

                            synchronized (mPendingDiskLoads_Lock)
                            {
                                synchronized (mInProgressDiskLoads_Lock)
                                {
                                    mInProgressDiskLoads.remove(requestUrl);
                                    removedFromInProgress = true;
                                    mPendingDiskLoads.remove(requestUrl);
                                }
                            }
                            continue mainloop;
                        }

                        // File Cache Hit
                        // insert into memory cache
                        CachedBitmap cachedFileBitmap = new CachedBitmap(fileCacheResult);
                        // Follows the same lock order and the same one-copy-per-URL rule as the
                        // success path in DownloadTask.
                        synchronized (mCache_Lock)
                        {
                            synchronized (mPendingDiskLoads_Lock)
                            {
                                ArrayList<URLImageView> waitingViews = viewSet.getViewList();

                                synchronized (mInProgressDiskLoads_Lock)
                                {
                                    mInProgressDiskLoads.remove(requestUrl);
                                    removedFromInProgress = true;
                                    mPendingDiskLoads.remove(requestUrl);
                                }
                                if ((waitingViews != null) && !waitingViews.isEmpty())
                                {
                                    // If another thread cached this URL while the bytes were
                                    // decoding, that bitmap is used and the new one is recycled.
                                    CachedBitmap cachedResult = imageCache.get(requestUrl);

                                    if (cachedResult != null)
                                    {
                                        // Already in the memory cache, so drop this copy
                                        cachedFileBitmap.recycle();
                                    }
                                    else
                                    {
                                        cachedResult = cachedFileBitmap;

                                        // move it to the main cache FIRST
                                        imageCache.putValue(requestUrl, cachedFileBitmap);
                                    }

                                    ListIterator<URLImageView> iView = waitingViews.listIterator();
                                    URLImageView iv;

                                    while (iView.hasNext())
                                    {
                                        iv = iView.next();
                                        if (iv != null)
                                        {
                                            // Only views still bound to this URL receive the
                                            // bitmap; the others have moved on to another image.
                                            if (requestUrl.equals(iv.getUrl()))
                                            {
                                                if (cachedResult != null)
                                                {
                                                    iv.setUrlBitmap(requestUrl, cachedResult);
                                                }
                                            }
                                        }
                                    }

                                    // we got a bitmap cached for a URL that
                                    // a view is waiting on, so notify the
                                    // pruner
                                    // to check that we really need that
                                    // many
                                    mCache_Lock.notify();
                                } else
                                {
                                    // We got a bitmap, but the view has
                                    // gone away ... so recycle this bitmap
                                    // reference
                                    cachedFileBitmap.recycle();
                                    cachedFileBitmap = null;
                                    fileCacheResult = null;
                                }
                            }
                        }
                    }
                    else
                    {
                        // Past the outer loop without requestUrl and
                        // viewSet being set breaks out of the entire
                        // thread...
                        break mainloop;
                    }

                }
            } catch (Exception e)
            {
                // As with downloads, an exception ends the thread and the finally block frees the
                // URL it held.
                Log.e(LOGTAG, "Exception during Image load ", e);
            } finally
            {
                // Problem trying to download the file or the file
                // has gone away
                // We need to clear out 'inprogressdiskloads'
                if (requestUrl != null && !removedFromInProgress)
                {
                    synchronized (mInProgressDiskLoads_Lock)
                    {
                        mInProgressDiskLoads.remove(requestUrl);
                    }
                }
            }
        }

    }
}
