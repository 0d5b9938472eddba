/*
 * Base for background requests built on AsyncLoader. onPreExecute checks the network and may show
 * a cancellable loading dialog, the worker thread runs a chain of overridable request methods, and
 * onPostExecute closes the dialog and dispatches the StandardBaseResult by its code to success,
 * failure, token and retry hooks. The caller's Context is held only weakly, and handleResponse
 * drops the result without any callback once it is gone. Several hooks exist under different names
 * so that a subclass can override whichever one it uses; the defaults forward along the chain or
 * fan out to all of them.
 */
package com.evdavan.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.evdavan.pay.task.AsyncLoader;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.util.ActivityUtil;
import com.evdavan.sdk.util.DialogFactory;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ToastUtil;

import java.lang.ref.WeakReference;

public abstract class ResponseDialogCallback extends AsyncLoader {
    public static final String TAG = "f";
    /**
     * Created on the first onPreExecute that shows a dialog; the activity passed as context is set
     * as its owner, which dismissDialog checks.
     */
    private Dialog mDialog;
    private String mMessage;
    /**
     * Consulted only for result code 12004, where it decides whether onRetry is called.
     */
    private boolean mRetryEnabled = false;
    /**
     * Weak, so a pending request does not keep the Activity reachable.
     */
    protected WeakReference<Context> mContextRef;
    /**
     * Read only in onPreExecute, so changes through setShowDialog must come before execute.
     */
    private boolean mShowDialog;

    public ResponseDialogCallback(Context context, String msg) {
        // Defaults: the loading dialog is shown and retry is disabled.
        this(context, msg, true);
    }

    public ResponseDialogCallback(Context context, String msg, boolean showDialog) {
        this(context, msg, showDialog, false);
    }

    public ResponseDialogCallback(Context context, String doingMsg, boolean showDialog, boolean retryEnabled) {
        mContextRef = new WeakReference<>(context);
        mMessage = doingMsg;
        mShowDialog = showDialog;
        mRetryEnabled = retryEnabled;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return doRequest(params);
    }

    /**
     * The request, run on the worker thread. Subclasses name it doRequest, runInBackground or
     * requestAuthCode; each default passes on to the next.
     */
    protected Object doRequest(Object... params) {
        return runInBackground(params);
    }

    protected Object runInBackground(Object... params) {
        return requestAuthCode(params);
    }

    protected StandardBaseResult<?> requestAuthCode(Object... params) {
        // The default returns null, which handleResponse reports through showAccountError.
        return null;
    }

    /**
     * The loading dialog closes here, so it closes also for a subclass whose
     * onPostExecute(StandardBaseResult) skips handleResponse.
     */
    @Override
    protected void onPostExecute(Object result) {
        dismissDialog();
        // The cast requires the worker to return a StandardBaseResult or null.
        onPostExecute((StandardBaseResult<?>) result);
    }

    protected void onPostExecute(StandardBaseResult<?> result) {
        handleResponse(result);
    }

    @Override
    protected void onCancelled(Object result) {
        onCancelled((StandardBaseResult<?>) result);
    }

    protected void onCancelled(StandardBaseResult<?> result) {
    }

