/*
 * Runs a request's work off the main thread and routes the StandardBaseResult it returns to the
 * request's result callback. doInBackground calls the ExecuteCallback kept in the params' response
 * slot. onPostExecute runs the base task first, then drops out if the context is gone. Otherwise
 * it hides the loading indicator, reports a null result as a network error, and dispatches on the
 * result code.
 */
package com.evdavan.sdk.net;

import android.content.Context;

import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.util.Logger;

public class OpenApiTask extends RequestManager.BaseRequestTask {

    public OpenApiTask(Context context, CallState params) {
        super(context, params);
    }

    @Override
    protected Object doInBackground(Object... args) {
        // Without an execute callback the task returns null, which onPostExecute handles as a
        // network error.
        if (params.getResponse() != null) {
            return ((RequestManager.ExecuteCallback) params.getResponse()).onExecuteEvdavanNetworkInterface();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        Context context = contextRef.get();
        if (context == null) {
            // 如果context已被回收,直接返回不处理
            return;
        }
        dismissLoading();

        if (result == null) {
            handleNetworkError();
            return;
        }

        // Any non-null result must be a StandardBaseResult, or this cast throws.
        StandardBaseResult apiResponse = (StandardBaseResult) result;

        // -1 is a network error, 0 calls onSuccess, 10004 went to onTokenInvalid in the base task, and
        // 1 or any other code calls onFail.
        switch (apiResponse.getCode()) {
            case -1:
                Logger.debug("OpenApiAsyncTask", "HttpResponseCode.NETWORK_ERROR");
                handleNetworkError();
                break;
            case 0:
                Logger.debug("OpenApiAsyncTask", "HttpResponseCode.SUCCEED");
                if (params.getError() != null) {
                    ((RequestManager.ResponseCallback) params.getError()).onSuccess(apiResponse);
                }
                break;
            case 10004:
                break;
            case 1:
                Logger.debug("OpenApiAsyncTask", "HttpResponseCode.FAILED");
                if (params.getError() != null) {
                    ((RequestManager.ResponseCallback) params.getError()).onFail(apiResponse);
                }
                break;
            default:
                if (params.getError() != null) {
                    ((RequestManager.ResponseCallback) params.getError()).onFail(apiResponse);
                }
                break;
        }
        // onEnd runs after every code, 10004 and -1 included, but not when the context is gone or
        // the result was null.
        if (params.getError() != null) {
            params.getError().onEnd();
        }
    }
}
