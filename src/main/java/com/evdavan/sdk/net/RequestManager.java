/*
 * Runs a request descriptor on a background executor and reports its outcome to the
 * ResponseCallback that the descriptor returns from getError(). request builds a task, sets
 * whether a loading dialog is allowed, and starts it on AsyncLoader's thread pool.
 * BaseRequestTask's onPreExecute checks the context and network, then shows a dialog whose text is
 * the descriptor's payload. onPostExecute then applies result handling shared by every request.
 * Each task keeps its own context reference and dialog, and looks the callback up afresh from the
 * descriptor at each step.
 */
package com.evdavan.sdk.net;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.evdavan.pay.task.AsyncLoader;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.util.ActivityUtil;
import com.evdavan.sdk.util.DialogFactory;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ToastUtil;

import java.lang.ref.WeakReference;

/**
 * Runs a request descriptor ({@link CallState}) on a worker through {@link OpenApiTask} and hands
 * the result back on the main thread. The descriptor's payload is the loading-dialog text.
 */
public class RequestManager {

    /**
     * The manager has no per-request fields, so every caller can share this one instance.
     */
    private static final RequestManager INSTANCE = new RequestManager();

    public static RequestManager getInstance() {
        return INSTANCE;
    }

    /**
     * Shows a loading dialog only when the descriptor carries a text.
     */
    public void request(Context context, CallState state) {
        request(context, state, false);
    }

    /**
     * @param noLoading true never shows a loading dialog
     */
    public void request(Context context, CallState state, boolean noLoading) {
        OpenApiTask task = new OpenApiTask(context, state);
        // noLoading only suppresses the dialog; the context check, network check and callbacks
        // still run.
        task.showLoading = !noLoading;
        task.executeOnExecutor(AsyncLoader.THREAD_POOL_EXECUTOR);
    }

    /**
     * Behaves exactly like request with loading allowed; nothing here is specific to login.
     */
    public void requestLogin(Context context, CallState state) {
        request(context, state);
    }

    /**
     * The worker-side half of a request: its result is what onPostExecute later inspects.
     */
    public interface ExecuteCallback<T> extends RequestTasks.TaskMarker {
        /**
         * Runs on the worker thread.
         */
        StandardBaseResult onExecuteEvdavanNetworkInterface();
    }

    public interface ResponseCallback<T> extends RequestTasks.BaseCallback {
        void onStart();

        void onNoNetwork();

        void onStopLoading();

        void onNetworkError();

        void onTokenInvalid(StandardBaseResult<T> result);

        boolean isShowError(StandardBaseResult<T> result);

        void onSuccess(StandardBaseResult<T> result);

        void onFail(StandardBaseResult<T> result);
    }

    /**
     * No-op defaults so a caller overrides only the events it needs.
     */
    public static class SimpleResponseCallback<T> implements ResponseCallback<T> {
        @Override
        public void onStart() {
        }

        @Override
        public void onNoNetwork() {
        }

        @Override
        public void onStopLoading() {
        }

        @Override
        public void onNetworkError() {
        }

        /** A callback that doesn't handle the invalid token hears it as a failure. */
        @Override
        public void onTokenInvalid(StandardBaseResult<T> result) {
            onFail(result);
        }

        @Override
        public boolean isShowError(StandardBaseResult<T> result) {
            // Returning true lets onPostExecute toast any server message for a code other than 0
            // or -1.
            return true;
        }

        @Override
        public void onSuccess(StandardBaseResult<T> result) {
        }

        @Override
        public void onFail(StandardBaseResult<T> result) {
        }

        @Override
        public void onEnd() {
        }
    }

    /**
     * Checks the network and shows the loading dialog before the call, and after it handles what
     * every request shares: an invalid token logs out, a failure shows the server message.
     */
    public static abstract class BaseRequestTask extends AsyncLoader<Object, Object, Object> {
        /**
         * The descriptor: its payload is the dialog text and getError() supplies the callback.
         */
        protected CallState params;
        /**
         * Held weakly so a finished Activity can be collected during the call; each step returns
         * early if it is gone.
         */
        protected WeakReference<Context> contextRef;
        boolean showLoading = true;
        private Dialog loadingDialog;

        public BaseRequestTask(Context context, CallState params) {
            this.params = params;
            this.contextRef = new WeakReference<>(context);
        }

        /**
         * A null result means no callback, so every caller checks for null before using it.
         */
        private ResponseCallback callback() {
            return (ResponseCallback) params.getError();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Context context = contextRef.get();
            // With the context gone the task is cancelled before any callback fires, so neither
            // onStart nor onNoNetwork is heard.
            if (context == null) {
                cancel(true);
                return;
            }
            final ResponseCallback callback = callback();
            // Without a network the task is cancelled and only onNoNetwork fires; onStart is never
            // called.
            if (!NetworkUtil.getInstance(context).isNetworkAvailable()) {
                cancel(true);
                if (callback != null) {
                    callback.onNoNetwork();
                }
                return;
            }
            if (callback != null) {
                callback.onStart();
            }
            String text = params.getPayload();
            // All four must hold: a payload of "Loading" with an Activity context shows a dialog,
            // but an empty payload or a non-Activity context shows none.
            if (showLoading && !TextUtils.isEmpty(text) && context instanceof Activity
                    && ActivityUtil.isActivityValid(context)) {
                // Tapping the dialog's control dismisses it, cancels the task, then tells the
                // callback through onStopLoading.
                loadingDialog = DialogFactory.createLoadingDialog(context, text, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissLoading();
                        cancel(true);
                        if (callback != null) {
                            callback.onStopLoading();
                        }
                    }
                });
                if (loadingDialog != null) {
                    loadingDialog.show();
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            Context context = contextRef.get();
            // A result that is not a StandardBaseResult, null included, gets no shared handling.
            if (context == null || !(result instanceof StandardBaseResult)) {
                return;
            }
            StandardBaseResult r = (StandardBaseResult) result;
            ResponseCallback callback = callback();
            // Code 10004 is treated as an invalid token: the toast appears only if an account was
            // signed in, then logout runs, then onTokenInvalid, which SimpleResponseCallback
            // forwards to onFail.
            if (r.getCode() == 10004) {
                if (CorePlatform.getInstance().getCurrentAccount(context) != null) {
                    ToastUtil.show(context, CommonParams.getString(context, "lib_login_error_and_relogin"));
                }
                CorePlatform.getInstance().logout(context);
                if (callback != null) {
                    callback.onTokenInvalid(r);
                }
            } else if (r.getCode() != 0 && r.getCode() != -1 && (callback == null || callback.isShowError(r))
                    && !TextUtils.isEmpty(r.getMessage())) {
                // Reached only for codes other than 0, -1 and 10004 with a non-empty message, when
                // there is no callback or isShowError agrees; code 5 with message "x" toasts "x".
                ToastUtil.show(context, r.getMessage());
            }
        }

        /**
         * May be called when no dialog was created; an exception from dismiss is printed, not
         * thrown.
         */
        protected void dismissLoading() {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The toast needs a live context, but the callback's onNetworkError fires even if the
         * context is gone.
         */
        protected void handleNetworkError() {
            Context context = contextRef.get();
            if (context != null) {
                ToastUtil.show(context, CommonParams.getString(context, "lib_login_network_error"));
            }
            ResponseCallback callback = callback();
            if (callback != null) {
                callback.onNetworkError();
            }
        }
    }
}
