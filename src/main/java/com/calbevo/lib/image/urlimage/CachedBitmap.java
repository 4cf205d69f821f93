/*
 * Wraps a bitmap with a usage count that views raise while they show it. recycle frees the pixels
 * only when nothing uses the bitmap and it was not marked as coming from a resource.
 */
package com.calbevo.lib.image.urlimage;

import android.graphics.Bitmap;

public class CachedBitmap {
    public CachedBitmap(final Bitmap bm) {
        mBitmap = bm;
    }

    protected volatile int mUsageCount = 0;
    protected boolean mFromResource = false;
    
    public synchronized void setFromResource() {
        mFromResource = true;
    }
    
    public synchronized void addUsage() {
        mUsageCount++;
    }
    
    public synchronized void removeUsage() {
        // Extra releases are ignored, so the count never goes below zero.
        if (mUsageCount > 0) {
            mUsageCount--;
        }
    }
    
    public synchronized boolean isUsed() {
        return mUsageCount > 0;
    }
    
    public int numUses() {
        return mUsageCount;
    }
    
    protected final Bitmap mBitmap;
    
    public Bitmap getBitmap() {
        return mBitmap;
    }
    
    public synchronized void recycle() {
        if (!isUsed() && ! mBitmap.isRecycled() && !mFromResource) {
            mBitmap.recycle();
        }
    }
    
    public boolean isRecycled() {
        return mBitmap.isRecycled();
    }
    
    /**
     * Finalization applies the same recycle rules as an explicit call.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            recycle();
        } finally {
            super.finalize();
        }
    }
}
