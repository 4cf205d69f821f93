/*
 * Stores image bytes on disk in a DiskLruCache under a subdirectory of the app cache directory,
 * keyed by an MD5 hex digest of the URL. Subclasses decide where the DiskLruCache is held through
 * setDiskLruCache and getDiskLruCache, so each subclass has its own store, and the static
 * getInstance methods pick a subclass by type constant. Reads return an entry as one byte array or
 * copy it to a file. Writes stream bytes into an editor that is committed only after the full
 * copy, and most failures are logged or swallowed and reported as null or false.
 */
package com.calbevo.lib.image.urlimage;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class UrlImageDiskCache {
    private static final String TAG = UrlImageDiskCache.class.getSimpleName();

    public enum CacheState {
        CACHE_MEMORY,
        CACHE_FILE,
        CACHE_MISS
    }

    /**
     * These constants select the profile or generic subclass in getInstance and tag an instance
     * through mType.
     */
    public static final int CACHE_TYPE_PROFILE = 1;
    public static final int CACHE_TYPE_GENERIC = 2;
    /**
     * Defaults to generic; each subclass sets its own type after init.
     */
    protected int mType = CACHE_TYPE_GENERIC;
  
   
    abstract protected void setDiskLruCache(final DiskLruCache diskCache);
    abstract protected DiskLruCache getDiskLruCache();
    
    public File getCacheDirectory() {
        return getDiskLruCache().getDirectory();
    }
    
    /**
     * Copies in 4096-byte chunks until read returns -1, then returns the byte count. Neither
     * stream is closed here.
     */
    private static int copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] stuff = new byte[4096];
        int total = 0;
        while (true) {
            int read = input.read(stuff);
            if (read == -1) {
                break;
            }
            output.write(stuff, 0, read);
            total += read;
        }
        return total;
    }
    
    /**
     * Hashing turns any URL into a fixed-length key of hex digits. MD5 is a required MessageDigest
     * algorithm on Java platforms, so the catch is treated as unreachable.
     */
    public String urlToKey(final String url) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            return Strings.bytesToHexString(messageDigest.digest(Strings.getBytes(url, Charsets.UTF_8)), false);
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }
    
    /**
     * Returns null for an unknown type, or for a subclass that has not yet been created with a
     * Context.
     */
    public static UrlImageDiskCache getInstance(int type) {
        UrlImageDiskCache cache;
        
        switch(type) {
        case CACHE_TYPE_PROFILE:
            cache = ProfileImageDiskCache.getStaticInstance();
            break;
        case CACHE_TYPE_GENERIC:
            cache = PostImageDiskCache.getStaticInstance();
            break;
        default:
            cache = null;
        }
        return cache;
    }
    
    /**
     * Unknown types fall back to the generic post image cache, which is created if needed.
     */
    public static UrlImageDiskCache getInstance(final Context context, int type) {
        UrlImageDiskCache cache;
        
        switch(type) {
        case CACHE_TYPE_PROFILE:
            cache = ProfileImageDiskCache.getStaticInstance(context);
            break;
        case CACHE_TYPE_GENERIC:
            cache = PostImageDiskCache.getStaticInstance(context);
            break;
        default:
            cache = PostImageDiskCache.getStaticInstance(context);
            break;
        }
        return cache;
    }
    
    protected void init(final Context context, int maxSize, final String cacheDir) {
        final File cache = new File(context.getCacheDir() + File.separator + cacheDir);
        final long maxDiskBytes = (long)maxSize; //values are in bytes
        try {
            // A failed open stores null, so later calls find no DiskLruCache. Operations that wrap
            // their cache access in try blocks then return null or false.
            setDiskLruCache(DiskLruCache.open(cache, 172, 1, maxDiskBytes));
        }
        catch (Exception e) {
            setDiskLruCache(null);
        }
    }
    
    /**
     * Reports only CACHE_FILE or CACHE_MISS; CACHE_MEMORY is never produced here.
     */
    public CacheState exists(final String uriPath) {
        final String key = urlToKey(uriPath);
        CacheState state = CacheState.CACHE_MISS;
        if (getDiskLruCache().exists(key)) {
            state = CacheState.CACHE_FILE;
        }
        return state;
    }
    
    public void remove(final String uriPath) {
        final String key = urlToKey(uriPath);
        try {
            getDiskLruCache().remove(urlToKey(uriPath));
        }
        catch (Exception e) {
            Log.d("UrlImageDiskCache", "Exception trying to remove URL: " + uriPath + " in Key: " + key + " " + e);
        }
    }
    
    public File getPath(final String uriPath) {
        File file = null;
        try {
            file = getDiskLruCache().getPath(urlToKey(uriPath));
        }
        catch (Exception e) {}
        return file;
    }

    
    /**
     * A missing entry or any lookup exception returns null.
     */
    public byte[] get(final String uriPath) {
        DiskLruCache.Snapshot entry = null;
        
        try {
            entry = getDiskLruCache().get(urlToKey(uriPath));
        }
        catch (Exception e) {}
        
        if (entry != null) {
            // The buffer is presized from the length of value index 0, which is the index these
            // methods read and write.
            final ByteArrayOutputStream bos = new ByteArrayOutputStream((int)entry.getFileLength(0));
            InputStream stream = null;
            try {
                stream = entry.getInputStream(0);
                copyStream(stream, bos);
                final byte[] byteArray = bos.toByteArray();
                bos.close();
                return byteArray;
            } catch (Exception e) {
                Log.d("UrlImageDiskCache", "Error closing input stream " + e);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) { }
                }
            }
        }  
        return null;
    }

    /**
     * Returns true only after the whole entry has been written and the output closed. On failure,
     * destFile may hold a partial copy.
     */
    public boolean copy(final String uriPath, final File destFile) {
        DiskLruCache.Snapshot entry = null;
        boolean success = false;
        try {
            entry = getDiskLruCache().get(urlToKey(uriPath));
        }
        catch (Exception e) {}

        if (entry != null) {
            InputStream stream = null;
            OutputStream out = null;
            try {
                stream = entry.getInputStream(0);
                out = new FileOutputStream(destFile);
                copyStream(stream, out);
                out.close();
                success = true;
            } catch (Exception e) {
                Log.d("UrlImageDiskCache", "Error copying cached entry " + e);
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) { }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) { }
                }
            }
        }  
        return success;
    }

    
    public boolean put(final String uriPath, final byte[] bytes) {
        // The array is wrapped in a stream for the shared write path. Closing a
        // ByteArrayInputStream has no effect.
        ByteArrayInputStream is = new ByteArrayInputStream(bytes);
        final boolean stored = put(uriPath, is);
        try {
            is.close();
        } catch (Exception e) { }
        return stored;
    }

    private boolean put(final String uriPath, final InputStream inputStream) {
        boolean success = false;
        DiskLruCache.Editor editor = null;
        try {
            final String key = urlToKey(uriPath);
            // A null editor leaves success false and writes nothing.
            editor = getDiskLruCache().edit(key);
            if (editor != null) {
                OutputStream out = editor.newOutputStream(0);
                copyStream(inputStream, out);                    
                out.close();
                editor.commit();
                success = true;
            }
        }  
        catch (Exception e) {
            Log.d(TAG, "ERROR Putting into cache: " + uriPath);
            // Abort discards the partly written value so that it is not committed.
            if (editor != null) {
                try {
                    editor.abort();
                } catch (Exception re) {}
            }
        }
        return success;
    }
    
    public void flush() {

    }
}
