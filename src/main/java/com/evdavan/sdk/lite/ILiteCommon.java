/*
 * Declares the lite API for games that draw their own login and account screens. It covers country
 * codes and verification codes, login from an EvdavanLoginActionLite, local account history,
 * profile updates, phone and contact binding, GenTokenListener-based phone auth, self-freeze,
 * online devices and the security lock. Most newer calls report through EvdavanResponseCallback
 * with a typed payload, and a few use EvdavanPlatform or captcha listeners. Every method takes a
 * Context or an Activity first except setOnLoginStateListener and onActivityResult.
 */
package com.evdavan.sdk.lite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cmic.gen.sdk.auth.GenTokenListener;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.CountryCode;
import com.evdavan.sdk.bean.OneKeyCodeInfo;
import com.evdavan.sdk.bean.OnlineDevice;
import com.evdavan.sdk.bean.SecurityAuthCodeInfo;
import com.evdavan.sdk.bean.SecurityLockInfo;
import com.evdavan.sdk.bean.StandardTimeInfo;
import com.evdavan.sdk.bean.UnlockInfo;
import com.evdavan.sdk.common.CaptchaType;

import java.util.List;

/**
 * The lite API, for games that draw their own login and account screens. LiteCommon implements it
 * and EvdavanPlatform hands every call on to that one instance.
 */
public interface ILiteCommon {
    List<CountryCode> getCountryCodeList(Context context);

    void sendAuthCode(Context context, String countryId, String username, CaptchaType captchaType, OnSendCaptchaStateListener listener);

    void updateConfigs(Context context);

    /**
     * Takes an Activity rather than a Context, unlike the calls around it, because the login tasks
     * are built on the host Activity, as LiteController shows.
     */
    void login(Activity activity, EvdavanLoginActionLite evdavanLoginActionLite);

    void setOnLoginStateListener(OnLiteLoginStateListener listener);

    List<Account> getAccountHistory(Context context);

    /**
     * Returns a boolean for whether the account was removed, unlike the callback-based calls
     * around it.
     */
    boolean removeAccount(Context context, Account account);

    Account getLastLoginAccount(Context context);

    void updateNickName(Context context, String nickname, boolean showLoading, EvdavanPlatform.OnAccountInfoUpdateListener listener);

    void updateAvatarImg(Context context, String url, boolean showLoading, EvdavanPlatform.OnAccountInfoUpdateListener listener);

    void checkUsername(Context context, String username, EvdavanResponseCallback<Object> callback);

    /**
     * Two overloads: one takes only a send type, and the other also names the country and the
     * phone number.
     */
    void sendPhoneCaptcha(Context context, int sendType, EvdavanResponseCallback<Object> callback);

    void sendPhoneCaptcha(Context context, String countryId, String phoneNumber, int sendType, EvdavanResponseCallback<Object> callback);

    void checkPhoneCaptchaAndChangeBind(Context context, String password, String code, String phoneNumber, EvdavanResponseCallback<Object> callback);

    void checkPhoneCaptchaAndBind(Context context, String password, String code, String phoneNumber, EvdavanResponseCallback<Object> callback);

    void checkPhoneCaptcha(Context context, String captcha, EvdavanResponseCallback<Object> callback);

    void addContactInfo(Context context, String code, String phoneNumber, String email, EvdavanResponseCallback<Object> callback);

    /**
     * The host Activity's results belong here so that third-party login handlers can see them;
     * LiteController and LiteLoginManager forward such results to the last handler started.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Both phone-auth calls pass a timeout int along with the GenTokenListener; this interface
     * does not fix its unit.
     */
    void getAuthPhoneInfo(Context context, GenTokenListener listener, int timeout);

    void startLoginAuth(Context context, GenTokenListener listener, int timeout);

    void getUserInfo(Context context, EvdavanResponseCallback<Account> callback);

    void selfFreezeCheck(Context context, EvdavanResponseCallback<Void> r);

    /**
     * selfFreezeDo also has an overload that names the login account explicitly; both take a
     * reason and a day count and report a String.
     */
    void selfFreezeDo(Context context, String reason, int day, EvdavanResponseCallback<String> r);

    void selfFreezeDo(Context context, String loginAc, String reason, int day, EvdavanResponseCallback<String> r);

    void getOnlineDevices(Context context, String index, EvdavanResponseCallback<List<OnlineDevice>> callback);

    void offLineOneDevice(Context context, String devicesId, String sessionId, EvdavanResponseCallback<Void> callback);

    /**
     * The security-lock calls that follow take a long gameId where the lock is scoped to a game;
     * the authorization-code and switch calls take none.
     */
    void queryLocksInfo(Context context, long gameId, EvdavanResponseCallback<SecurityLockInfo> r);

    void addAuthDeviceWithCaptcha(Context context, String code, EvdavanResponseCallback<StandardTimeInfo> r);

    void updateUserLockSwitch(Context context, int switchStatus, EvdavanResponseCallback<Void> r);

    void updateUserSubLockType(Context context, int state, int type, EvdavanResponseCallback<Void> r);

    void validateAuthDevice(Context context, long gameId, EvdavanResponseCallback<Void> r);

    void resetAuthorizationCode(Context context, EvdavanResponseCallback<SecurityAuthCodeInfo> r);

    void closeAuthorizationCode(Context context, EvdavanResponseCallback<SecurityAuthCodeInfo> r);

    void modifyAuthorizationCodeWithLockType(Context context, int state, int type, EvdavanResponseCallback<SecurityAuthCodeInfo> r);

    void initLockOneKeyCode(Context context, EvdavanResponseCallback<Void> r);

    void queryCodeUnlockRequest(Context context, long gameId, EvdavanResponseCallback<OneKeyCodeInfo> r);

    void fetchStandardTimestamp(Context context, long gameId, EvdavanResponseCallback<StandardTimeInfo> r);

    void unlockWithMethod(Context context, long gameId, String code, int type, String deviceId, EvdavanResponseCallback<UnlockInfo> r);

    void refuseUnlockOneKey(Context context, long gameId, String deviceId, EvdavanResponseCallback<Void> r);

    /**
     * The interval is a long passed along with the game id when fetching the unlock dynamic code.
     */
    void fetchUnlockDynamicCode(Context context, long gameId, long interval, EvdavanResponseCallback<String> r);
}
