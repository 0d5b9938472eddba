package com.evdavan.sdk.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import com.evdavan.sdk.cache.disk.DiskLruCache;
import com.evdavan.sdk.util.CryptoUtil;
import com.evdavan.sdk.util.IoUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps cached in memory and on disk under named caches that a subclass registers in initCaches.
 * A disk entry holds the image as value 0 and its write time in milliseconds as value 1.
 */
public abstract class BaseBitmapCache {
    protected Context context;
    protected final Object lock = new Object();
    protected Map<String, LruCache<String, CacheEntry>> memoryCaches = new HashMap<String, LruCache<String, CacheEntry>>();
    protected Map<String, DiskLruCache> diskCaches = new HashMap<String, DiskLruCache>();

    public BaseBitmapCache(Context context) {
        this.context = context.getApplicationContext();
        initCaches();
    }

    protected abstract void initCaches();

    protected abstract boolean writeBitmap(Bitmap bitmap, DiskLruCache.Editor editor) throws IOException;

    public abstract String getCachePath();

    public abstract int getCacheSize();

    /**
     * The file-safe key an entry is stored under: the MD5 hex of name and key.
     */
    public String getCacheKey(String name, String key) {
        return CryptoUtil.md5(name + key);
    }

    public void put(String name, String key, CacheEntry entry) {
        if (entry == null || entry.getBitmap() == null) {
            return;
        }
        String cacheKey = getCacheKey(name, key);
        LruCache<String, CacheEntry> memory = memoryCaches.get(name);
        if (memory != null) {
            memory.put(cacheKey, entry);
        }
        DiskLruCache disk = diskCaches.get(name);
        if (disk == null) {
            return;
        }
        try {
            DiskLruCache.Editor editor = disk.edit(cacheKey);
            if (editor != null) {
                if (writeBitmap(entry.getBitmap(), editor)) {
                    editor.commit();
                } else {
                    editor.abort();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Memory first, then disk; null when not cached.
     */
    public CacheEntry getEntry(String name, String key) {
        return getScaledEntry(name, key, 0, 0);
    }

    /**
     * As getEntry, but a bitmap read from disk is decoded down to about width x height (0 for full size).
     */
    public CacheEntry getScaledEntry(String name, String key, int width, int height) {
        return getStoredEntry(name, getCacheKey(name, key), width, height);
    }

    /**
     * The entry stored under a key getCacheKey made.
     */
    public CacheEntry getStoredEntry(String name, String cacheKey, int width, int height) {
        LruCache<String, CacheEntry> memory = memoryCaches.get(name);
        CacheEntry entry = memory == null ? null : memory.get(cacheKey);
        if (entry != null) {
            return entry;
        }
        DiskLruCache disk = diskCaches.get(name);
        if (disk == null) {
            return null;
        }
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = disk.get(cacheKey);
            if (snapshot == null) {
                return null;
            }
            byte[] data = IoUtils.readBytes(snapshot.getInputStream(0));
            Bitmap bitmap = decode(data, width, height);
            if (bitmap == null) {
                return null;
            }
            entry = new CacheEntry();
            entry.setBitmap(bitmap);
            entry.setTime(Long.parseLong(snapshot.getString(1).trim()));
            if (memory != null) {
                memory.put(cacheKey, entry);
            }
            return entry;
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }
    }

    /**
     * The disk file of the cached image, or null when it is not on disk.
     */
    public String getPath(String name, String key) {
        DiskLruCache disk = diskCaches.get(name);
        if (disk == null) {
            return null;
        }
        File file = disk.getFile(getCacheKey(name, key), 0);
        return file == null ? null : file.getAbsolutePath();
    }

    private static Bitmap decode(byte[] data, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (width > 0 && height > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
