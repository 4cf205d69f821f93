package com.calbevo.lib.image.urlimage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The image caches' disk store: a bounded LRU cache of files in one directory, kept by the served
 * com.jakewharton.disklrucache.DiskLruCache. This class adds what the caches ask of it besides:
 * exists(key), and getPath(key), the file an entry's value lies in, which a share hands on as a
 * file Uri. Keys must match [a-z0-9_-]{1,64} (UrlImageDiskCache.urlToKey gives lowercase hex).
 */
public final class DiskLruCache {
    private final com.jakewharton.disklrucache.DiskLruCache mCache;

    private DiskLruCache(final com.jakewharton.disklrucache.DiskLruCache cache) {
        mCache = cache;
    }

    /**
     * Opens the cache in directory, creating it if needed. A cache written under another
     * appVersion or valueCount is emptied.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        return new DiskLruCache(com.jakewharton.disklrucache.DiskLruCache.open(directory, appVersion, valueCount, maxSize));
    }

    /**
     * Null when there is no readable entry for key.
     */
    public Snapshot get(String key) throws IOException {
        com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot = mCache.get(key);
        return snapshot == null ? null : new Snapshot(snapshot);
    }

    /**
     * Null when another edit of key is in progress.
     */
    public Editor edit(String key) throws IOException {
        com.jakewharton.disklrucache.DiskLruCache.Editor editor = mCache.edit(key);
        return editor == null ? null : new Editor(editor);
    }

    public boolean remove(String key) throws IOException {
        return mCache.remove(key);
    }

    /**
     * True when key has a committed entry. It counts as a read, so the entry becomes the most
     * recently used.
     */
    public boolean exists(String key) {
        try {
            com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot = mCache.get(key);
            if (snapshot != null) {
                snapshot.close();
                return true;
            }
        } catch (IOException e) {
        }
        return false;
    }

    /**
     * The file that holds value 0 of key's committed entry (the store keeps value i of an entry
     * in the file "key.i" of its directory). The file exists only while the entry does.
     */
    public File getPath(String key) {
        return new File(mCache.getDirectory(), key + ".0");
    }

    public File getDirectory() {
        return mCache.getDirectory();
    }

    /**
     * The values of an entry as they were when it was read.
     */
    public static final class Snapshot {
        private final com.jakewharton.disklrucache.DiskLruCache.Snapshot mSnapshot;

        private Snapshot(final com.jakewharton.disklrucache.DiskLruCache.Snapshot snapshot) {
            mSnapshot = snapshot;
        }

        public InputStream getInputStream(int index) {
            return mSnapshot.getInputStream(index);
        }

        /**
         * The byte length of value index.
         */
        public long getFileLength(int index) {
            return mSnapshot.getLength(index);
        }
    }

    /**
     * Writes an entry's values; nothing is visible to readers until commit().
     */
    public static final class Editor {
        private final com.jakewharton.disklrucache.DiskLruCache.Editor mEditor;

        private Editor(final com.jakewharton.disklrucache.DiskLruCache.Editor editor) {
            mEditor = editor;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            return mEditor.newOutputStream(index);
        }

        public void commit() throws IOException {
            mEditor.commit();
        }

        public void abort() throws IOException {
            mEditor.abort();
        }
    }
}
