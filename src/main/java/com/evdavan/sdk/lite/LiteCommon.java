/*
 * Backs the lite login and account API: it checks that the app info is valid, looks up the current
 * account through SdkManager, and then either hands the work to LiteController and the settings
 * controllers or builds an EvdavanHttpTask. Each such task runs a SecurityLockApi or
 * OnlineDeviceApi call through EvdavanTaskExecutor, and its SimpleCallback passes the result or
 * the error code and message on to the caller's optional callback. Several security-lock calls
 * read the game id from SdkConfig when the task runs, so they use whatever queryLocksInfo,
 * validateAuthDevice, queryCodeUnlockRequest or fetchStandardTimestamp stored last. Encrypted
 * codes in responses are decrypted with the SDK secret key before they are returned. The only
 * instance state is a cached TOTP generator that fetchUnlockDynamicCode rebuilds whenever the
 * decrypted OTP key changes.
 */
package com.evdavan.sdk.lite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.cmic.gen.sdk.auth.GenAuthnHelper;
import com.cmic.gen.sdk.auth.GenTokenListener;
import com.evdavan.pay.util.StatisticsReporter;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.SdkConfig;
import com.evdavan.sdk.SdkManager;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.CountryCode;
import com.evdavan.sdk.bean.EvdavanResponse;
import com.evdavan.sdk.bean.OneKeyCodeInfo;
import com.evdavan.sdk.bean.OnlineDevice;
import com.evdavan.sdk.bean.SecurityAuthCodeInfo;
import com.evdavan.sdk.bean.SecurityLockInfo;
import com.evdavan.sdk.bean.StandardTimeInfo;
import com.evdavan.sdk.bean.UnlockInfo;
import com.evdavan.sdk.common.CaptchaType;
import com.evdavan.sdk.common.SdkResources;
import com.evdavan.sdk.common.StatisticsParams;
import com.evdavan.sdk.common.ThirdPlatform;
import com.evdavan.sdk.db.AccountDatabase;
import com.evdavan.sdk.floatwindow.DeviceInfoProvider;
import com.evdavan.sdk.lite.params.AuthCodeLoginParams;
import com.evdavan.sdk.lite.params.CMCCOneFastLoginParams;
import com.evdavan.sdk.lite.params.LoginParams;
import com.evdavan.sdk.lite.params.PasswordLoginParams;
import com.evdavan.sdk.lite.params.ThirdLoginParams;
import com.evdavan.sdk.lite.params.TokenLoginParams;
import com.evdavan.sdk.lite.params.WanmeiLoginParams;
import com.evdavan.sdk.manager.AccountHelper;
import com.evdavan.sdk.manager.CacheManager;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.network.EvdavanHttpTask;
import com.evdavan.sdk.network.EvdavanTaskExecutor;
import com.evdavan.sdk.network.OnlineDeviceApi;
import com.evdavan.sdk.network.RequestCallback;
import com.evdavan.sdk.network.SecurityLockApi;
import com.evdavan.sdk.otp.HmacAlgorithm;
import com.evdavan.sdk.otp.Hotp;
import com.evdavan.sdk.otp.Totp;
import com.evdavan.sdk.ui.login.controller.TokenLoginHelper;
import com.evdavan.sdk.ui.login.controller.UserInfoController;
import com.evdavan.sdk.ui.setting.controller.AccountInfoController;
import com.evdavan.sdk.ui.setting.controller.ConfigController;
import com.evdavan.sdk.ui.setting.controller.PhoneBindController;
import com.evdavan.sdk.util.CryptoUtil;
import com.evdavan.sdk.util.LogUtil;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtil;
import com.evdavan.sdk.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The lite-mode entry point. Each method checks app info, most then require a logged-in current
 * account, and the work is handed to controllers or queued on EvdavanTaskExecutor. Results reach the
 * optional callbacks.
 */
public class LiteCommon implements ILiteCommon {
    private static final String TAG = "LiteCommon";

    /**
     * Cached one-time-password generator, with the decrypted OTP key it was built from as first
     * and the generator as second. It stays null until initTotp first runs and is replaced only
     * when a different key arrives. atTotp dereferences it, so initTotp must run before atTotp.
     */
    private Pair<String, Totp> mTotpPair;

    /**
     * Returns the country codes cached in CacheManager. On a cache miss it starts a load with a
     * null callback and still returns the null list, so the caller gets nothing on this call and
     * has to ask again once the load has filled the cache.
     */
    @Override
    public List<CountryCode> getCountryCodeList(Context context) {
        ArrayList<CountryCode> countryCodeList = CacheManager.getInstance().getCountryCodeList(context);
        if (countryCodeList == null) {
            ConfigController.getInstance().loadCountryCodes(context, null);
        }
        return countryCodeList;
    }

    /**
     * Sends a login or verification captcha for the given country and username through
     * LiteController. If the app info is invalid, the user sees a toast and the listener is never
     * called.
     */
    @Override
    public void sendAuthCode(Context context, String countryId, String username, CaptchaType captchaType, OnSendCaptchaStateListener listener) {
        if (!checkAppInfo(context)) {
            return;
        }
        LiteController.getInstance().sendAuthCode(context, countryId, username, captchaType, listener);
    }

    /**
     * Refreshes the remote configuration. Unlike most entry points, it does not check the app info
     * first.
     */
    @Override
    public void updateConfigs(Context context) {
        ConfigController.getInstance().updateConfigs(context);
    }

    /**
     * Single login entry point. It reads the loading flag and the typed LoginParams from the
     * action and then calls the login method that matches loginParams.loginType. The cast in each
     * case assumes that the params object is the subclass that goes with its loginType; a
     * mismatched pair fails with a ClassCastException.
     */
    @Override
    public void login(Activity activity, EvdavanLoginActionLite evdavanLoginActionLite) {
        boolean isShowLoading = evdavanLoginActionLite.isShowLoading();
        LoginParams loginParams = evdavanLoginActionLite.getLoginParams();
        // Lite mode is switched on before any login path starts, so the controllers and callbacks
        // that run during login already see the SDK in lite mode.
        SdkManager.getInstance().setLiteMode(true);
        // A new listener replaces the registered one only when the action carries one; otherwise
        // the listener set earlier through setOnLoginStateListener stays in effect.
        if (evdavanLoginActionLite.getOnLiteLoginStateListener() != null) {
            setOnLoginStateListener(evdavanLoginActionLite.getOnLiteLoginStateListener());
        }
        switch (loginParams.loginType) {
            case THIRD:
                loginByThirdPlatform(activity, ((ThirdLoginParams)loginParams).thirdPlatform, isShowLoading);
                break;
            case AUTH_CODE:
                AuthCodeLoginParams authCodeLoginParams = (AuthCodeLoginParams)loginParams;
                loginByAuthCode(activity, authCodeLoginParams.countryId, authCodeLoginParams.accountName, authCodeLoginParams.authCode, authCodeLoginParams.captchaType, isShowLoading);
                break;
            case PWD:
                PasswordLoginParams passwordLoginParams = (PasswordLoginParams)loginParams;
                loginByPassword(activity, passwordLoginParams.userName, passwordLoginParams.password, isShowLoading);
                break;
            case CMCC_ONE_FAST:
                loginByCmccOneFast(activity, ((CMCCOneFastLoginParams)loginParams).accessToken, isShowLoading);
                break;
            case TOKEN:
                loginByToken(activity, ((TokenLoginParams)loginParams).account, isShowLoading);
                break;
            case WANMEI:
                WanmeiLoginParams wanmeiLoginParams = (WanmeiLoginParams)loginParams;
                loginByWanmeiPassport(activity, wanmeiLoginParams.userName, wanmeiLoginParams.password, isShowLoading);
                break;
            // Any loginType outside the six handled cases is rejected at once with an exception
            // and never reaches a controller.
            default:
                throw new IllegalArgumentException("invalid login type");
        }
    }

    /**
     * Logs in with a phone or email captcha. After the app-info check, the request goes straight
     * to LiteController, and the result is reported through the lite login-state listener and not
     * through a return value.
     */
    public void loginByAuthCode(Activity activity, String countryId, String username, String authCode, CaptchaType captchaType, boolean isShowLoading) {
        if (!checkAppInfo(activity)) {
            return;
        }
        LiteController.getInstance().loginByAuthCode(activity, countryId, username, authCode, captchaType, true, isShowLoading);
    }

    /**
     * Logs in with a username and password through LiteController, once the app-info check has
     * passed.
     */
    public void loginByPassword(Activity activity, String username, String password, boolean isShowLoading) {
        if (!checkAppInfo(activity)) {
            return;
        }
        LiteController.getInstance().loginByPassword(activity, username, password, true, isShowLoading);
    }

