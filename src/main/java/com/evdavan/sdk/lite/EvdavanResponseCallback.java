package com.evdavan.sdk.lite;

/**
 * Result of a lite API request. onSuccess may get null where there is no data (Object, Void).
 */
public interface EvdavanResponseCallback<T> {
    void onSuccess(T data);

    void onFail(int code, String message);
}
