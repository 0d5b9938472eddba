/*
 * Keeps payment images in a memory LRU sized from the app heap and in a disk LRU under the images
 * directory. Both are registered under the key "pay" in maps the base class owns. initCaches sets
 * them up, and writeBitmap stores each bitmap as a PNG with a timestamp beside it.
 */
package com.evdavan.pay.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.evdavan.pay.payment.StorageDirs;
import com.evdavan.sdk.cache.BaseBitmapCache;
import com.evdavan.sdk.cache.CacheEntry;
import com.evdavan.sdk.cache.disk.DiskLruCache;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapCache extends BaseBitmapCache {

    protected DiskLruCache diskCache;
    protected LruCache<String, CacheEntry> memoryCache;

    public BitmapCache(Context context) {
        super(context);
    }

    @Override
    protected void initCaches() {
        initMemoryCache();
        initDiskCache();
    }

    private void initMemoryCache() {
        synchronized (lock) {
            // The budget in bytes is one eighth of the per-app heap class: a memoryClass of 64 MB
            // gives 1024*1024*64/8 = 8,388,608 bytes.
            int maxSize = 1024 * 1024 * ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() / 8;
            memoryCache = new LruCache<String, CacheEntry>(maxSize) {
                @Override
                protected void entryRemoved(boolean evicted, String key, CacheEntry oldValue, CacheEntry newValue) {
                    onEntryRemoved(evicted, key, oldValue, newValue);
                }

                @Override
                protected int sizeOf(String key, CacheEntry value) {
                    return entrySize(key, value);
                }

                /**
                 * get size;
                 */
                protected int entrySize(String key, CacheEntry value) {
                    // Size is in bytes to match the budget: row bytes times height plus 4. A
                    // 100x100 ARGB_8888 bitmap (400 row bytes) counts 40,004, and a null value
                    // counts 4.
                    return (value != null) ? value.getBitmap().getRowBytes() * value.getBitmap().getHeight() + 4 : 4;
                }

                protected void onEntryRemoved(boolean evicted, String key, CacheEntry oldValue, CacheEntry newValue) {

                }
            };
        }
        memoryCaches.put("pay", memoryCache);
    }

    private void initDiskCache() {
        File diskCacheDir = new File(getCachePath());
        try {
            // Each entry holds two values, index 0 for the image bytes and index 1 for the write
            // time, as writeBitmap uses them; the disk size is capped at 20 MB.
            diskCache = DiskLruCache.open(diskCacheDir, 1, 2, 20 * 1024 * 1024);  // 20MB
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If opening fails the disk cache stays null and is never registered, leaving only the
        // memory cache.
        if (diskCache != null) {
            diskCaches.put("pay", diskCache);
        }
    }

    @Override
    protected boolean writeBitmap(Bitmap bitmap, DiskLruCache.Editor editor) throws IOException {
        OutputStream os = null;
        boolean ret = false;
        try {
            os = new BufferedOutputStream(editor.newOutputStream(0), 1024);
            // Index 1 records the write time in milliseconds as text.
            editor.setValue(1, "" + System.currentTimeMillis());
            // PNG ignores the quality argument. The result is true only if compress reports
            // success, and committing or aborting the editor is left to the caller.
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, os)) {
                ret = true;
            }
        } finally {
            if (os != null) {
                os.close();
            }
        }
        return ret;
    }

    @Override
    public String getCachePath() {
        // The images dir already ends with a slash, so this yields a path ending in "images/pay/".
        return StorageDirs.getImagesDir(context) + "pay/";
    }

    @Override
    public int getCacheSize() {
        return 480;
    }
}