    /**
     * Starts a third-party platform login for the chosen ThirdPlatform.
     * LiteController.onActivityResult, reached through this class's onActivityResult, has to
     * receive the activity results so that the flow can finish.
     */
    public void loginByThirdPlatform(Activity activity, ThirdPlatform thirdPlatform, boolean isShowLoading) {
        if (!checkAppInfo(activity)) {
            return;
        }
        LiteController.getInstance().loginByThirdPlatform(activity, thirdPlatform, true, isShowLoading);
    }

    /**
     * CMCC one-fast login.
     * @param activity Activity
     * @param accessToken access token of the one-fast login
     * @param isShowLoading is show loading dialog
     */
    private void loginByCmccOneFast(final Activity activity, String accessToken, boolean isShowLoading) {
        if (!checkAppInfo(activity)) {
            return;
        }
        LiteController.getInstance().loginByCmccOneFast(activity, accessToken, true, isShowLoading);
    }

    /**
     * Wanmei passport login.
     * @param activity Activity
     * @param passportUsername username
     * @param passportPassword password
     * @param isShowLoading is show loading dialog
     */
    private void loginByWanmeiPassport(Activity activity, String passportUsername, String passportPassword, boolean isShowLoading) {
        if (!checkAppInfo(activity)) {
            return;
        }
        // Unlike the other login paths, this controller call takes no extra boolean before
        // isShowLoading.
        LiteController.getInstance().loginByWanmeiPassport(activity, passportUsername, passportPassword, isShowLoading);
    }

    /**
     * Logs in again with a stored account's token. Failures are handled here and not in
     * LiteController: both failure callbacks report LOGIN_STATE_FAILED to the lite listener, and
     * an invalid token also starts the full login flow.
     */
    public void loginByToken(final Context context, Account account, boolean isShowLoading) {
        if (!checkAppInfo(context)) {
            return;
        }
        LiteController.getInstance().loginByToken(context, account, isShowLoading, true, new TokenLoginHelper.OnTokenLoginListener() {
            @Override
            public void onFail(EvdavanResponse<Object> evdavanResponse) {
                // The server message is shown only when it is not empty, so a blank message never
                // produces an empty toast; the failed state is still reported either way.
                if (!StringUtil.isEmpty(evdavanResponse.getMessage())) {
                    ToastUtil.show(context, evdavanResponse.getMessage());
                }
                CorePlatform.getInstance().notifyLiteLoginStateChanged(SdkResources.LOGIN_STATE_FAILED);
            }

            @Override
            public void onTokenInvalid() {
                // The failure is reported before startLogin opens the login flow, so listeners
                // learn of the failed token login before the login UI appears.
                CorePlatform.getInstance().notifyLiteLoginStateChanged(SdkResources.LOGIN_STATE_FAILED);
                LoginManager.getInstance().startLogin(context);
            }
        });
    }

    /**
     * Stores the listener in the SdkManager singleton and not in this instance, so every
     * LiteCommon instance shares one registered listener.
     */
    @Override
    public void setOnLoginStateListener(OnLiteLoginStateListener listener) {
        SdkManager.getInstance().setOnLiteLoginStateListener(listener);
    }

    /**
     * Reads every stored account from AccountDatabase and returns a new list with each one
     * converted by AccountHelper.toPublicAccount, in the database's order. The stored Account
     * objects are not returned directly.
     */
    @Override
    public List<Account> getAccountHistory(final Context context) {
        List<Account> accountList = AccountDatabase.getInstance(context).getAllAccounts();
        List<Account> resultList = new ArrayList<>();
        for (Account account : accountList) {
            resultList.add(AccountHelper.toPublicAccount(account));
        }
        return resultList;
    }

    /**
     * Deletes the account from AccountDatabase by user id and returns the database's result. If
     * the account being removed is also the current account, the current account is cleared first,
     * so the SDK does not keep the deleted account as logged in.
     */
    @Override
    public boolean removeAccount(Context context, Account account) {
        Account lastAccount = SdkManager.getInstance().getCurrentAccount(context);
        // Accounts are matched by user id alone. Any other fields of the passed-in account are
        // ignored, so a public copy returned by getAccountHistory is enough to identify the stored
        // entry.
        if (lastAccount != null && lastAccount.getUserId() == account.getUserId()) {
            SdkManager.getInstance().clearCurrentAccount(context);
        }
        return AccountDatabase.getInstance(context).deleteAccount(account.getUserId());
    }

    /**
     * Uses SdkManager's last account, which can differ from the current account, and converts it
     * to the public form like the history entries.
     */
    @Override
    public Account getLastLoginAccount(Context context) {
        return AccountHelper.toPublicAccount(SdkManager.getInstance().getLastAccount(context));
    }

    /**
     * Changes the current account's nickname through a new AccountInfoController. There is no
     * app-info check here; with no logged-in account or no network, it returns before the
     * controller is created, and the listener is not called.
     */
    @Override
    public void updateNickName(Context context, String nickname, boolean showLoading, EvdavanPlatform.OnAccountInfoUpdateListener listener) {
        Account account = SdkManager.getInstance().getCurrentAccount(context);
        if (account == null || !NetworkUtil.getInstance(context).isNetworkAvailable()) {
            return;
        }
        AccountInfoController controller = new AccountInfoController(context);
        controller.updateNickName(account, nickname, showLoading, listener);
    }

    /**
     * Updates the avatar URL in the same way as updateNickName. A null url is also a silent early
     * return, so the listener is called only once a request has actually been handed to
     * AccountInfoController.
     */
    @Override
    public void updateAvatarImg(Context context, String url, boolean showLoading, EvdavanPlatform.OnAccountInfoUpdateListener listener) {
        Account account = SdkManager.getInstance().getCurrentAccount(context);
        if (account == null || url == null || !NetworkUtil.getInstance(context).isNetworkAvailable()) {
            return;
        }
        AccountInfoController controller = new AccountInfoController(context);
        controller.updateAvatar(account, url, showLoading, listener);
    }

    /**
     * Asks PhoneBindController to check a username and turns its RequestCallback into the caller's
     * EvdavanResponseCallback. Both results are dropped when the caller passes no callback.
     */
    @Override
    public void checkUsername(Context context, String username, final EvdavanResponseCallback<Object> callback) {
        if (!checkAppInfo(context)) {
            return;
        }
        PhoneBindController.checkUsername(context, username, true, new RequestCallback<Object>() {
            @Override
            public void onSuccess(Object o) {
                if (callback != null) {
                    callback.onSuccess(o);
                }
            }

            @Override
            public void onFail(int code, String message) {
                if (callback != null) {
                    callback.onFail(code, message);
                }
            }
        });
    }

    /**
     * Convenience overload that sends the captcha for the logged-in account's own phone by passing
     * null for both the country id and the phone number.
     */
    @Override
    public void sendPhoneCaptcha(Context context, int sendType, EvdavanResponseCallback<Object> callback) {
        sendPhoneCaptcha(context, null, null, sendType, callback);
    }

    /**
     * Sends a phone captcha for the logged-in account. Unlike the security-lock methods below, a
     * missing account is reported to the callback as code -1 with the message "not logged in"
     * instead of only being logged.
     */
    @Override
    public void sendPhoneCaptcha(Context context, String countryId, String phoneNumber, int sendType, final EvdavanResponseCallback<Object> callback) {
        if (!checkAppInfo(context)) {
            return;
        }
        Account account = SdkManager.getInstance().getCurrentAccount(context);
        if (account == null) {
            LogUtil.e(TAG, "sendPhoneCaptcha: " + "not logged in");
            if (callback != null) {
                callback.onFail(-1, "not logged in");
            }
            return;
        }
        // When countryId is null, as in the short overload, the account's phone value goes into
        // the controller argument where the country id would otherwise be.
        String phone = countryId == null ? account.getPhone() : countryId;
        // The controller's result is forwarded unchanged. Null checks inside the anonymous
        // callback make the callback parameter optional.
        PhoneBindController.sendPhoneCaptcha(context, account, phone, phoneNumber, sendType, true, new RequestCallback<Object>() {
            @Override
            public void onSuccess(Object o) {
                if (callback != null) {
                    callback.onSuccess(o);
                }
            }

            @Override
            public void onFail(int code, String message) {
                if (callback != null) {
                    callback.onFail(code, message);
                }
            }
        });
    }

