/*
 * ImageView that displays a shared CachedBitmap and holds one usage on it while showing it. It
 * gives the usage back on reset, detach, replacement or finalization, so caches can recycle
 * bitmaps that no view shows. With no bitmap it falls back to the background drawable captured at
 * construction. Every display update goes through setViewBitmap, which changes the view on the UI
 * thread.
 */
package com.calbevo.lib.image.urlimage;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class URLImageView extends ImageView {
    /**
     * Volatile so that a URL written on one thread is seen by getUrl on another.
     */
    protected volatile String mUrl;
    protected CachedBitmap mCachedBitmap = null;
    protected Drawable mBackgroundDrawable = null;

    public URLImageView(Context context) {
        super(context);
        mBackgroundDrawable = getBackground();
    }

    public URLImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mBackgroundDrawable = getBackground();
    }

    public URLImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBackgroundDrawable = getBackground();
    }

    public CachedBitmap getCachedBitmap() {
        return mCachedBitmap;
    }

    public final String getUrl() {
        return mUrl;
    }

    public void setUrl(final String url) {
        mUrl = url;
    }
    
    public synchronized void resetImage() {
        // Clears the image and updates the view, running at once on the UI thread or posted from
        // other threads.
        resetImage(true, false);
    }

    /**
     * Releases this view's usage and forgets the URL. With setView false the displayed drawable is
     * left as it is, which finalize relies on. isMainThread true updates the view
     * directly.
     */
    public synchronized void resetImage(boolean setView, boolean isMainThread) {
        if (mCachedBitmap != null) {
            mCachedBitmap.removeUsage();
            mCachedBitmap = null;
        }
        mUrl = null;
        if (setView) {
            setViewBitmap(isMainThread);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Passes setView false so that only the usage is released and the view is not touched.
            resetImage(false, false);
        } finally {
            super.finalize();
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        if (mCachedBitmap != null) {
            mCachedBitmap.addUsage();
        }
        return super.clone();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Releases the bitmap, clears the URL and shows the background instead of the drawable. A
        // reattached view needs a new setUrlBitmap.
        resetImage(true, true);
        super.onDetachedFromWindow();
    }

    /**
     * The new URL is recorded after the reset has cleared it, so getUrl reports the pending
     * address while only the background shows.
     */
    public void resetImage(String uriPath) {
        resetImage();
        mUrl = uriPath;
    }

    protected void setViewBitmap(boolean isMainThread) {

        // On the main thread the view is updated directly; with no bitmap, the image is cleared
        // and the background restored.
        if (isMainThread) {
            if (mCachedBitmap == null) {
                setImageBitmap(null);
                setBackgroundDrawable(mBackgroundDrawable);
            }
            else {
                setBackgroundDrawable(null);
                setImageBitmap(mCachedBitmap.getBitmap());
            }
        }
        else {
            // runOnMainThread runs at once on the UI thread and posts otherwise. mCachedBitmap is
            // read when the runnable runs, so the latest bitmap wins.
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mCachedBitmap == null) {
                        setImageBitmap(null);
                        setBackgroundDrawable(mBackgroundDrawable);
                    }
                    else {
                        setBackgroundDrawable(null);
                        setImageBitmap(mCachedBitmap.getBitmap());
                    }
                }
            });
        }

    }

    private void runOnMainThread(Runnable action) {
        Context context = getContext();
        // Activity contexts use runOnUiThread. Other contexts run the action inline on the main
        // looper thread, or post it to a main-looper Handler from other threads.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(action);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            new Handler(Looper.getMainLooper()).post(action);
        }
    }

    /**
     * The old usage is released before the new one is taken, so passing the same object again
     * keeps its count: 1 drops to 0, then returns to 1. A null bitmap leaves the view showing the
     * background.
     */
    public synchronized void setUrlBitmap(String uriPath, final CachedBitmap bmDrawable) {
        if (mCachedBitmap != null) {
            mCachedBitmap.removeUsage();
        }
        mCachedBitmap = bmDrawable;
        if (mCachedBitmap != null) {
            mCachedBitmap.addUsage();
        }
        mUrl = uriPath;
        setViewBitmap(false);
    }
}
