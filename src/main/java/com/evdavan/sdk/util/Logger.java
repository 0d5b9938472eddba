/*
 * Every method ends in one android.util.Log call; the short names (d, i, w, e, log) and the
 * isDebug variants only delegate. debugMode is a single process-wide flag set through
 * setDebugMode, and only debug and verbose consult it. Messages pass through String.valueOf, so a
 * null message is logged as the text "null".
 */
package com.evdavan.sdk.util;

import android.util.Log;

/**
 * The SDK's log. Debug and verbose lines are written only in debug mode; info, warnings and
 * errors always.
 */
public class Logger {
    private static final String DEFAULT_TAG = "EvdavanSDK";
    /**
     * Volatile so that a setDebugMode call on one thread is seen by logging calls on other threads
     * without locking.
     */
    private static volatile boolean debugMode = false;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static boolean isDebug() {
        return debugMode;
    }

    public static boolean isDebugMode() {
        return isDebug();
    }

    public static boolean isDebugEnabled() {
        return isDebug();
    }

    public static void debug(String tag, String msg) {
        if (debugMode) {
            // String.valueOf writes a null message as the text "null".
            Log.d(tag, String.valueOf(msg));
        }
    }

    /**
     * The tag-less form logs under DEFAULT_TAG and follows the same debugMode rule.
     */
    public static void debug(String msg) {
        debug(DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        if (debugMode) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, String.valueOf(msg), tr);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }
}
