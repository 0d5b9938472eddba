/*
 * Passes each report unchanged to the EventTracker singleton's untyped track, so every event is
 * logged with type 0; one eagerly built instance serves all callers.
 */
package com.evdavan.pay.util;

import android.content.Context;

import java.util.HashMap;

/**
 * The lite API's name for the event tracker.
 */
public class StatisticsReporter {

    private static final StatisticsReporter INSTANCE = new StatisticsReporter();

    public static StatisticsReporter getInstance() {
        return INSTANCE;
    }

    public void report(Context context, String event, HashMap<String, String> params) {
        EventTracker.getInstance().track(context, event, params);
    }
}
