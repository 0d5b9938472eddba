package com.evdavan.sdk.net;

/**
 * Slot types of {@link CallState}: the response slot holds what runs the call, the error slot
 * what hears its end.
 */
public class RequestTasks {

    public interface TaskMarker {
    }

    public interface BaseCallback {
        void onEnd();
    }
}
