package com.evdavan.sdk.cache;

import android.content.Context;

import com.evdavan.pay.cache.BitmapCache;
import com.evdavan.pay.payment.StorageDirs;

import java.util.EnumMap;
import java.util.Map;

/**
 * One bitmap cache per type, made on first use: chat images under the name "image", avatars under "head".
 */
public class CacheManager {
    private static CacheManager instance;

    private final Context context;
    private final Map<CacheType, BaseBitmapCache> caches = new EnumMap<CacheType, BaseBitmapCache>(CacheType.class);

    public enum CacheType {
        TYPE_LARGE_IMAGE,
        TYPE_HEAD
    }

    private CacheManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized CacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new CacheManager(context);
        }
        return instance;
    }

    public synchronized BaseBitmapCache forType(CacheType type) {
        BaseBitmapCache cache = caches.get(type);
        if (cache == null) {
            if (type == CacheType.TYPE_HEAD) {
                cache = new NamedCache(context) {
                    @Override
                    String name() {
                        return "head";
                    }
                };
            } else {
                cache = new NamedCache(context) {
                    @Override
                    String name() {
                        return "image";
                    }
                };
            }
            caches.put(type, cache);
        }
        return cache;
    }

    public BaseBitmapCache getCache(CacheType type) {
        return forType(type);
    }

    /**
     * The pay cache's memory and disk setup, registered under name() in its own folder.
     */
    private abstract static class NamedCache extends BitmapCache {

        NamedCache(Context context) {
            super(context);
        }

        // Called from the constructor, so it must not read fields of a subclass.
        abstract String name();

        @Override
        protected void initCaches() {
            super.initCaches();
            memoryCaches.put(name(), memoryCache);
            if (diskCache != null) {
                diskCaches.put(name(), diskCache);
            }
        }

        @Override
        public String getCachePath() {
            return StorageDirs.getImagesDir(context) + name() + "/";
        }
    }
}
