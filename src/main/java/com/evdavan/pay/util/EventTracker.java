package com.evdavan.pay.util;

import android.content.Context;

import com.evdavan.sdk.util.Logger;

import java.util.HashMap;

/**
 * The analytics sink: every event goes to the SDK log (written in debug mode). Callers use several
 * names; all of them end in track(Context, int, String, HashMap). A call never throws.
 */
public class EventTracker {

    private static final String TAG = "EventTracker";
    private static final EventTracker INSTANCE = new EventTracker();

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    /**
     * type is the event's category; the calls without one use 0.
     */
    public void track(Context context, int type, String event, HashMap<String, String> params) {
        try {
            Logger.debug(TAG, "event=" + event + " type=" + type + " params=" + params);
        } catch (RuntimeException e) {
            // a map changed by another thread while it is written out: the event is dropped
        }
    }

    public void track(Context context, String event, HashMap<String, String> params) {
        track(context, 0, event, params);
    }

    public void trackEvent(Context context, String event, HashMap<String, String> params) {
        track(context, 0, event, params);
    }

    public void trackEvent(Context context, int type, String event, HashMap<String, String> params) {
        track(context, type, event, params);
    }

    public void onEvent(Context context, String event, HashMap<String, String> params) {
        track(context, 0, event, params);
    }

    public void onEvent(Context context, int type, String event, HashMap<String, String> params) {
        track(context, type, event, params);
    }

    public void trackDefaultEvent(Context context, String event, HashMap<String, String> params) {
        track(context, 0, event, params);
    }

    public void trackSimpleEvent(Context context, String event, HashMap<String, String> params) {
        track(context, 0, event, params);
    }

    public void trackClick(Context context, String event, HashMap<String, String> params) {
        track(context, 0, event, params);
    }

    public void trackCategoryEvent(Context context, int type, String event, HashMap<String, String> params) {
        track(context, type, event, params);
    }

    public void trackEventOfType(Context context, int type, String event, HashMap<String, String> params) {
        track(context, type, event, params);
    }

    public void trackEventWithType(Context context, int type, String event, HashMap<String, String> params) {
        track(context, type, event, params);
    }

    public void trackTypedEvent(Context context, int type, String event, HashMap<String, String> params) {
        track(context, type, event, params);
    }

    public void report(Context context, int type, String event, HashMap<String, String> params) {
        track(context, type, event, params);
    }
}
