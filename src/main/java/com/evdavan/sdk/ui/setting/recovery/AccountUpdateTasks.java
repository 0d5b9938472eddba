/*
 * Sends two account-edit requests, an avatar upload and a nickname change, through the shared
 * NetworkRequest builder and RequestManager. Each public method checks its input locally and then
 * builds a request: the execute callback calls ApiClient, and the result callback writes the new
 * value to AccountDatabase. If the edited account is the current one, the result callback also
 * updates the in-memory account and tells account-changed listeners. The caller learns the outcome
 * through OnAccountInfoUpdateListener as 0 for success, 1 for failure and 2 for an invalid token.
 * The context is held weakly and read again when results arrive, so a collected context ends the
 * success path early.
 */
package com.evdavan.sdk.ui.setting.recovery;

import android.content.Context;
import android.text.TextUtils;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.db.AccountDatabase;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.net.NetworkRequest;
import com.evdavan.sdk.net.RequestManager;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ResourceUtil;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;

import java.lang.ref.WeakReference;

/**
 * 账号信息更新相关网络任务
 * 封装：昵称更新、头像上传等
 */
public class AccountUpdateTasks {
    /**
     * Log tag used by every message in this class; filter logs by this exact string.
     */
    private static final String TAG = "AccountManagerTasks";

    /**
     * A weak reference does not keep the context alive, so every read goes through get() and may
     * yield null once the context is collected.
     */
    private final WeakReference<Context> contextRef;

