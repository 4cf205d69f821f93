/*
 * Lazily creates the single disk cache for profile images: 20 MB in its own cache subdirectory,
 * tagged as the profile type.
 */
package com.calbevo.lib.image.urlimage;

import android.content.Context;

public class ProfileImageDiskCache extends UrlImageDiskCache {
    private static final String DISK_CACHE_SUBDIR = "scope_avatars";
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 20; // 20MB
    private static ProfileImageDiskCache mInstance = null;
    
    /**
     * Returns null until the Context overload has run once.
     */
    public static ProfileImageDiskCache getStaticInstance() {
        return mInstance;
    }
    
    private ProfileImageDiskCache() {
        
    }
    
    public static ProfileImageDiskCache getStaticInstance(final Context context) {
        if (mInstance == null) {
            mInstance = new ProfileImageDiskCache();
            // init runs before mType is set. If opening the cache fails, the stored DiskLruCache
            // is null.
            mInstance.init(context, DISK_CACHE_SIZE, DISK_CACHE_SUBDIR);
            mInstance.mType = UrlImageDiskCache.CACHE_TYPE_PROFILE;
        }
        return mInstance;
    }
    
    /**
     * Static per subclass, so this DiskLruCache is kept apart from the post image cache's.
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
