/*
 * Wraps a login-related server request in an AsyncLoader. onPreExecute checks the network and may
 * show a cancellable loading dialog. The worker thread runs the request through a chain of
 * overridable hooks. onPostExecute dismisses the dialog and routes the ForumBaseResult by its code
 * to onSuccess, onFailure or onTokenError, showing toasts along the way. Subclasses override one
 * request hook and whichever callbacks they need, while the context and dialog fields are shared
 * by the UI-thread steps.
 */
package com.evdavan.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.evdavan.pay.task.AsyncLoader;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.ForumBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.net.ErrorMessages;
import com.evdavan.sdk.util.DialogFactory;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ToastUtil;

public abstract class LoginResponseTask extends AsyncLoader<Object, Object, ForumBaseResult> {

    public static final String TAG = "g";
    private String mMsg;
    private Context mContext;
    /**
     * When false, onPreExecute never creates or shows the loading dialog, so dismissDialog finds
     * nothing to close.
     */
    private boolean mShowDialog;

    /**
     * Created lazily on the first onPreExecute that gets past the network and showDialog checks,
     * then reused; it stays null otherwise.
     */
    private Dialog mDialog;

    public LoginResponseTask(Context context, String msg) {
        // Defaults to showing the loading dialog.
        this(context, msg, true);
    }

    public LoginResponseTask(Context context, String msg, boolean showDialog) {
        mContext = context;
        mMsg = msg;
        mShowDialog = showDialog;
    }

    @Override
    protected void onPreExecute() {
        // Only requests cancellation; onPostExecute separately returns early when the context is
        // null.
        if (mContext == null) {
            cancel(true);
        }
        // Offline tasks are already cancelled inside checkNetworkUnavailable and get no dialog;
        // tasks built with showDialog false skip it as well.
        if (checkNetworkUnavailable() || !mShowDialog) {
            return;
        }
        if (mDialog == null) {
            // The dialog's click listener closes it, cancels the running request and then notifies
            // subclasses through onDialogCancelled, in that order.
            mDialog = DialogFactory.createLoadingDialog(mContext, mMsg, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    cancel(true);
                    onDialogCancelled();
                }
            });
        }
        showDialog();
    }

    protected boolean checkNetworkUnavailable() {
        // Cancels the task as a side effect before reporting true, so callers only need to stop
        // their own work.
        if (!NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
            cancel(true);
            return true;
        }
        return false;
    }

    protected void onDialogCancelled() {
    }


    protected void showDialog() {
        // The isShowing check keeps a repeated call from showing an already visible dialog again.
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    protected void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    protected void onPostExecute(ForumBaseResult result) {
        // Without a context no toast or callback can run, so the result is dropped and the dialog
        // is left as it is.
        if (mContext == null) {
            return;
        }
        dismissDialog();
        // A null result, which is what the default request hook returns, shows the account-error
        // toast and calls none of onSuccess, onFailure or onTokenError.
        if (result == null) {
            showAccountError();
            return;
        }
        // Example: code 10004 shows a relogin toast only if an account is signed in, logs out, and
        // calls onTokenError rather than onFailure; any code not listed falls to default and calls
        // onFailure.
        switch (result.getCode()) {
            case 0:
                Logger.debug(TAG, "ForumHttpResponseCode.SUCCESS");
                onSuccess(result);
                break;
            case 10001:
            case 10002:
            case 10005:
                // The toast appears only when a message is mapped for the code; onFailure runs
                // either way.
                String msg = ErrorMessages.getErrorMessage(mContext, result.getCode());
                if (!TextUtils.isEmpty(msg)) {
                    ToastUtil.show(mContext, msg);
                }
                onFailure(result);
                break;
            case 124:
            case 10004:
                Logger.debug(TAG, "ForumHttpResponseCode.TOKEN_ERROR");
                // Logout and onTokenError run even when no account is current; only the toast
                // depends on one.
                if (CorePlatform.getInstance().getCurrentAccount(mContext) != null) {
                    ToastUtil.show(mContext, CommonParams.getString(mContext, "lib_login_error_and_relogin"));
                }
                CorePlatform.getInstance().logout(mContext);
                onTokenError(result);
                break;
            case -1:
                Logger.debug(TAG, "ForumHttpResponseCode.FAIL");
                ToastUtil.show(mContext, CommonParams.getString(mContext, "lib_login_network_error"));
                onFailure(result);
                break;
            default:
                Logger.debug(TAG, "ForumHttpResponseCode.default");
                showServerMessage(result);
                onFailure(result);
                break;
        }
    }

    protected void showServerMessage(ForumBaseResult result) {
        // Server text is shown only to a signed-in user and only when describeError yields
        // non-empty text; describeError is evaluated twice.
        if (CorePlatform.getInstance().getCurrentAccount(mContext) != null && result != null && !TextUtils.isEmpty(result.describeError(mContext))) {
            ToastUtil.show(mContext, result.describeError(mContext) + "");
        }
    }

    protected void showAccountError() {
        ToastUtil.show(mContext, CommonParams.getString(mContext, "lib_login_account_error"));
    }

    protected void onTokenError(ForumBaseResult result) {
    }

    protected void onSuccess(ForumBaseResult result) {
    }

    protected void onFailure(ForumBaseResult result) {
    }

    @Override
    protected ForumBaseResult doInBackground(Object... params) {
        // The cast throws ClassCastException if an overriding runInBackground returns anything
        // other than a ForumBaseResult or null.
        return (ForumBaseResult) runInBackground(params);
    }

    /**
     * The request, run on the worker thread. Subclasses name it runInBackground,
     * executeInBackground, doRequest or request; each default passes on to the next.
     */
    protected Object runInBackground(Object... params) {
        return executeInBackground(params);
    }

    protected Object executeInBackground(Object... params) {
        return doRequest(params);
    }

    protected ForumBaseResult doRequest(Object... params) {
        return request(params);
    }

    protected ForumBaseResult request(Object... params) {
        // The default yields null, which onPostExecute reports as an account error, so a subclass
        // must override one hook in the chain.
        return null;
    }

    public void start() {
        execute();
    }

    public boolean isFinished() {
        return getStatus() == Status.FINISHED;
    }
}