    public AccountUpdateTasks(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * 更新头像
     * @param targetAccount 目标账号
     * @param avatarPath 新的头像路径
     * @param showLoading 是否显示加载动画
     * @param listener 回调
     */
    public void updateHeadImg(final Account targetAccount, final String avatarPath, boolean showLoading,
            final EvdavanPlatform.OnAccountInfoUpdateListener listener) {
        // These three checks return without calling listener, so a caller waiting on onComplete
        // hears nothing when the account is null, the context is gone or checkAvatarFile rejects
        // the path.
        if(null == targetAccount) {
            Logger.error(TAG, "account is null");
            return;
        }
        if(null == contextRef.get()) {
            return;
        }
        Logger.debug(TAG, "updateHeadImg: new avatar path is " + avatarPath);

        if(! AccountManager.checkAvatarFile(avatarPath)) {
            Logger.error(TAG, "avatarPath is invalid");
            return;
        }

        // ctx is captured strongly by the execute callback, while the result callbacks read
        // contextRef again when they run.
        final Context ctx = contextRef.get();
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setExecuteCallback(new RequestManager.ExecuteCallback() {
                    @Override
                    public StandardBaseResult<String> onExecuteEvdavanNetworkInterface() {
                        ApiClient client = new ApiClient(ctx);
                        return client.uploadAvatar(targetAccount, avatarPath);
                    }
                })
                .setResultCallback(new RequestManager.SimpleResponseCallback<String>() {

                    @Override
                    public void onSuccess(StandardBaseResult<String> basicServerResult) {
                        final Context context = contextRef.get();
                        if(null == context) {
                            return;
                        }
                        // The server's result string is the new avatar value, and an empty value
                        // counts as failure even on a success response: result "" gives the failed
                        // toast and code 1.
                        String avatar = basicServerResult.getResult();
                        if(!StringUtils.isEmptyValue(avatar)) {
                            //update db
                            AccountDatabase.getInstance(context).updateAvatar(targetAccount.getUserId(), avatar);
                            //update account
                            Account currentAccount = CorePlatform.getInstance().getCurrentAccount(context);
                            //仅在该账号为当前登录账号才在app内更新
                            if(targetAccount.getUserId() == currentAccount.getUserId()) {
                                // The new avatar is written into the object returned by
                                // getCurrentAccount, which is then handed back to setAccount and
                                // to notifyAccountChanged, in that order; the database row above
                                // is written for any target account.
                                currentAccount.setAvatar(avatar);
                                CorePlatform.getInstance().setAccount(currentAccount);
                                //notify
                                AccountManager.getInstance().notifyAccountChanged(currentAccount);
                            }
                            ToastUtil.showToast(context, ResourceUtil.getString(context, "lib_uploading_succeed"));
                            // Code 0 is sent only after the database write, the current-account
                            // update and the toast.
                            notifyComplete(listener, 0);
                        }else {
                            ToastUtil.showToast(context, ResourceUtil.getString(context, "lib_uploading_failed"));
                            notifyComplete(listener, 1);
                        }
                    }

                    @Override
                    public void onFail(StandardBaseResult<String> basicServerResult) {
                        final Context context = contextRef.get();
                        // The generic failed toast appears only when the result carries no
                        // message, e.g. getMessage() null or empty; with a message no toast is
                        // shown here, and listener still gets 1.
                        if(null != context && null != basicServerResult && TextUtils.isEmpty(basicServerResult.getMessage())) {
                            ToastUtil.showToast(context, ResourceUtil.getString(context, "lib_uploading_failed"));
                        }
                        notifyComplete(listener, 1);
                    }

                    @Override
                    public void onTokenInvalid(StandardBaseResult<String> basicServerResult) {
                        // Code 2 lets the caller handle onTokenInvalid apart from an ordinary
                        // failure; no toast or local change happens.
                        notifyComplete(listener, 2);
                    }
                });

        // showLoading only decides whether a loading text from resources is passed to setUrl; when
        // false, setUrl is never called.
        if(showLoading) {
            builder.setUrl(ResourceUtil.getString(ctx, "lib_uploading_head_img"));
        }
        NetworkRequest request = builder.build();
        RequestManager.getInstance().request(ctx, request);
    }

    /**
     * 更新昵称
     * @param targetAccount 目标账号
     * @param nickname 新的昵称
     * @param showLoading 是否显示加载动画
     * @param listener 回调
     */
    public void updateNickname(final Account targetAccount, final String nickname, boolean showLoading,
            final EvdavanPlatform.OnAccountInfoUpdateListener listener) {
        // Same silent guards as updateHeadImg; checkNickname also receives the account's current
        // nick, and any rejection returns without notifying listener.
        if(null == targetAccount) {
            Logger.error(TAG, "account is null");
            return;
        }
        if(null == contextRef.get()) {
            return;
        }
        final Context ctx = contextRef.get();
        if(!AccountManager.checkNickname(ctx, nickname, targetAccount.getNick())) {
            Logger.error(TAG, "nickname is invalid");
            return;
        }

        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setExecuteCallback(new RequestManager.ExecuteCallback() {
                    @Override
                    public StandardBaseResult<Object> onExecuteEvdavanNetworkInterface() {
                        ApiClient client = new ApiClient(ctx);
                        // The token sent is taken from targetAccount, not from the current
                        // account.
                        return client.updateNickname(targetAccount, nickname, targetAccount.getToken());
                    }
                })
                .setResultCallback(new RequestManager.SimpleResponseCallback<Object>() {
                    @Override
                    public void onSuccess(StandardBaseResult<Object> basicServerResult) {
                        final Context context = contextRef.get();
                        if(null == context) {
                            return;
                        }
                        // Unlike the avatar path, the success toast comes before the database and
                        // account updates, and the response result is not checked.
                        ToastUtil.showToast(context, ResourceUtil.getString(context, "lib_updating_nickname_succeed"));
                        //update db
                        AccountDatabase.getInstance(context).updateNick(targetAccount.getUserId(), nickname);
                        //update account
                        Account currentAccount = CorePlatform.getInstance().getCurrentAccount(context);
                        //仅在该账号为当前登录账号才在app内更新
                        if(targetAccount.getUserId() == currentAccount.getUserId()) {
                            currentAccount.setNick(nickname);
                            CorePlatform.getInstance().setAccount(currentAccount);
                            //notify
                            AccountManager.getInstance().notifyAccountChanged(currentAccount);
                        }
                        notifyComplete(listener, 0);
                    }

                    @Override
                    public void onFail(StandardBaseResult<Object> basicServerResult) {
                        // No toast is shown on failure, in contrast to updateHeadImg.
                        notifyComplete(listener, 1);
                    }

                    @Override
                    public void onTokenInvalid(StandardBaseResult<Object> basicServerResult) {
                        notifyComplete(listener, 2);
                    }
                });
        if(showLoading) {
            builder.setUrl(ResourceUtil.getString(ctx, "lib_updating_nickname"));
        }
        NetworkRequest request = builder.build();
        RequestManager.getInstance().request(ctx, request);
    }

    /**
     * Null-safe relay of the result code; this class sends only 0, 1 and 2.
     */
    private void notifyComplete(EvdavanPlatform.OnAccountInfoUpdateListener listener, int code) {
        if(null != listener) {
            listener.onComplete(code);
        }
    }
}
