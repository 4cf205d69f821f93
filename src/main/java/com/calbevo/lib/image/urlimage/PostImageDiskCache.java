/*
 * Lazily creates the single disk cache for post images: 50 MB in its own cache subdirectory,
 * tagged as the generic type.
 */
package com.calbevo.lib.image.urlimage;

import android.content.Context;

public class PostImageDiskCache extends UrlImageDiskCache {
    private static final String DISK_CACHE_SUBDIR = "scope_images";
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 50; // 50MB
    private static PostImageDiskCache mInstance = null;
    
    /**
     * Returns null until the Context overload has created the instance.
     */
    public static UrlImageDiskCache getStaticInstance() {
        return mInstance;
    }
    
    private PostImageDiskCache() {
        
    }
    
    public static UrlImageDiskCache getStaticInstance(final Context context) {
        if (mInstance == null) {
            mInstance = new PostImageDiskCache();
            mInstance.init(context, DISK_CACHE_SIZE, DISK_CACHE_SUBDIR);
            mInstance.mType = UrlImageDiskCache.CACHE_TYPE_GENERIC;
        }
        return mInstance;
    }
    
    /**
     * This field is static and separate from the profile cache's field, so each subclass keeps its
     * own DiskLruCache.
     */
    private static DiskLruCache mDiskCache = null;

    @Override
    protected void setDiskLruCache(DiskLruCache diskCache) {
        mDiskCache = diskCache;
    }

    @Override
    protected DiskLruCache getDiskLruCache() {
        return mDiskCache;
    }
}
