package com.evdavan.sdk.cache;

import android.graphics.Bitmap;

/**
 * A cached bitmap and the time it was stored, in milliseconds.
 */
public class CacheEntry {
    private Bitmap bitmap;
    private long time;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