    /**
     * 执行前检查网络，并按需显示加载对话框。
     */
    @Override
    protected void onPreExecute() {
        Context context = mContextRef.get();
        if (null == context) {
            cancel(true);
        }

        // When there is no network the task has already been cancelled, and no dialog is shown.
        boolean sessionInvalid = ensureSession();
        if (sessionInvalid) {
            return;
        }

        // The dialog appears only for an Activity context that ActivityUtil reports as valid; any
        // other Context runs without one.
        if (mShowDialog && context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!ActivityUtil.isActivityValid(activity)) {
                return;
            }

            if (mDialog == null) {
                // The dialog's button closes it, cancels the task with interruption, then calls
                // onDialogConfirm.
                mDialog = DialogFactory.createLoadingDialog(context, mMessage, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        cancel(true);
                        onDialogConfirm();
                    }

                });
                if (mDialog != null) {
                    // Recording the owner lets dismissDialog later check that this activity is
                    // still valid.
                    mDialog.setOwnerActivity(activity);
                }
            }
            showDialog();
        }
    }

    /**
     * 检查网络是否可用，不可用时取消任务。
     *
     * @return 网络是否不可用
     */
    protected boolean ensureSession() {
        // Only network availability is checked; it returns true and cancels the task when
        // NetworkUtil reports no network.
        if (!NetworkUtil.getInstance(mContextRef.get()).isNetworkAvailable()) {
            cancel(true);
            return true;
        }

        return false;
    }

    protected void showDialog() {
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    protected void dismissDialog() {
        // The dialog is dismissed in onPostExecute and again in handleResponse; the isShowing
        // check makes the second call do nothing, and dismissal is skipped if the owner activity
        // is no longer valid.
        if (mDialog != null && mDialog.isShowing()) {
            Activity ac = mDialog.getOwnerActivity();
            if (!ActivityUtil.isActivityValid(ac)) {
                return;
            }

            try {
                mDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void onDialogConfirm() {

    }

    /**
     * 用于统一处理结果对话框
     *
     * @param result
     */
    protected void handleResponse(StandardBaseResult<?> result) {
        // 如果为空说明context被销毁了, 销毁后的操作立即停止
        Context context = mContextRef.get();
        // A collected context ends handling here, with no callback and no onFinish.
        if (context == null) {
            return;
        }

        dismissDialog();

        // A null result shows the account-error toast and also skips onFinish.
        if (result == null) {
            showAccountError();
            return;
        }

        int code = result.getCode();
        // Dispatch by code: 0 goes to onSuccess; 1 and unlisted codes toast the server message,
        // then onFailure; -1 toasts a network error, then onFailure; 10017 goes to onFailure
        // silently; 10004 logs out and calls onInvalidToken; 12004 calls onRetry only when retry
        // is enabled. Every branch then reaches onFinish.
        switch (code) {
            case 10004:
                Logger.i(TAG, "HttpResponseCode.INVALID_TOKEN");

                // 过期Token或者被挤下线
                if (CorePlatform.getInstance().getCurrentAccount(context) != null) {
                    ToastUtil.show(context, CommonParams.getString(context, "lib_login_error_and_relogin"));
                }

                // 帐号退出/初始化帐号等操作
                CorePlatform.getInstance().logout(context);
                onInvalidToken(result);
                break;
            case 0:
                Logger.i(TAG, "HttpResponseCode.SUCCEED");

                onSuccess(result);
                break;
            case 10017:
                Logger.i(TAG, "HttpResponseCode.WEIBO_NOT_EXIT_OR_TOKEN_INVALID");

                onFailure(result);
                break;
            case 1:
                Logger.i(TAG, "HttpResponseCode.FAILED");

                // 显示服务端消息
                showErrorMessage(result);
                onFailure(result);
                break;
            case -1:
                Logger.i(TAG, "HttpResponseCode.NETWORK_ERROR");

                // 网络异常无法连接服务器
                ToastUtil.show(context, CommonParams.getString(context, "lib_login_network_error"));
                onFailure(result);
                break;
            case 12004:
                if (mRetryEnabled) {
                    onRetry();
                }
                break;
            default:
                Logger.i(TAG, "HttpResponseCode.default");

                // 默认显示服务端消息
                showErrorMessage(result);
                onFailure(result);
                break;
        }
        onFinish(result);
    }

    /**
     * Subclasses name the success hook onSuccess, onTaskResult, onRequestSuccess, onPostResult or
     * onFriendLoaded; the default runs the others.
     */
    protected void onSuccess(StandardBaseResult<?> response) {
        onTaskResult(response);
        onRequestSuccess(response);
        onPostResult(response);
        onFriendLoaded(response);
    }

    protected void onTaskResult(StandardBaseResult<?> response) {
    }

    protected void onRequestSuccess(StandardBaseResult<?> response) {
    }

    protected void onPostResult(StandardBaseResult<?> response) {
    }

    protected void onFriendLoaded(StandardBaseResult<?> response) {
    }

    /**
     * Every failure reaches onTaskError, onLoadFailed and onSendFailed; a network failure (-1)
     * also reaches onError and onScanError, any other code onFail and onScanFailed.
     */
    protected void onFailure(StandardBaseResult<?> response) {
        if (response.getCode() == -1) {
            onError(response);
            onScanError(response);
        } else {
            onFail(response);
            onScanFailed(response);
        }
        onTaskError(response);
        onLoadFailed(response);
        onSendFailed(response);
    }

    protected void onTaskError(StandardBaseResult<?> response) {
    }

    protected void onLoadFailed(StandardBaseResult<?> response) {
    }

    protected void onSendFailed(StandardBaseResult<?> response) {
    }

    protected void onFail(StandardBaseResult<?> response) {
    }

    protected void onError(StandardBaseResult<?> response) {
    }

    protected void onScanFailed(StandardBaseResult<?> response) {
    }

    protected void onScanError(StandardBaseResult<?> response) {
    }

    /**
     * Runs after the code's handling, for every result.
     */
    protected void onFinish(StandardBaseResult<?> response) {
    }

    protected void onInvalidToken(StandardBaseResult<?> response) {

    }

    /**
     * 显示来自服务端的错误信息
     */
    protected void showErrorMessage(StandardBaseResult<?> response) {
        // 避免上下文被回收
        Context context = mContextRef.get();
        if (context != null) {
            // 显示来自服务端的错误信息
            if (response != null && !TextUtils.isEmpty(response.getMessage())) {
                // A null or empty message shows no toast; prefixing "" turns the message into a
                // String.
                ToastUtil.show(context, "" + response.getMessage());
            }
        }
    }

    /**
     * 显示操作失败的错误信息
     */
    protected void showAccountError() {
        Context context = mContextRef.get();
        if (context != null) {
            ToastUtil.show(context, CommonParams.getString(context, "lib_login_account_error"));
        }
    }

    public void execute() {
        //在Android 3.0以上版本使用线程池executeOnExecutor方法，在Android 3.0以下版本使用普通的execute方法
        if (Build.VERSION.SDK_INT >= 11) {
            // executor comes from AsyncLoader; both paths pass an empty array, so the request
            // methods receive no params.
            executeOnExecutor(executor, new Object[0]);
        } else {
            execute(new Object[0]);
        }
    }

    public ResponseDialogCallback setShowDialog(boolean showDialog) {
        // Returns this for chaining.
        this.mShowDialog = showDialog;
        return this;
    }

    protected void onRetry() {

    }
}
