/*
 * Hands lite tasks to the shared RequestManager and adapts its callback types.
 * EvdavanNetworkInterface narrows the execute hook's return type to EvdavanResponse.
 * SimpleCallback casts each StandardBaseResult back to EvdavanResponse and passes it to overloads
 * that subclasses override.
 */
package com.evdavan.sdk.network;

import android.content.Context;

import com.evdavan.sdk.bean.EvdavanResponse;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.net.RequestManager;

/**
 * The lite API's name for {@link RequestManager}: runs an {@link EvdavanHttpTask} without a
 * loading dialog and delivers {@link EvdavanResponse}s.
 */
public class EvdavanTaskExecutor {

    private static final EvdavanTaskExecutor INSTANCE = new EvdavanTaskExecutor();

    public static EvdavanTaskExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(Context context, EvdavanHttpTask task) {
        RequestManager.getInstance().request(context, task, true);
    }

    public interface EvdavanNetworkInterface extends RequestManager.ExecuteCallback {
        @Override
        EvdavanResponse onExecuteEvdavanNetworkInterface();
    }

    public static class SimpleCallback<T> extends RequestManager.SimpleResponseCallback<T> {

        @Override
        public void onSuccess(StandardBaseResult<T> result) {
            // The cast expects the result to be the EvdavanResponse that the network interface
            // returned; any other StandardBaseResult would throw ClassCastException here.
            onSuccess((EvdavanResponse<T>) result);
        }

        @Override
        public void onFail(StandardBaseResult<T> result) {
            onFail((EvdavanResponse<T>) result);
        }

        @Override
        public boolean isShowError(StandardBaseResult<T> result) {
            return isShowError((EvdavanResponse<T>) result);
        }

        /**
         * A lite callback hears of a network failure as a failure with code -1.
         */
        @Override
        public void onNetworkError() {
            // The response is built locally, so only its code is set; the message and data keep
            // the constructor's defaults.
            EvdavanResponse<T> response = new EvdavanResponse<>();
            response.setCode(-1);
            onFail(response);
        }

        public void onSuccess(EvdavanResponse<T> response) {
        }

        public void onFail(EvdavanResponse<T> response) {
        }

        /**
         * Returns true for every response unless a subclass overrides it to decide per response.
         */
        public boolean isShowError(EvdavanResponse<T> response) {
            return true;
        }
    }
}