    /**
     * Checks a captcha and moves the account's binding to a new phone number. The current account
     * supplies the user id and token, so only the password, the captcha and the new number come
     * from the caller.
     */
    @Override
    public void checkPhoneCaptchaAndChangeBind(Context context, String password, String code, String phoneNumber, final EvdavanResponseCallback<Object> callback) {
        if (!checkAppInfo(context)) {
            return;
        }
        Account account = SdkManager.getInstance().getCurrentAccount(context);
        if (account == null) {
            LogUtil.e(TAG, "checkPhoneCaptchaAndChangeBind: " + "not logged in");
            if (callback != null) {
                callback.onFail(-1, "not logged in");
            }
            return;
        }
        // An empty phone on the account turns into null instead of an empty string, so the
        // controller receives either a real number or null as the current phone.
        String cellphoneId = null;
        if (!TextUtils.isEmpty(account.getPhone())) {
            cellphoneId = account.getPhone();
        }
        PhoneBindController.checkCaptchaAndChangeBind(context, account.getUserId(), account.getToken(), password, code, cellphoneId, phoneNumber, true, new RequestCallback<Object>() {
            @Override
            public void onSuccess(Object o) {
                if (callback != null) {
                    callback.onSuccess(o);
                }
            }

            @Override
            public void onFail(int code, String message) {
                if (callback != null) {
                    callback.onFail(code, message);
                }
            }
        });
    }

    /**
     * Checks a captcha and binds a first phone number to the current account. It uses the same
     * user id and token lookup as the change-bind variant, but it does not send an existing phone.
     */
    @Override
    public void checkPhoneCaptchaAndBind(Context context, String password, String code, String phoneNumber, final EvdavanResponseCallback<Object> callback) {
        if (!checkAppInfo(context)) {
            return;
        }
        Account account = SdkManager.getInstance().getCurrentAccount(context);
        if (account == null) {
            LogUtil.e(TAG, "checkPhoneCaptchaAndChangeBind: " + "not logged in");
            if (callback != null) {
                callback.onFail(-1, "not logged in");
            }
            return;
        }
        PhoneBindController.checkCaptchaAndBind(context, account.getUserId(), account.getToken(), password, code, phoneNumber, true, new RequestCallback<Object>() {
            @Override
            public void onSuccess(Object o) {
                if (callback != null) {
                    callback.onSuccess(o);
                }
            }

            @Override
            public void onFail(int code, String message) {
                if (callback != null) {
                    callback.onFail(code, message);
                }
            }
        });
    }

    /**
     * Checks a captcha that was sent to the current account's own phone. A missing account fails
     * the callback with code -1, like the other phone-binding methods.
     */
    @Override
    public void checkPhoneCaptcha(Context context, String captcha, final EvdavanResponseCallback<Object> callback) {
        if (!checkAppInfo(context)) {
            return;
        }
        Account account = SdkManager.getInstance().getCurrentAccount(context);
        if (account == null) {
            LogUtil.e(TAG, "checkPhoneCaptcha: " + "not logged in");
            if (callback != null) {
                callback.onFail(-1, "not logged in");
            }
            return;
        }
        PhoneBindController.checkPhoneCaptcha(context, account, account.getPhone(), captcha, true, new RequestCallback<Object>() {
            @Override
            public void onSuccess(Object o) {
                if (callback != null) {
                    callback.onSuccess(o);
                }
            }

            @Override
            public void onFail(int code, String message) {
                if (callback != null) {
                    callback.onFail(code, message);
                }
            }
        });
    }

    /**
     * True when the account has a non-empty display cellphone or a non-empty display contact info.
     * For example, an empty cellphone with a filled contact info still gives true.
     */
    private boolean isHasBindCellphone(Account account) {
        return !StringUtil.isEmpty(account.getShowCellphone())
                || !StringUtil.isEmpty(account.getShowContactInfo());
    }

