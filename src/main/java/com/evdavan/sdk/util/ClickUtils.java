package com.evdavan.sdk.util;

import android.os.SystemClock;

/**
 * One guard against repeated taps, shared by every entry point that asks it.
 */
public class ClickUtils {
    private static final long MIN_CLICK_INTERVAL = 500;
    private static long lastClickTime = -MIN_CLICK_INTERVAL;

    /** True when called within 500 ms after the last call that was let through (a clock set back starts anew). */
    public static synchronized boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (now >= lastClickTime && now - lastClickTime < MIN_CLICK_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
