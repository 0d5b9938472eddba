/*
 * Wraps phone-binding and contact-binding server calls, mostly as static methods that each take a
 * Context, plus one instance method that uses a weakly held context. Each network method follows
 * one pattern: guard the input, build a NetworkRequest whose execute callback calls ApiClient,
 * then forward success or failure to the caller's callback after the base SimpleResponseCallback
 * handler runs. Successful bind and change-bind calls go through updatePhoneBinding. It rewrites
 * the current account, persists it, raises its security score and sends a local broadcast before
 * the caller hears of success. updateContactInfo and notifyBindSuccess change local state and
 * notify listeners without sending any request.
 */
package com.evdavan.sdk.ui.setting.recovery;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.db.AccountDatabase;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.net.NetworkRequest;
import com.evdavan.sdk.net.RequestManager;
import com.evdavan.sdk.net.ResultCallback;
import com.evdavan.sdk.ui.ActivityContainer;
import com.evdavan.sdk.ui.setting.BindPhoneFragment;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ResourceUtil;
import com.evdavan.sdk.util.StringUtils;

import java.lang.ref.WeakReference;

/**
 * 手机绑定相关网络任务
 * 封装：检查用户名、发送手机验证码、验证等步骤
 */
public class CellphoneAuthTasks {
    private static final String TAG = "CellphoneAuthTasks";

    private final WeakReference<Context> contextRef;