    /**
     * Adds a phone number or email as contact info. The current account is looked up only for the
     * login check; PhoneBindController.addContactInfo receives only the number, code and email.
     */
    @Override
    public void addContactInfo(Context context, String code, String phoneNumber, String email, final EvdavanResponseCallback<Object> callback) {
        if (!checkAppInfo(context)) {
            return;
        }
        Account account = SdkManager.getInstance().getCurrentAccount(context);
        if (account == null) {
            LogUtil.e(TAG, "checkPhoneCaptcha: " + "not logged in");
            if (callback != null) {
                callback.onFail(-1, "not logged in");
            }
            return;
        }
        PhoneBindController.addContactInfo(context,
                phoneNumber,
                code,
                email,
                false,
                new PhoneBindController.OnContactInfoListener() {
                    // OnContactInfoListener's success has no payload, so the caller's callback
                    // receives null as its result.
                    @Override
                    public void onSuccess() {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onFail(int code, String message) {
                        if (callback != null) {
                            callback.onFail(code, message);
                        }
                    }
                });
    }

    /**
     * Passes activity results to LiteController. The host activity must call this so that the
     * result-based login flows, such as third-party login, can complete.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LiteController.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the GenAuthn one-key-login SDK for the device's phone info, using the app id and key
     * from SdkConfig. The timeout is passed on unchanged.
     */
    @Override
    public void getAuthPhoneInfo(Context context, GenTokenListener listener, int timeout) {
        String prodno = SdkConfig.getInstance().getOneKeyLoginAppId(context);
        String secret = SdkConfig.getInstance().getOneKeyLoginAppKey(context);
        // When either credential is missing, it only writes a debug log and returns, so the
        // GenTokenListener is never called in that case.
        if (TextUtils.isEmpty(prodno) || TextUtils.isEmpty(secret)) {
            LogUtil.d(TAG, "getAuthPhoneInfo: OneKeyLogin info is empty");
            return;
        }
        GenAuthnHelper.getInstance(context).getPhoneInfo(prodno, secret, listener, timeout);
    }

    /**
     * Starts the GenAuthn one-key login authorization with the same configured app id and key as
     * getAuthPhoneInfo. Its empty-credential path is the same: a debug log and no listener call.
     */
    @Override
    public void startLoginAuth(Context context, GenTokenListener listener, int timeout) {
        String prodno = SdkConfig.getInstance().getOneKeyLoginAppId(context);
        String secret = SdkConfig.getInstance().getOneKeyLoginAppKey(context);
        if (TextUtils.isEmpty(prodno) || TextUtils.isEmpty(secret)) {
            LogUtil.d(TAG, "getAuthPhoneInfo: OneKeyLogin info is empty");
            return;
        }
        GenAuthnHelper.getInstance(context).loginAuth(prodno, secret, listener, timeout);
    }

    /**
     * Fetches fresh user info from the server with the current account's user id and token. The
     * Account received is first copied with Account.newAccount and then converted to its public
     * form, so the caller never holds the object that UserInfoController produced.
     */
    @Override
    public void getUserInfo(Context context, final EvdavanResponseCallback<Account> callback) {
        if (!checkAppInfo(context)) {
            return;
        }
        Account account = SdkManager.getInstance().getCurrentAccount(context);
        // With no logged-in account, only an error log is written and the callback is not called,
        // unlike the phone-binding methods, which report -1.
        if (account == null) {
            LogUtil.e(TAG, "getUserInfo: not logged in");
            return;
        }
        UserInfoController.fetchUserInfo(context, account.getUserId(), account.getToken(), new RequestCallback<Account>() {
            @Override
            public void onSuccess(Account account) {
                if (callback != null) {
                    callback.onSuccess(AccountHelper.toPublicAccount(Account.newAccount(account)));
                }
                LogUtil.info(TAG, "getUserInfo: " + account);
            }

            @Override
            public void onFail(int code, String message) {
                if (callback != null) {
                    callback.onFail(code, message);
                }
                LogUtil.e(TAG, "getUserInfo: " + message);
            }
        });
    }

    /**
     * Checks whether the current account can freeze itself. The SecurityLockApi call runs inside
     * an EvdavanHttpTask that EvdavanTaskExecutor executes. Success is sent to the callback with
     * no payload, and a failure carries the response's code and message.
     */
    @Override
    public void selfFreezeCheck(final Context context, final EvdavanResponseCallback<Void> r) {
        if (!checkAppInfo(context)) {
            return;
        }
        final Account account = SdkManager.getInstance().getCurrentAccount(context);
        if (account == null) {
            LogUtil.e(TAG, "selfFreezeCheck: " + "not logged in");
            return;
        }
        // The network interface only wraps the blocking API call. EvdavanTaskExecutor decides
        // where it runs and then sends the EvdavanResponse to the SimpleCallback below.
        EvdavanHttpTask anHttpTask = new EvdavanHttpTask.Builder()
                .setNetworkInterface(new EvdavanTaskExecutor.EvdavanNetworkInterface() {
                    @Override
                    public EvdavanResponse<Void> onExecuteEvdavanNetworkInterface() {
                        return new SecurityLockApi(context).checkSelfFreeze(account);
                    }
                })
                .setCallback(new EvdavanTaskExecutor.SimpleCallback<Void>() {
                    @Override
                    public void onSuccess(EvdavanResponse<Void> evdavanResponse) {
                        // The base SimpleCallback handling runs first, and only then is the
                        // caller's callback told of the result.
                        super.onSuccess(evdavanResponse);
                        if (r != null) {
                            r.onSuccess(null);
                        }
                    }

                    @Override
                    public void onFail(EvdavanResponse<Void> evdavanResponse) {
                        super.onFail(evdavanResponse);
                        if (r != null) {
                            r.onFail(evdavanResponse.getCode(), evdavanResponse.getMessage());
                        }
                    }
                })
                .build();
        EvdavanTaskExecutor.getInstance().execute(context, anHttpTask);
    }

    /**
     * Convenience overload that passes a null login account, so selfFreezeDo falls back to the
     * current account's phone.
     */
    @Override
    public void selfFreezeDo(Context context, String reason, int day, EvdavanResponseCallback<String> r) {
        selfFreezeDo(context, null, reason, day, r);
    }

    /**
     * Freezes the current account for the given number of days and reason. On success the account
     * is logged out and the callback receives the server's message string.
     */
    @Override
    public void selfFreezeDo(final Context context, String loginAc, final String reason, final int day, final EvdavanResponseCallback<String> r) {
        if (!checkAppInfo(context)) {
            return;
        }
        final Account account = SdkManager.getInstance().getCurrentAccount(context);
        if (account == null) {
            LogUtil.e(TAG, "selfFreezeDo: " + "not logged in");
            return;
        }
        // When no login account is given, the current account's phone is sent as the login
        // account.
        if (loginAc == null) {
            loginAc = account.getPhone();
        }
        // A final copy is needed because the anonymous network interface captures the value, and
        // loginAc itself was reassigned above.
        final String finalLoginAc = loginAc;
        EvdavanHttpTask anHttpTask = new EvdavanHttpTask.Builder()
                .setNetworkInterface(new EvdavanTaskExecutor.EvdavanNetworkInterface() {
                    @Override
                    public EvdavanResponse<Void> onExecuteEvdavanNetworkInterface() {
                        return new SecurityLockApi(context).selfFreeze(account, finalLoginAc, reason, day);
                    }
                })
                .setCallback(new EvdavanTaskExecutor.SimpleCallback<Void>() {
                    @Override
                    public void onSuccess(EvdavanResponse<Void> evdavanResponse) {
                        super.onSuccess(evdavanResponse);
                        // Logout happens before the callback, so code inside the callback already
                        // sees the frozen account logged out.
                        SdkManager.getInstance().logout(context);
                        if (r != null) {
                            r.onSuccess(evdavanResponse.getMessage());
                        }
                    }

                    @Override
                    public void onFail(EvdavanResponse<Void> evdavanResponse) {
                        super.onFail(evdavanResponse);
                        if (r != null) {
                            r.onFail(evdavanResponse.getCode(), evdavanResponse.getMessage());
                        }
                    }
                })
                .build();
        EvdavanTaskExecutor.getInstance().execute(context, anHttpTask);
    }

    /**
     * Loads the devices that the current account is logged in on. The index argument is passed to
     * OnlineDeviceApi unchanged, and on success the callback receives the response data list.
     */
    @Override
    public void getOnlineDevices(final Context context, final String index, final EvdavanResponseCallback<List<OnlineDevice>> callback) {
        if (!checkAppInfo(context)) {
            return;
        }
        final Account account = SdkManager.getInstance().getCurrentAccount(context);
        if (account == null) {
            LogUtil.e(TAG, "getOnlineDevices: " + "not logged in");
            return;
        }
        EvdavanHttpTask anHttpTask = new EvdavanHttpTask.Builder()
                .setNetworkInterface(new EvdavanTaskExecutor.EvdavanNetworkInterface() {
                    @Override
                    public EvdavanResponse<List<OnlineDevice>> onExecuteEvdavanNetworkInterface() {
                        OnlineDeviceApi util = new OnlineDeviceApi(context);
                        return util.getOnlineDevices(account, index);
                    }
                })
                .setCallback(new EvdavanTaskExecutor.SimpleCallback<List<OnlineDevice>>() {
                    @Override
                    public void onSuccess(EvdavanResponse<List<OnlineDevice>> evdavanResponse) {
                        super.onSuccess(evdavanResponse);
                        if (callback != null) {
                            callback.onSuccess(evdavanResponse.getData());
                        }
                    }

                    @Override
                    public void onFail(EvdavanResponse<List<OnlineDevice>> evdavanResponse) {
                        super.onFail(evdavanResponse);
                        if (callback != null) {
                            callback.onFail(evdavanResponse.getCode(), evdavanResponse.getMessage());
                        }
                    }
                })
                .build();
        EvdavanTaskExecutor.getInstance().execute(context, anHttpTask);
    }

    /**
     * Logs one device out of the current account. Note that OnlineDeviceApi.offlineDevice takes
     * the session id before the device id, the reverse of this method's parameters.
     */
    @Override
    public void offLineOneDevice(final Context context, final String devicesId, final String sessionId, final EvdavanResponseCallback<Void> callback) {
        if (!checkAppInfo(context)) {
            return;
        }
        final Account account = SdkManager.getInstance().getCurrentAccount(context);
        if (account == null) {
            LogUtil.e(TAG, "offLineOneDevice: " + "not logged in");
            return;
        }
        EvdavanHttpTask anHttpTask = new EvdavanHttpTask.Builder()
                .setNetworkInterface(new EvdavanTaskExecutor.EvdavanNetworkInterface() {
                    @Override
                    public EvdavanResponse<Void> onExecuteEvdavanNetworkInterface() {
                        OnlineDeviceApi util = new OnlineDeviceApi(context);
                        return util.offlineDevice(account, sessionId, devicesId);
                    }
                })
                .setCallback(new EvdavanTaskExecutor.SimpleCallback<Void>() {
                    @Override
                    public void onSuccess(EvdavanResponse<Void> evdavanResponse) {
                        super.onSuccess(evdavanResponse);
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onFail(EvdavanResponse<Void> evdavanResponse) {
                        super.onFail(evdavanResponse);
                        if (callback != null) {
                            callback.onFail(evdavanResponse.getCode(), evdavanResponse.getMessage());
                        }
                    }
                })
                .build();
        EvdavanTaskExecutor.getInstance().execute(context, anHttpTask);
    }

    /**
     * Queries the security-lock state for a game. The game id is stored in SdkConfig here, and
     * later lock operations read it from there. Any authorization code in the result is decrypted
     * before the callback receives it.
     */
    @Override
    public void queryLocksInfo(final Context context, final long gameId, final EvdavanResponseCallback<SecurityLockInfo> r) {
        if (!checkAppInfo(context)) {
            return;
        }
        // The game id is stored before the login check, so even a call made while logged out
        // changes the game id that later security-lock tasks use.
        SdkConfig.getInstance().setGameId(gameId);
        final Account account = SdkManager.getInstance().getCurrentAccount(context);
        if (account == null) {
            LogUtil.e(TAG, "querySecurityLockInfo: " + "not logged in");
            return;
        }
        EvdavanHttpTask anHttpTask = new EvdavanHttpTask.Builder()
                .setNetworkInterface(new EvdavanTaskExecutor.EvdavanNetworkInterface() {
                    @Override
                    public EvdavanResponse<SecurityLockInfo> onExecuteEvdavanNetworkInterface() {
                        return new SecurityLockApi(context).queryLockInfo(account, gameId);
                    }
                })
                .setCallback(new EvdavanTaskExecutor.SimpleCallback<SecurityLockInfo>() {
                    // Returns false from isShowError, unlike selfFreezeCheck and
                    // fetchStandardTimestamp, which keep the base SimpleCallback behaviour; either
                    // way, failures still reach r.
                    @Override
                    public boolean isShowError(EvdavanResponse<SecurityLockInfo> evdavanResponse) {
                        return false;
                    }

                    @Override
                    public void onFail(EvdavanResponse<SecurityLockInfo> evdavanResponse) {
                        super.onFail(evdavanResponse);
                        if (r != null) {
                            r.onFail(evdavanResponse.getCode(), evdavanResponse.getMessage());
                        }
                    }

                    @Override
                    public void onSuccess(EvdavanResponse<SecurityLockInfo> evdavanResponse) {
                        super.onSuccess(evdavanResponse);

                        // A checkSafeLockState statistic is reported on each success. The
                        // lockState parameter is added only when the data and its authorization
                        // code are both present, so a response without a code is reported without
                        // it.
                        HashMap<String, String> params = StatisticsParams.create(context);
                        SecurityLockInfo securityLockInfo = evdavanResponse.getData();
                        if (securityLockInfo != null && securityLockInfo.getAuthorizationCode() != null) {
                            String authCode = securityLockInfo.getAuthorizationCode();
                            // The authorization code arrives encrypted and is replaced in place
                            // with its plaintext, decrypted with SdkManager's secret key, so the
                            // callback receives a decrypted SecurityLockInfo.
                            securityLockInfo.setAuthorizationCode(
                                    CryptoUtil.decrypt(authCode, SdkManager.getInstance().getSecretKey(context)));
                            params.put("lockState", String.valueOf(securityLockInfo.getLockSwitch()));
                        }
                        StatisticsReporter.getInstance().report(context, "checkSafeLockState", params);
                        if (r != null) {
                            r.onSuccess(securityLockInfo);
                        }
                    }
                })
                .build();
        EvdavanTaskExecutor.getInstance().execute(context, anHttpTask);
    }

    /**
     * Registers the current device as trusted with the captcha code. On success, the returned OTP
     * key is saved for the account before the StandardTimeInfo reaches the callback.
     */
    @Override
    public void addAuthDeviceWithCaptcha(final Context context, final String code, final EvdavanResponseCallback<StandardTimeInfo> r) {
        if (!checkAppInfo(context)) {
            return;
        }
        // The statistic is reported before the login check, so it is counted even when the method
        // then returns because no account is logged in.
        HashMap<String, String> params = StatisticsParams.create(context);
        StatisticsReporter.getInstance().report(context, "setSafeLockTrustedDevices", params);
        final Account account = SdkManager.getInstance().getCurrentAccount(context);
        if (account == null) {
            LogUtil.e(TAG, "addSecurityLockAuthDevice: " + "not logged in");
            return;
        }
        EvdavanHttpTask anHttpTask = new EvdavanHttpTask.Builder()
                .setNetworkInterface(new EvdavanTaskExecutor.EvdavanNetworkInterface() {
                    @Override
                    public EvdavanResponse<StandardTimeInfo> onExecuteEvdavanNetworkInterface() {
                        // The game id is read when the task runs and not when the method is
                        // called, so it is whatever queryLocksInfo, validateAuthDevice,
                        // queryCodeUnlockRequest or fetchStandardTimestamp stored last.
                        long gameId = SdkConfig.getInstance().getGameId();
                        return new SecurityLockApi(context).addAuthDevice(account, gameId, code);
                    }
                })
                .setCallback(new EvdavanTaskExecutor.SimpleCallback<StandardTimeInfo>() {
                    @Override
                    public boolean isShowError(EvdavanResponse<StandardTimeInfo> evdavanResponse) {
                        return false;
                    }

                    @Override
                    public void onFail(EvdavanResponse<StandardTimeInfo> evdavanResponse) {
                        super.onFail(evdavanResponse);
                        if (r != null) {
                            r.onFail(evdavanResponse.getCode(), evdavanResponse.getMessage());
                        }
                    }

                    @Override
                    public void onSuccess(EvdavanResponse<StandardTimeInfo> evdavanResponse) {
                        super.onSuccess(evdavanResponse);
                        // The OTP key from the response is cached per user id through
                        // CacheManager. This lets fetchUnlockDynamicCode use a stored key later
                        // instead of requesting the standard time again.
                        CacheManager.getInstance().saveOtpKey(context, account.getUserId(), evdavanResponse.getData().getOtpKey());
                        if (r != null) {
                            r.onSuccess(evdavanResponse.getData());
                        }
                    }
                })
                .build();
        EvdavanTaskExecutor.getInstance().execute(context, anHttpTask);
    }

    /**
     * Turns the current account's security lock on or off for the stored game id. The switch value
     * is sent unchanged, and after a success it is reported in the setSafeLockState statistic.
     */
    @Override
    public void updateUserLockSwitch(final Context context, final int switchStatus, final EvdavanResponseCallback<Void> r) {
        if (!checkAppInfo(context)) {
            return;
        }
        final Account account = SdkManager.getInstance().getCurrentAccount(context);
        if (account == null) {
            LogUtil.e(TAG, "operateSecurityLockUserLock: " + "not logged in");
            return;
        }
        EvdavanHttpTask anHttpTask = new EvdavanHttpTask.Builder()
                .setNetworkInterface(new EvdavanTaskExecutor.EvdavanNetworkInterface() {
                    @Override
                    public EvdavanResponse<Void> onExecuteEvdavanNetworkInterface() {
                        long gameId = SdkConfig.getInstance().getGameId();
                        return new SecurityLockApi(context).updateLockSwitch(account, gameId, switchStatus);
                    }
                })
                .setCallback(new EvdavanTaskExecutor.SimpleCallback<Void>() {
                    @Override
                    public boolean isShowError(EvdavanResponse<Void> evdavanResponse) {
                        return false;
                    }

                    @Override
                    public void onFail(EvdavanResponse<Void> evdavanResponse) {
                        super.onFail(evdavanResponse);
                        if (r != null) {
                            r.onFail(evdavanResponse.getCode(), evdavanResponse.getMessage());
                        }
                    }

                    @Override
                    public void onSuccess(EvdavanResponse<Void> evdavanResponse) {
                        super.onSuccess(evdavanResponse);
                        HashMap<String, String> params = StatisticsParams.create(context);
                        // The reported lockState is the requested switchStatus and not a value
                        // read back from the server.
                        params.put("lockState", String.valueOf(switchStatus));
                        StatisticsReporter.getInstance().report(context, "setSafeLockState", params);

                        if (r != null) {
                            r.onSuccess(evdavanResponse.getData());
                        }
                    }
                })
                .build();
        EvdavanTaskExecutor.getInstance().execute(context, anHttpTask);
    }

    /**
     * Updates one sub-lock's state and type for the stored game id. It behaves like
     * updateUserLockSwitch except that no statistic is reported.
     */
    @Override
    public void updateUserSubLockType(final Context context, final int state, final int type, final EvdavanResponseCallback<Void> r) {
        if (!checkAppInfo(context)) {
            return;
        }
        final Account account = SdkManager.getInstance().getCurrentAccount(context);
        if (account == null) {
            LogUtil.e(TAG, "operateSecurityLockSubLock: " + "not logged in");
            return;
        }
        EvdavanHttpTask anHttpTask = new EvdavanHttpTask.Builder()
                .setNetworkInterface(new EvdavanTaskExecutor.EvdavanNetworkInterface() {
                    @Override
                    public EvdavanResponse<Void> onExecuteEvdavanNetworkInterface() {
                        long gameId = SdkConfig.getInstance().getGameId();
                        return new SecurityLockApi(context).updateSubLockType(account, gameId, state, type);
                    }
                })
                .setCallback(new EvdavanTaskExecutor.SimpleCallback<Void>() {
                    @Override
                    public boolean isShowError(EvdavanResponse<Void> evdavanResponse) {
                        return false;
                    }

                    @Override
                    public void onFail(EvdavanResponse<Void> evdavanResponse) {
                        super.onFail(evdavanResponse);
                        if (r != null) {
                            r.onFail(evdavanResponse.getCode(), evdavanResponse.getMessage());
                        }
                    }

                    @Override
                    public void onSuccess(EvdavanResponse<Void> evdavanResponse) {
                        super.onSuccess(evdavanResponse);
                        if (r != null) {
                            r.onSuccess(evdavanResponse.getData());
                        }
                    }
                })
                .build();
        EvdavanTaskExecutor.getInstance().execute(context, anHttpTask);
    }

    /**
     * Checks whether the current device is trusted for the game, after storing that game id for
     * later lock calls. Success and failure each report a checkSafeLockTrustedDevices statistic
     * before the callback is called.
     */
    @Override
    public void validateAuthDevice(final Context context, final long gameId, final EvdavanResponseCallback<Void> r) {
        if (!checkAppInfo(context)) {
            return;
        }
        SdkConfig.getInstance().setGameId(gameId);
        final Account account = SdkManager.getInstance().getCurrentAccount(context);
        if (account == null) {
            LogUtil.e(TAG, "validateSecurityLockAuthDevice: " + "not logged in");
            return;
        }
        EvdavanHttpTask anHttpTask = new EvdavanHttpTask.Builder()
                .setNetworkInterface(new EvdavanTaskExecutor.EvdavanNetworkInterface() {
                    @Override
                    public EvdavanResponse<Void> onExecuteEvdavanNetworkInterface() {
                        return new SecurityLockApi(context).validateAuthDevice(account, gameId);
                    }
                })
                .setCallback(new EvdavanTaskExecutor.SimpleCallback<Void>() {
                    @Override
                    public boolean isShowError(EvdavanResponse<Void> evdavanResponse) {
                        return false;
                    }

                    @Override
                    public void onFail(EvdavanResponse<Void> evdavanResponse) {
                        super.onFail(evdavanResponse);
                        HashMap<String, String> params = StatisticsParams.create(context);
                        // A failed validation is counted with authDevice set to "0"; the success
                        // path below reports "1" for the same event, so the statistic records the
                        // outcome of each validation.
                        params.put("authDevice", "0");
                        StatisticsReporter.getInstance().report(context, "checkSafeLockTrustedDevices", params);

                        if (r != null) {
                            r.onFail(evdavanResponse.getCode(), evdavanResponse.getMessage());
                        }
                    }

                    @Override
                    public void onSuccess(EvdavanResponse<Void> evdavanResponse) {
                        super.onSuccess(evdavanResponse);
                        HashMap<String, String> params = StatisticsParams.create(context);
                        params.put("authDevice", "1");
                        StatisticsReporter.getInstance().report(context, "checkSafeLockTrustedDevices", params);

                        if (r != null) {
                            r.onSuccess(evdavanResponse.getData());
                        }
                    }
                })
                .build();
        EvdavanTaskExecutor.getInstance().execute(context, anHttpTask);
    }

    /**
     * Asks the server to reset the long-term authorization code for the stored game id. It reports
     * refreshLongTermCode with operateType "reset", and the new code is decrypted before the
     * callback receives it.
     */
    @Override
    public void resetAuthorizationCode(final Context context, final EvdavanResponseCallback<SecurityAuthCodeInfo> r) {
        if (!checkAppInfo(context)) {
            return;
        }
        // This statistic is also reported before the login check, so calls that end with no
        // logged-in account are still counted.
        HashMap<String, String> params = StatisticsParams.create(context);
        params.put("operateType", "reset");
        StatisticsReporter.getInstance().report(context, "refreshLongTermCode", params);

        final Account account = SdkManager.getInstance().getCurrentAccount(context);
        if (account == null) {
            LogUtil.e(TAG, "operateSecurityLockAuthCode: " + "not logged in");
            return;
        }

        EvdavanHttpTask anHttpTask = new EvdavanHttpTask.Builder()
                .setNetworkInterface(new EvdavanTaskExecutor.EvdavanNetworkInterface() {
                    @Override
                    public EvdavanResponse<SecurityAuthCodeInfo> onExecuteEvdavanNetworkInterface() {
                        final String operateType = "reset";
                        long gameId = SdkConfig.getInstance().getGameId();
                        // For reset and close, the last two arguments of operateAuthorizationCode
                        // are null; only the modify operation sends a state and a type.
                        return new SecurityLockApi(context).operateAuthorizationCode(account, gameId, operateType, null, null);
                    }
                })
                .setCallback(new EvdavanTaskExecutor.SimpleCallback<SecurityAuthCodeInfo>() {
                    @Override
                    public boolean isShowError(EvdavanResponse<SecurityAuthCodeInfo> evdavanResponse) {
                        return false;
                    }

                    @Override
                    public void onFail(EvdavanResponse<SecurityAuthCodeInfo> evdavanResponse) {
                        super.onFail(evdavanResponse);
                        if (r != null) {
                            r.onFail(evdavanResponse.getCode(), evdavanResponse.getMessage());
                        }
                    }

                    @Override
                    public void onSuccess(EvdavanResponse<SecurityAuthCodeInfo> evdavanResponse) {
                        super.onSuccess(evdavanResponse);
                        if (r != null) {
                            // The decryption sits inside the r null check, so without a callback
                            // the response is not processed at all.
                            SecurityAuthCodeInfo securityAuthCodeInfo = evdavanResponse.getData();
                            if (securityAuthCodeInfo != null && securityAuthCodeInfo.getAuthorizationCode() != null) {
                                String authCode = securityAuthCodeInfo.getAuthorizationCode();
                                securityAuthCodeInfo.setAuthorizationCode(
                                        CryptoUtil.decrypt(authCode, SdkManager.getInstance().getSecretKey(context)));
                            }
                            r.onSuccess(securityAuthCodeInfo);
                        }
                    }
                })
                .build();
        EvdavanTaskExecutor.getInstance().execute(context, anHttpTask);
    }

    /**
     * Closes the long-term authorization code for the stored game id. The flow matches
     * resetAuthorizationCode except that the operation and the reported operateType are "close".
     */
    @Override
    public void closeAuthorizationCode(final Context context, final EvdavanResponseCallback<SecurityAuthCodeInfo> r) {
        if (!checkAppInfo(context)) {
            return;
        }
        HashMap<String, String> params = StatisticsParams.create(context);
        params.put("operateType", "close");
        StatisticsReporter.getInstance().report(context, "refreshLongTermCode", params);

        final Account account = SdkManager.getInstance().getCurrentAccount(context);
        if (account == null) {
            LogUtil.e(TAG, "operateSecurityLockAuthCode: " + "not logged in");
            return;
        }

        EvdavanHttpTask anHttpTask = new EvdavanHttpTask.Builder()
                .setNetworkInterface(new EvdavanTaskExecutor.EvdavanNetworkInterface() {
                    @Override
                    public EvdavanResponse<SecurityAuthCodeInfo> onExecuteEvdavanNetworkInterface() {
                        final String operateType = "close";
                        long gameId = SdkConfig.getInstance().getGameId();
                        return new SecurityLockApi(context).operateAuthorizationCode(account, gameId, operateType, null, null);
                    }
                })
                .setCallback(new EvdavanTaskExecutor.SimpleCallback<SecurityAuthCodeInfo>() {
                    @Override
                    public boolean isShowError(EvdavanResponse<SecurityAuthCodeInfo> evdavanResponse) {
                        return false;
                    }

                    @Override
                    public void onFail(EvdavanResponse<SecurityAuthCodeInfo> evdavanResponse) {
                        super.onFail(evdavanResponse);
                        if (r != null) {
                            r.onFail(evdavanResponse.getCode(), evdavanResponse.getMessage());
                        }
                    }

                    @Override
                    public void onSuccess(EvdavanResponse<SecurityAuthCodeInfo> evdavanResponse) {
                        super.onSuccess(evdavanResponse);
                        if (r != null) {
                            SecurityAuthCodeInfo securityAuthCodeInfo = evdavanResponse.getData();
                            if (securityAuthCodeInfo != null && securityAuthCodeInfo.getAuthorizationCode() != null) {
                                String authCode = securityAuthCodeInfo.getAuthorizationCode();
                                securityAuthCodeInfo.setAuthorizationCode(
                                        CryptoUtil.decrypt(authCode, SdkManager.getInstance().getSecretKey(context)));
                            }
                            r.onSuccess(securityAuthCodeInfo);
                        }
                    }
                })
                .build();
        EvdavanTaskExecutor.getInstance().execute(context, anHttpTask);
    }

    /**
     * Modifies the authorization code together with a sub-lock state and type. It reports
     * operateType "modify" and decrypts any returned code before passing it on.
     */
    @Override
    public void modifyAuthorizationCodeWithLockType(final Context context, final int state, final int type, final EvdavanResponseCallback<SecurityAuthCodeInfo> r) {
        if (!checkAppInfo(context)) {
            return;
        }
        HashMap<String, String> params = StatisticsParams.create(context);
        params.put("operateType", "modify");
        StatisticsReporter.getInstance().report(context, "refreshLongTermCode", params);

        final Account account = SdkManager.getInstance().getCurrentAccount(context);
        if (account == null) {
            LogUtil.e(TAG, "operateSecurityLockAuthCode: " + "not logged in");
            return;
        }

        EvdavanHttpTask anHttpTask = new EvdavanHttpTask.Builder()
                .setNetworkInterface(new EvdavanTaskExecutor.EvdavanNetworkInterface() {
                    @Override
                    public EvdavanResponse<SecurityAuthCodeInfo> onExecuteEvdavanNetworkInterface() {
                        final String sublockType = "modify";
                        long gameId = SdkConfig.getInstance().getGameId();
                        // The state and type ints are sent as decimal strings. For example, state
                        // 1 and type 3 become "1" and "3" in the last two arguments.
                        return new SecurityLockApi(context).operateAuthorizationCode(account, gameId, sublockType, String.valueOf(state), String.valueOf(type));
                    }
                })
                .setCallback(new EvdavanTaskExecutor.SimpleCallback<SecurityAuthCodeInfo>() {
                    @Override
                    public boolean isShowError(EvdavanResponse<SecurityAuthCodeInfo> evdavanResponse) {
                        return false;
                    }

                    @Override
                    public void onFail(EvdavanResponse<SecurityAuthCodeInfo> evdavanResponse) {
                        super.onFail(evdavanResponse);
                        if (r != null) {
                            r.onFail(evdavanResponse.getCode(), evdavanResponse.getMessage());
                        }
                    }

                    @Override
                    public void onSuccess(EvdavanResponse<SecurityAuthCodeInfo> evdavanResponse) {
                        super.onSuccess(evdavanResponse);
                        if (r != null) {
                            SecurityAuthCodeInfo securityAuthCodeInfo = evdavanResponse.getData();
                            if (securityAuthCodeInfo != null && securityAuthCodeInfo.getAuthorizationCode() != null) {
                                String authCode = securityAuthCodeInfo.getAuthorizationCode();
                                securityAuthCodeInfo.setAuthorizationCode(
                                        CryptoUtil.decrypt(authCode, SdkManager.getInstance().getSecretKey(context)));
                            }
                            r.onSuccess(securityAuthCodeInfo);
                        }
                    }
                })
                .build();
        EvdavanTaskExecutor.getInstance().execute(context, anHttpTask);
    }

    /**
     * Initialises one-key unlock for the current account. The IMEI and IMSI come from
     * DeviceInfoProvider, and the callback receives only success or the failure's code and
     * message.
     */
    @Override
    public void initLockOneKeyCode(final Context context, final EvdavanResponseCallback<Void> r) {
        if (!checkAppInfo(context)) {
            return;
        }
        final Account account = SdkManager.getInstance().getCurrentAccount(context);
        if (account == null) {
            LogUtil.e(TAG, "querySecurityLockOneKeyCode: " + "not logged in");
            return;
        }
        // Both device identifiers are read on the calling thread before the task is built, and the
        // network interface uses the captured values.
        final String imei = DeviceInfoProvider.getInstance().getImei();
        final String imsi = DeviceInfoProvider.getInstance().getImsi();
        EvdavanHttpTask anHttpTask = new EvdavanHttpTask.Builder()
                .setNetworkInterface(new EvdavanTaskExecutor.EvdavanNetworkInterface() {
                    @Override
                    public EvdavanResponse<Void> onExecuteEvdavanNetworkInterface() {
                        return new SecurityLockApi(context).initOneKeyCode(account, imei, imsi);
                    }
                })
                .setCallback(new EvdavanTaskExecutor.SimpleCallback<Void>() {
                    @Override
                    public boolean isShowError(EvdavanResponse<Void> evdavanResponse) {
                        return false;
                    }

                    @Override
                    public void onFail(EvdavanResponse<Void> evdavanResponse) {
                        super.onFail(evdavanResponse);
                        if (r != null) {
                            r.onFail(evdavanResponse.getCode(), evdavanResponse.getMessage());
                        }
                    }

                    @Override
                    public void onSuccess(EvdavanResponse<Void> evdavanResponse) {
                        super.onSuccess(evdavanResponse);
                        if (r != null) {
                            r.onSuccess(evdavanResponse.getData());
                        }
                    }
                })
                .build();
        EvdavanTaskExecutor.getInstance().execute(context, anHttpTask);
    }

    /**
     * Fetches a pending one-key unlock request for the game and stores the game id for later lock
     * calls. The one-key unlock code in the result is decrypted in place before the callback
     * receives it.
     */
    @Override
    public void queryCodeUnlockRequest(final Context context, final long gameId, final EvdavanResponseCallback<OneKeyCodeInfo> r) {
        if (!checkAppInfo(context)) {
            return;
        }
        SdkConfig.getInstance().setGameId(gameId);
        final Account account = SdkManager.getInstance().getCurrentAccount(context);
        if (account == null) {
            LogUtil.e(TAG, "querySecurityLockOneKeyCode: " + "not logged in");
            return;
        }
        EvdavanHttpTask anHttpTask = new EvdavanHttpTask.Builder()
                .setNetworkInterface(new EvdavanTaskExecutor.EvdavanNetworkInterface() {
                    @Override
                    public EvdavanResponse<OneKeyCodeInfo> onExecuteEvdavanNetworkInterface() {
                        return new SecurityLockApi(context).queryOneKeyCode(account, gameId);
                    }
                })
                .setCallback(new EvdavanTaskExecutor.SimpleCallback<OneKeyCodeInfo>() {
                    @Override
                    public boolean isShowError(EvdavanResponse<OneKeyCodeInfo> evdavanResponse) {
                        return false;
                    }

                    @Override
                    public void onFail(EvdavanResponse<OneKeyCodeInfo> evdavanResponse) {
                        super.onFail(evdavanResponse);
                        if (r != null) {
                            r.onFail(evdavanResponse.getCode(), evdavanResponse.getMessage());
                        }
                    }

                    @Override
                    public void onSuccess(EvdavanResponse<OneKeyCodeInfo> evdavanResponse) {
                        super.onSuccess(evdavanResponse);
                        if (r != null) {
                            OneKeyCodeInfo info = evdavanResponse.getData();
                            if (info != null && info.getOneKeyUnlockCode() != null) {
                                String oneKeyCode = info.getOneKeyUnlockCode();
                                info.setOneKeyUnlockCode(
                                        CryptoUtil.decrypt(oneKeyCode, SdkManager.getInstance().getSecretKey(context)));
                            }
                            r.onSuccess(info);
                        }
                    }
                })
                .build();
        EvdavanTaskExecutor.getInstance().execute(context, anHttpTask);
    }

    /**
     * Gets the server's standard time for the game. The OTP key in the response is cached per user
     * id, and fetchUnlockDynamicCode uses this method as its fallback when no usable key is
     * stored.
     */
    @Override
    public void fetchStandardTimestamp(final Context context, final long gameId, final EvdavanResponseCallback<StandardTimeInfo> r) {
        if (!checkAppInfo(context)) {
            return;
        }
        final Account account = SdkManager.getInstance().getCurrentAccount(context);
        // The game id is stored after the account lookup but before the null check, so it is
        // updated even when the method then returns because no one is logged in.
        SdkConfig.getInstance().setGameId(gameId);
        if (account == null) {
            LogUtil.e(TAG, "querySecurityLockStandardTime: " + "not logged in");
            return;
        }
        EvdavanHttpTask anHttpTask = new EvdavanHttpTask.Builder()
                .setNetworkInterface(new EvdavanTaskExecutor.EvdavanNetworkInterface() {
                    @Override
                    public EvdavanResponse<StandardTimeInfo> onExecuteEvdavanNetworkInterface() {
                        return new SecurityLockApi(context).queryStandardTime(account, gameId);
                    }
                })
                .setCallback(new EvdavanTaskExecutor.SimpleCallback<StandardTimeInfo>() {
                    @Override
                    public void onFail(EvdavanResponse<StandardTimeInfo> evdavanResponse) {
                        super.onFail(evdavanResponse);
                        if (r != null) {
                            r.onFail(evdavanResponse.getCode(), evdavanResponse.getMessage());
                        }
                    }

                    @Override
                    public void onSuccess(EvdavanResponse<StandardTimeInfo> evdavanResponse) {
                        super.onSuccess(evdavanResponse);
                        // The OTP key is cached before the caller's callback runs, so a
                        // fetchUnlockDynamicCode call made from inside that callback can already
                        // use it.
                        CacheManager.getInstance().saveOtpKey(context, account.getUserId(), evdavanResponse.getData().getOtpKey());
                        if (r != null) {
                            r.onSuccess(evdavanResponse.getData());
                        }
                    }
                })
                .build();
        EvdavanTaskExecutor.getInstance().execute(context, anHttpTask);
    }

    /**
     * Unlocks the security lock with a code, an unlock type and a device id. The gameId is passed
     * straight to the API and, unlike the query methods, is not stored in SdkConfig.
     */
    @Override
    public void unlockWithMethod(final Context context, final long gameId, final String code, final int type, final String deviceId, final EvdavanResponseCallback<UnlockInfo> r) {
        if (!checkAppInfo(context)) {
            return;
        }
        // Only type 2 reports the oneClickUnlock statistic; other types go to the server without
        // one.
        if (type == 2) {
            HashMap<String, String> params = StatisticsParams.create(context);
            StatisticsReporter.getInstance().report(context, "oneClickUnlock", params);
        }
        final Account account = SdkManager.getInstance().getCurrentAccount(context);
        if (account == null) {
            LogUtil.e(TAG, "unlockSecurityLock: " + "not logged in");
            return;
        }
        EvdavanHttpTask anHttpTask = new EvdavanHttpTask.Builder()
                .setNetworkInterface(new EvdavanTaskExecutor.EvdavanNetworkInterface() {
                    @Override
                    public EvdavanResponse<UnlockInfo> onExecuteEvdavanNetworkInterface() {
                        return new SecurityLockApi(context).unlock(account, gameId, code, type, deviceId);
                    }
                })
                .setCallback(new EvdavanTaskExecutor.SimpleCallback<UnlockInfo>() {
                    @Override
                    public boolean isShowError(EvdavanResponse<UnlockInfo> evdavanResponse) {
                        return false;
                    }

                    @Override
                    public void onFail(EvdavanResponse<UnlockInfo> evdavanResponse) {
                        super.onFail(evdavanResponse);
                        if (r != null) {
                            r.onFail(evdavanResponse.getCode(), evdavanResponse.getMessage());
                        }
                    }

                    @Override
                    public void onSuccess(EvdavanResponse<UnlockInfo> evdavanResponse) {
                        super.onSuccess(evdavanResponse);
                        if (r != null) {
                            r.onSuccess(evdavanResponse.getData());
                        }
                    }
                })
                .build();
        EvdavanTaskExecutor.getInstance().execute(context, anHttpTask);
    }

    /**
     * Rejects a one-key unlock request coming from another device. The oneClickUnlockRefuse
     * statistic is reported before the login check, and the game and device ids go to the API
     * unchanged.
     */
    @Override
    public void refuseUnlockOneKey(final Context context, final long gameId, final String deviceId, final EvdavanResponseCallback<Void> r) {
        if (!checkAppInfo(context)) {
            return;
        }
        HashMap<String, String> params = StatisticsParams.create(context);
        StatisticsReporter.getInstance().report(context, "oneClickUnlockRefuse", params);
        final Account account = SdkManager.getInstance().getCurrentAccount(context);
        if (account == null) {
            LogUtil.e(TAG, "refuseOneKeyUnlock: " + "not logged in");
            return;
        }
        EvdavanHttpTask anHttpTask = new EvdavanHttpTask.Builder()
                .setNetworkInterface(new EvdavanTaskExecutor.EvdavanNetworkInterface() {
                    @Override
                    public EvdavanResponse<Void> onExecuteEvdavanNetworkInterface() {
                        return new SecurityLockApi(context).refuseOneKeyUnlock(account, gameId, deviceId);
                    }
                })
                .setCallback(new EvdavanTaskExecutor.SimpleCallback<Void>() {
                    @Override
                    public boolean isShowError(EvdavanResponse<Void> evdavanResponse) {
                        return false;
                    }

                    @Override
                    public void onFail(EvdavanResponse<Void> evdavanResponse) {
                        super.onFail(evdavanResponse);
                        if (r != null) {
                            r.onFail(evdavanResponse.getCode(), evdavanResponse.getMessage());
                        }
                    }

                    @Override
                    public void onSuccess(EvdavanResponse<Void> evdavanResponse) {
                        super.onSuccess(evdavanResponse);
                        if (r != null) {
                            r.onSuccess(evdavanResponse.getData());
                        }
                    }
                })
                .build();
        EvdavanTaskExecutor.getInstance().execute(context, anHttpTask);
    }

    /**
     * Produces a time-based dynamic unlock code for the current account, using the given interval.
     * It uses the cached encrypted OTP key when that decrypts to something non-empty; otherwise it
     * first calls fetchStandardTimestamp to get a key, and only then computes the code.
     */
    @Override
    public void fetchUnlockDynamicCode(Context context, final long gameId, final long interval, final EvdavanResponseCallback<String> r) {
        if (!checkAppInfo(context)) {
            return;
        }
        HashMap<String, String> params = StatisticsParams.create(context);
        StatisticsReporter.getInstance().report(context, "getShortTermCode", params);

        Account account = SdkManager.getInstance().getCurrentAccount(context);
        if (account == null) {
            LogUtil.e(TAG, "fetchUnlockDynamicCode: " + "not logged in");
            return;
        }

        // The cached OTP key is read per user id from SdkConfig. The log records only whether the
        // key is empty and never the key itself.
        String otpKey = SdkConfig.getInstance().getOtpKey(context, account.getUserId());
        LogUtil.info(TAG, "fetchUnlockDynamicCode: otpKey is empty = " + TextUtils.isEmpty(otpKey));

        String appKey = SdkManager.getInstance().getAppKey(context);
        // An app key that is missing or shorter than 16 characters throws IllegalArgumentException
        // instead of reporting through r, so the caller must guard against this. For example, a
        // 15-character key throws, and a 16-character key is used whole.
        if (TextUtils.isEmpty(appKey) || appKey.length() < 16) {
            throw new IllegalArgumentException("appKey is null or length < 16");
        }

        // the decryption key is the last 16 characters of the app key
        final String key = appKey.substring(appKey.length() - 16);

        // decodeOtpKey stays null when nothing is cached, so both a missing key and one that
        // decrypts to empty lead to the server fallback below.
        String decodeOtpKey = null;
        if (!TextUtils.isEmpty(otpKey)) {
            decodeOtpKey = CryptoUtil.decrypt(otpKey, key);
        }

        if (TextUtils.isEmpty(decodeOtpKey)) {
            // no usable otpKey cached, fetch it from the server
            final Account finalAccount = account;
            // Fallback path: fetchStandardTimestamp runs a network task, and the dynamic code is
            // produced in its callback, so here r is answered asynchronously rather than before
            // this method returns.
            fetchStandardTimestamp(context, gameId, new EvdavanResponseCallback<StandardTimeInfo>() {
                @Override
                public void onSuccess(StandardTimeInfo info) {
                    if (r != null) {
                        String otpKey = info.getOtpKey();
                        // The new encrypted key is saved through SdkConfig for the account, which
                        // lets the next call take the cached path without a network request.
                        SdkConfig.getInstance().saveOtpKey(finalAccount.getUserId(), otpKey);
                        String decodeOtpKey = TextUtils.isEmpty(otpKey) ? null : CryptoUtil.decrypt(otpKey, key);
                        // If the server's key is missing or decrypts to empty, r fails with code
                        // -1, and the generator is not built from an empty key.
                        if (TextUtils.isEmpty(decodeOtpKey)) {
                            r.onFail(-1, "otpKey is empty");
                            return;
                        }
                        // initTotp must run before atTotp, because atTotp reads the generator that
                        // initTotp caches.
                        initTotp(decodeOtpKey);
                        r.onSuccess(atTotp(interval));
                    }
                }

                @Override
                public void onFail(int code, String message) {
                    if (r != null) {
                        r.onFail(code, message);
                    }
                }
            });
        } else {
            // Cached-key path: the code is computed and sent to r synchronously. Without a
            // callback, nothing is computed.
            if (r != null) {
                initTotp(decodeOtpKey);
                r.onSuccess(atTotp(interval));
            }
        }
    }

    /**
     * Builds the TOTP generator from the decrypted key's bytes with 6 digits, HMAC-SHA256 and a
     * time step of 30. The existing generator is reused when the key matches the cached one, so
     * repeated calls with the same key do not rebuild it.
     */
    private void initTotp(String decodeOtpKey) {
        // An equals check on the stored key string decides whether to rebuild, so a changed key
        // from the server replaces the generator on the next call.
        if (mTotpPair == null || !mTotpPair.first.equals(decodeOtpKey)) {
            mTotpPair = new Pair<>(decodeOtpKey, new Totp.Builder(decodeOtpKey.getBytes())
                    .setConfigurator(new Totp.Builder.Configurator() {
                        @Override
                        public void configure(Hotp.Builder configuration) {
                            configuration.setDigits(6);
                            configuration.setAlgorithm(HmacAlgorithm.SHA256);
                        }
                    })
                    .setTimeStep(30L)
                    .build());
        }
    }

    /**
     * Generates the time based one-time password for the given time.
     * @param interval time passed to the generator
     * @return one-time password
     */
    private String atTotp(long interval) {
        // Asks the cached generator for the code at the given interval. Only the interval is
        // logged, never the resulting code.
        String result = mTotpPair.second.at(interval);
        Log.e(TAG, "interval = " + interval);
        return result;
    }

    /**
     * Returns false and shows the localized lib_init_app_error toast when SdkManager reports
     * invalid app info. Callers return at once in that case, without calling their callbacks.
     */
    private boolean checkAppInfo(Context context) {
        if (!SdkManager.getInstance().isAppInfoValid(context)) {
            ToastUtil.show(context, SdkResources.getString(context, "lib_init_app_error"));
            return false;
        }
        return true;
    }
}
