/*
 * Checks a saved user id and token against the login service in one async task. onPreExecute may
 * show a cancellable loading dialog, doInBackground makes the login call, and onPostExecute closes
 * the dialog and tells CheckTokenListener whether the result code was 0. The context is held
 * weakly, and each stage stops when it is gone.
 */
package com.evdavan.sdk.ui.login.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.evdavan.pay.task.AsyncLoader;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.util.ActivityUtil;
import com.evdavan.sdk.util.DialogFactory;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ResourceUtil;

import java.lang.ref.WeakReference;

public class CheckTokenTask extends AsyncLoader<Integer, Integer, StandardBaseResult<Object>> {

    /**
     * Weak so the task does not keep the screen alive.
     */
    private final WeakReference<Context> contextRef;

    private final long userId;
    private final String token;

    /**
     * Built once, in onPreExecute, and only for an Activity that is still alive.
     */
    private Dialog dialog;

    /**
     * Defaults: loading shown, password flow on, password not remembered. The three-argument
     * constructor keeps these and has no listener.
     */
    private boolean showLoading = true;
    private String message;

    private CheckTokenListener callback;

    /**
     * Chooses between loginByTokenAndUpdate, with rememberPassword, and plain loginByToken.
     */
    private boolean withPassword = true;
    private boolean rememberPassword;

    public CheckTokenTask(Context context, long userId, String token) {
        this.contextRef = new WeakReference<>(context);
        this.userId = userId;
        this.token = token;
    }

    public CheckTokenTask(Context context, long userId, String token, boolean showLoading,
            boolean rememberPassword, CheckTokenListener callback) {
        this(context, userId, token);
        this.showLoading = showLoading;
        this.rememberPassword = rememberPassword;
        this.callback = callback;
    }

    /**
     * Replaces the default "auto logining" text. Call it before execute, since the text is read in
     * onPreExecute.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public void setWithPassword(boolean withPassword) {
        this.withPassword = withPassword;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        if (dialog == null && showLoading) {
            // A null message falls back to the localized default; a set one is kept.
            message = (message == null) ? ResourceUtil.getString(context, "lib_auto_logining") : message;
            if (context instanceof Activity && ActivityUtil.isActivityAlive((Activity) context)) {
                dialog = DialogFactory.createLoadingDialog((Activity) context, message, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the dialog's close control dismisses it and cancels the task
                        // with interruption.
                        dialog.dismiss();
                        cancel(true);
                    }
                });
            }
            // A non-Activity or dead Activity leaves dialog null, so the task runs without one.
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        }
    }

    @Override
    protected StandardBaseResult<Object> doInBackground(Integer... integers) {
        Context context = contextRef.get();
        if (context != null) {
            if (withPassword) {
                return LoginManager.getInstance().loginByTokenAndUpdate(context, userId, token, rememberPassword);
            } else {
                return LoginManager.getInstance().loginByToken(context, userId, token);
            }
        }

        // A null result, once the context is gone, makes onPostExecute skip both the dismissal and
        // the callback.
        return null;
    }

    @Override
    protected void onPostExecute(StandardBaseResult<Object> result) {
        super.onPostExecute(result);

        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        // Code 0 means success. Any other code sends the whole result to onFailure so the caller
        // can read code and message.
        if (result != null) {
            dismissDialog();
            if (result.getCode() == 0) {
                Logger.debug("CheckTokenTask", "Constant.LOGIN_SUCCESS");
                if (callback != null) {
                    callback.onSuccess();
                }
            } else {
                if (callback != null) {
                    callback.onFailure(result);
                }
            }
        }
    }

    /**
     * Dismisses only a showing dialog on a live Activity. Errors from dismiss are caught and
     * printed.
     */
    protected void dismissDialog() {
        if (dialog != null && dialog.isShowing() && ActivityUtil.isActivityAlive((Activity) contextRef.get())) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Told of the outcome only when a result came back.
     */
    public interface CheckTokenListener {

        void onSuccess();

        void onFailure(StandardBaseResult<Object> result);

    }
}