    public CellphoneAuthTasks(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Checks a user name with the server; an empty name returns before any request and callback is
     * never called. Success passes the raw result object on, and failure passes the server code
     * and message.
     */
    public static void checkUserName(final Context context, final String userName, boolean showLoading,
                                     final ResultCallback<Object> callback) {
        if(StringUtils.isEmptyValue(userName)) {
            Logger.error(TAG, "checkUserName: userName is empty");
            return;
        }

        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setExecuteCallback(new RequestManager.ExecuteCallback() {

                    @Override
                    public StandardBaseResult<?> onExecuteEvdavanNetworkInterface() {
                        ApiClient client = new ApiClient(context);
                        return client.checkUserName(userName);
                    }
                })
                .setResultCallback(new RequestManager.SimpleResponseCallback<Object>() {

                    @Override
                    public void onSuccess(StandardBaseResult<Object> basicServerResult) {
                        super.onSuccess(basicServerResult);
                        if(null != callback) {
                            callback.onSuccess(basicServerResult.getResult());
                        }
                    }

                    @Override
                    public void onFail(StandardBaseResult<Object> basicServerResult) {
                        super.onFail(basicServerResult);
                        if(null != callback) {
                            callback.onError(basicServerResult.getCode(), basicServerResult.getMessage());
                        }
                    }
                });
        NetworkRequest request = builder.build();
        // The loading flag is inverted before it is passed as the third argument of request, so
        // showLoading true passes false.
        RequestManager.getInstance().request(context, request, !showLoading);
    }

    /**
     * Requests a phone captcha; userId becomes a decimal string (1024 becomes "1024"). The
     * ApiClient call takes countryCode before cellphone, the reverse of this method's parameter
     * order.
     */
    public static void sendPhoneCaptcha(final Context context, final long userId, final String token, final String cellphone,
                                        final String countryCode, final int captchaType, boolean showLoading,
                                        final ResultCallback<Object> callback) {
        if(StringUtils.isEmptyValue(cellphone)) {
            Logger.error(TAG, "sendPhoneCaptcha: cellphone is empty");
            return;
        }

        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setExecuteCallback(new RequestManager.ExecuteCallback() {

                    @Override
                    public StandardBaseResult<?> onExecuteEvdavanNetworkInterface() {
                        ApiClient client = new ApiClient(context);
                        return client.sendPhoneCaptcha(String.valueOf(userId), token, countryCode, cellphone, captchaType);
                    }
                })
                .setResultCallback(new RequestManager.SimpleResponseCallback<Object>() {

                    @Override
                    public void onSuccess(StandardBaseResult<Object> basicServerResult) {
                        super.onSuccess(basicServerResult);
                        if(null != callback) {
                            callback.onSuccess(basicServerResult.getResult());
                        }
                    }

                    @Override
                    public void onFail(StandardBaseResult<Object> basicServerResult) {
                        super.onFail(basicServerResult);
                        if(null != callback) {
                            callback.onError(basicServerResult.getCode(), basicServerResult.getMessage());
                        }
                    }
                });
        NetworkRequest request = builder.build();
        RequestManager.getInstance().request(context, request, !showLoading);
    }

    /**
     * Overload that takes userId and token from account; a null account logs and returns without
     * calling callback, and the empty-phone check is left to sendPhoneCaptcha.
     */
    public static void sendPhoneCaptchaForAccount(Context context, Account account, String cellphone, String countryCode,
                                                  int captchaType, boolean showLoading, ResultCallback<Object> callback) {
        if(null == account) {
            Logger.error(TAG, "sendPhoneCaptcha: account is null");
            return;
        }
        long userId = account.getUserId();
        String token = account.getToken();
        sendPhoneCaptcha(context, userId, token, cellphone, countryCode, captchaType, showLoading, callback);
    }

    /**
     * Binds a phone once the server accepts the captcha; captchaKey is sent to bindPhone together
     * with authCode, and an empty cellphone returns silently.
     */
    public static void checkPhoneCaptchaAndBind(final Context context, final long userId, final String token,
                                                final String cellphone, final String countryCode, final String authCode,
                                                final String captchaKey, boolean showLoading,
                                                final ResultCallback<Object> callback) {
        if(StringUtils.isEmptyValue(cellphone)) {
            Logger.error(TAG, "checkPhoneCaptchaAndBind: cellphone is empty");
            return;
        }

        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setExecuteCallback(new RequestManager.ExecuteCallback() {

                    @Override
                    public StandardBaseResult<?> onExecuteEvdavanNetworkInterface() {
                        ApiClient client = new ApiClient(context);
                        return client.bindPhone(String.valueOf(userId), token, countryCode, cellphone, captchaKey, authCode);
                    }
                })
                .setResultCallback(new RequestManager.SimpleResponseCallback<Object>() {

                    @Override
                    public void onSuccess(StandardBaseResult<Object> basicServerResult) {
                        super.onSuccess(basicServerResult);
                        // Local state is updated before callback.onSuccess, so the caller already
                        // sees the new phone through getCurrentAccount when it is told of success.
                        updatePhoneBinding(context, cellphone);
                        if(null != callback) {
                            callback.onSuccess(basicServerResult.getResult());
                        }
                    }

                    @Override
                    public void onFail(StandardBaseResult<Object> basicServerResult) {
                        super.onFail(basicServerResult);
                        if(null != callback) {
                            callback.onError(basicServerResult.getCode(), basicServerResult.getMessage());
                        }
                    }
                });
        NetworkRequest request = builder.build();
        RequestManager.getInstance().request(context, request, !showLoading);
    }

    /**
     * Shared by the bind and change-bind success paths. It always edits the account from
     * getCurrentAccount, whatever userId and token the request used.
     */
    private static void updatePhoneBinding(Context context, String phone) {
        //本地更新状态
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        // setPhone keeps the number unmasked, while setShowCellphone stores the result of
        // StringUtils.maskPhone.
        account.setPhone(phone);
        account.setShowCellphone(StringUtils.maskPhone(phone));
        AccountDatabase.getInstance(context).updateAccount(account); //Notice: Persist
        CorePlatform.getInstance().setAccount(account);
        // The +20 is applied after updateAccount and setAccount have run: a score of "40" becomes
        // "60" on the object passed to notifyAccountChanged. A null or non-integer score makes
        // parseInt throw NumberFormatException.
        int score = 20 + Integer.parseInt(account.getSecureScore());
        account.setSecureScore(score + "");
        AccountManager.getInstance().notifyAccountChanged(account);

        Intent intent = new Intent();
        intent.setAction("evdavan.intent.action.BIND_OR_VERIFY_PHONE");
        intent.putExtra("bind_or_verify_phone", 1);
        // LocalBroadcastManager delivers only inside this app process; receivers match the action
        // string and read the extra value 1.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Verifies a captcha for account and cellphone without binding anything, so success leaves
     * local state unchanged.
     */
    public static void checkPhoneCaptcha(final Context context, final Account account, final String cellphone,
                                         final String captcha, boolean showLoading, final ResultCallback<Object> callback) {
        if(StringUtils.isEmptyValue(cellphone)) {
            Logger.error(TAG, "checkPhoneCaptcha: cellphone is empty");
            return;
        }

        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setExecuteCallback(new RequestManager.ExecuteCallback() {

                    @Override
                    public StandardBaseResult<?> onExecuteEvdavanNetworkInterface() {
                        ApiClient client = new ApiClient(context);
                        return client.checkPhoneCaptcha(account, cellphone, captcha);
                    }
                })
                .setResultCallback(new RequestManager.SimpleResponseCallback<Object>() {
                    @Override
                    public void onSuccess(StandardBaseResult<Object> basicServerResult) {
                        super.onSuccess(basicServerResult);
                        if(null != callback) {
                            callback.onSuccess(basicServerResult.getResult());
                        }
                    }

                    @Override
                    public void onFail(StandardBaseResult<Object> basicServerResult) {
                        super.onFail(basicServerResult);
                        if(null != callback) {
                            callback.onError(basicServerResult.getCode(), basicServerResult.getMessage());
                        }
                    }
                });
        NetworkRequest request = builder.build();
        RequestManager.getInstance().request(context, request, !showLoading);
    }

    /**
     * 发送联系方式的验证码
     */
    public void sendContactCaptcha(final Account account) {
        // The context is read once and then used for the request, the loading text and the later
        // startActivity.
        final Context context = contextRef.get();
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setExecuteCallback(new RequestManager.ExecuteCallback() {
                    @Override
                    public StandardBaseResult<?> onExecuteEvdavanNetworkInterface()
                    {
                        ApiClient client = new ApiClient(context);
                        return client.sendContactCaptcha(account);
                    }
                })
                .setResultCallback(new RequestManager.SimpleResponseCallback<Void>() {
                    // Only onSuccess is overridden, so a failure opens no screen and reaches no
                    // caller callback beyond what the base class does.
                    @Override
                    public void onSuccess(StandardBaseResult<Void> basicServerResult) {
                        super.onSuccess(basicServerResult);
                        Intent intent = ActivityContainer.getIntent(context, BindPhoneFragment.class);
                        // The screen gets the unmasked phone when the account has one, otherwise
                        // the contact info shown for the account; auth_code_type is passed as 6.
                        intent.putExtra("account", StringUtils.isEmptyValue(account.getPhone()) ? account.getShowContactInfo() : account.getPhone());
                        intent.putExtra("auth_code_type", 6);
                        context.startActivity(intent);
                    }
                })
                .setUrl(ResourceUtil.getString(context, "lib_sending_auth_code"));
        NetworkRequest request = builder.build();
        RequestManager.getInstance().request(context, request);
    }

    /**
     * Change-bind variant: the same flow as checkPhoneCaptchaAndBind, but it calls changePhone and
     * sends no captcha key.
     */
    public static void checkPhoneCaptchaAndChangeBind(final Context context, final long userId, final String token,
                                                      final String cellphone, final String countryCode,
                                                      final String authCode, boolean showLoading,
                                                      final ResultCallback<Object> callback) {
        if(StringUtils.isEmptyValue(cellphone)) {
            Logger.error(TAG, "checkPhoneCaptchaAndChangeBind: cellphone is empty");
            return;
        }

        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setExecuteCallback(new RequestManager.ExecuteCallback() {

                    @Override
                    public StandardBaseResult<?> onExecuteEvdavanNetworkInterface() {
                        ApiClient client = new ApiClient(context);
                        return client.changePhone(String.valueOf(userId), token, countryCode, cellphone, authCode);
                    }
                })
                .setResultCallback(new RequestManager.SimpleResponseCallback<Object>() {

                    @Override
                    public void onSuccess(StandardBaseResult<Object> basicServerResult) {
                        super.onSuccess(basicServerResult);
                        updatePhoneBinding(context, cellphone);
                        if(null != callback) {
                            callback.onSuccess(basicServerResult.getResult());
                        }
                    }

                    @Override
                    public void onFail(StandardBaseResult<Object> basicServerResult) {
                        super.onFail(basicServerResult);
                        if(null != callback) {
                            callback.onError(basicServerResult.getCode(), basicServerResult.getMessage());
                        }
                    }
                });
        NetworkRequest request = builder.build();
        RequestManager.getInstance().request(context, request, !showLoading);
    }

    /**
     * Callback used by bindContactInfo: onComplete carries no result, and onError gets either the
     * server code and message or -1 and a network-error text.
     */
    public interface AuthCallback {
        void onComplete();

        void onError(int code, String message);
    }

    /**
     * 绑定联系方式
     */
    public static void bindContactInfo(final Context context, final String areaCode, final String cellphone,
                                       final String authCode, boolean showLoading, final AuthCallback callback)
    {
        if(StringUtils.isEmptyValue(cellphone))
        {
            Logger.error(TAG, "bindContactInfo: cellphone is empty");
            return;
        }
        // An empty phone and an unavailable network both return silently: no request is made and
        // neither callback method is called.
        if(!NetworkUtil.getInstance(context).isNetworkAvailable())
        {
            return;
        }
        // The current account is read once, when the request is built, and that object is what the
        // execute callback sends.
        final Account account = CorePlatform.getInstance().getCurrentAccount(context);
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setExecuteCallback(new RequestManager.ExecuteCallback() {

                    @Override
                    public StandardBaseResult<?> onExecuteEvdavanNetworkInterface() {
                        ApiClient client = new ApiClient(context);
                        return client.bindContactInfo(account, areaCode, cellphone, authCode);
                    }
                })
                .setResultCallback(new RequestManager.SimpleResponseCallback<Void>() {

                    @Override
                    public void onSuccess(StandardBaseResult<Void> basicServerResult)
                    {
                        super.onSuccess(basicServerResult);
                        if(null != callback)
                        {
                            callback.onComplete();
                        }
                    }

                    @Override
                    public void onFail(StandardBaseResult<Void> basicServerResult)
                    {
                        super.onFail(basicServerResult);
                        if(null != callback)
                        {
                            callback.onError(basicServerResult.getCode(), basicServerResult.getMessage());
                        }
                    }

                    // Network errors map to code -1 with a localized text, so callers get onError
                    // for them as well as for server failures.
                    @Override
                    public void onNetworkError()
                    {
                        super.onNetworkError();
                        if(null != callback)
                        {
                            callback.onError(-1, ResourceUtil.getString(context, "lib_login_network_error"));
                        }
                    }

                }
        );
        if (showLoading)
        {
            builder.setUrl(ResourceUtil.getString(context, "lib_send_auth_code_verifying"));
        }
        NetworkRequest request = builder.build();
        // Uses the two-argument request, unlike the other methods here that take showLoading; the
        // flag only decides whether the verifying text is set via setUrl.
        RequestManager.getInstance().request(context, request);
    }

    /**
     * 更新联系方式信息（本地）
     */
    public static void updateContactInfo(Context context, String contactInfo)
    {
        //本地更新状态
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        // Local-only update with no database write: maskAccount is applied to the contact value,
        // and the score rises by 20 ("20" becomes "40"). The account then goes to CorePlatform and
        // AccountManager before listeners are told; a non-integer score throws
        // NumberFormatException.
        account.setShowContactInfo(StringUtils.maskAccount(contactInfo));
        int score = 20 + Integer.parseInt(account.getSecureScore());
        account.setSecureScore(score + "");
        CorePlatform.getInstance().setAccount(account);
        AccountManager.getInstance().setCurrentAccount(context, account);
        AccountManager.getInstance().notifyAccountChanged(account);
    }


    /**
     * Sends the same local broadcast as updatePhoneBinding, then passes the current account's
     * shown contact info to the bind-phone listener if one is registered; no request is made.
     */
    public static void notifyBindSuccess(Context context)
    {
        Account account = CorePlatform.getInstance().getCurrentAccount(context);

        Intent intent = new Intent();
        intent.setAction("evdavan.intent.action.BIND_OR_VERIFY_PHONE");
        intent.putExtra("bind_or_verify_phone", 1);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        if(null != CorePlatform.getInstance().getBindPhoneListener())
        {
            CorePlatform.getInstance().getBindPhoneListener().onSuccess(account.getShowContactInfo());
        }
    }


    /**
     * The result type is Void, so a success hands callback null, since a Void value can only be
     * null; only the fact of success carries information.
     */
    public static void fetchBindStatus(final Context context, final ResultCallback<Void> callback)
    {
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setExecuteCallback(new RequestManager.ExecuteCallback()
                {
                    @Override
                    public StandardBaseResult<?> onExecuteEvdavanNetworkInterface()
                    {
                        ApiClient client = new ApiClient(context);
                        return client.fetchBindStatus();
                    }
                })
                .setResultCallback(new RequestManager.SimpleResponseCallback<Void>()
                        {

                            @Override
                            public void onSuccess(StandardBaseResult<Void> basicServerResult)
                            {
                                super.onSuccess(basicServerResult);
                                if (null != callback)
                                {
                                    callback.onSuccess(basicServerResult.getResult());
                                }
                            }

                            @Override
                            public void onFail(StandardBaseResult<Void> basicServerResult)
                            {
                                super.onFail(basicServerResult);
                                if (null != callback)
                                {
                                    callback.onError(basicServerResult.getCode(), basicServerResult.getMessage());
                                }
                            }
                        }
                );

        NetworkRequest request = builder.build();
        RequestManager.getInstance().request(context, request);
    }
}
