/*
 * Process-wide map from URL to CachedBitmap, iterated from least to most recently accessed. Puts
 * never evict. pruneMap, once the size reaches the capacity of 5, recycles and removes every entry
 * that is neither in use nor the given new entry.
 */
package com.calbevo.lib.image.urlimage;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class UrlImageCache extends LinkedHashMap<String, CachedBitmap> {
    private static UrlImageCache mInstance = null;

    public static UrlImageCache getInstance() {
        return mInstance;
    }

    public static UrlImageCache getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new UrlImageCache(context, 5);
        }
        return mInstance;
    }

    private final Context mContext;
    private final int mCapacity;

    private UrlImageCache(Context context) {
        this(context, 5);
    }

    private UrlImageCache(Context context, int capacity) {
        // True selects access order, so a get moves the entry to the end of the iteration.
        super(capacity, 0.75f, true);
        mContext = context;
        mCapacity = capacity;
    }

    public CachedBitmap putValue(final String uriPath, final CachedBitmap bm) {
        // The replaced value is returned without being recycled or released.
        final CachedBitmap oldValue = super.put(uriPath, bm);
        return oldValue;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CachedBitmap> eldest) {
        return false;
    }

    protected void pruneMap(final CachedBitmap newEntry) {
        if (size() >= mCapacity) {
            final Iterator<Map.Entry<String, CachedBitmap>> iRemovable = entrySet().iterator();
            int numRemoved = 0;
            List<String> removableKeys = null;

            // The size check only ends the loop once every entry has been counted, so all unused
            // entries go, not just enough to fall under capacity. With 6 entries, 2 in use and 1
            // new, 3 are removed.
            while (iRemovable.hasNext() && (size() - numRemoved) > 0) {
                Map.Entry<String, CachedBitmap> entry = iRemovable.next();
                if (entry.getValue() != newEntry && !entry.getValue().isUsed()) {
                    final Bitmap bm = entry.getValue().getBitmap();
                    final int numBytes = bm.getWidth() * bm.getHeight() * 4;
                    if (removableKeys == null) {
                        removableKeys = new ArrayList<String>();
                    }
                    entry.getValue().recycle();
                    removableKeys.add(entry.getKey());
                    ++numRemoved;
                }
            }

            // Keys are removed after the iteration, because removing through the map during
            // entrySet iteration throws ConcurrentModificationException.
            if (removableKeys != null) {
                for (final String key : removableKeys) {
                    remove(key);
                }
            }
        }
    }
}
