/*
 * Builds a passport request by filling BaseRequest's slots: the tag goes to the payload, the
 * executor to the response and the callback to the error slot. PassportExecutor adapts the
 * network-interface hook to a typed abstract execute. PassportCallbackAdapter routes success,
 * failure and network errors to two passport hooks that subclasses can override.
 */
package com.evdavan.sdk.net.passport;

import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.net.BaseRequest;
import com.evdavan.sdk.net.RequestManager;

/**
 * A passport request for {@link RequestManager#request}: the tag is the loading text, the executor
 * runs the call and the adapter hears the result.
 */
public class PassportParams extends BaseRequest {

    /**
     * Each builder owns one params object, and build returns that same object every time, so a
     * builder serves only one request.
     */
    public static class Builder<T> {
        private final PassportParams params = new PassportParams();

        public Builder<T> setExecutor(PassportExecutor<T> executor) {
            params.setResponse(executor);
            return this;
        }

        public Builder<T> setCallback(PassportCallbackAdapter<T> callback) {
            params.setError(callback);
            return this;
        }

        public Builder<T> setTag(String tag) {
            params.setPayload(tag);
            return this;
        }

        public PassportParams build() {
            return params;
        }
    }

    /**
     * onExecuteEvdavanNetworkInterface only delegates to execute, so a subclass supplies just the
     * typed call.
     */
    public static abstract class PassportExecutor<T> implements RequestManager.ExecuteCallback<T> {
        @Override
        public StandardBaseResult onExecuteEvdavanNetworkInterface() {
            return execute();
        }

        public abstract StandardBaseResult<T> execute();
    }

    public static class PassportCallbackAdapter<T> extends RequestManager.SimpleResponseCallback<T> {
        @Override
        public void onSuccess(StandardBaseResult<T> result) {
            onPassportSuccess(result);
        }

        @Override
        public void onFail(StandardBaseResult<T> result) {
            onPassportFail(result);
        }

        /**
         * A network failure reaches onPassportFail as a result with code -1.
         */
        @Override
        public void onNetworkError() {
            onPassportFail(new StandardBaseResult<T>());
        }

        /**
         * Both hooks do nothing by default, so a subclass overrides only the outcomes it handles.
         */
        public void onPassportSuccess(StandardBaseResult<T> result) {
        }

        public void onPassportFail(StandardBaseResult<T> result) {
        }
    }
}
