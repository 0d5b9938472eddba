/*
 * Puts the game-facing SDK surface behind one object that itself holds no logic. Account, login,
 * pay, identification, binding and QR calls forward unchanged to the game delegate. History,
 * captcha, contact, online-device and security-lock calls forward to the lite delegate.
 * Float-window calls go to the FloatViewManager singleton, while init and setDebugMode talk to
 * CorePlatform directly. Both delegates are built once with the single instance, so a listener or
 * mode set through one call is held by the same delegate that later calls reach. init is the
 * start-up call: it loads hosts, initialises the core and, only when the app info passes its
 * check, saves it, marks the core initialised, activates and shows the float window.
 */
package com.evdavan.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.cmic.gen.sdk.auth.GenTokenListener;
import com.evdavan.pay.bean.EvdavanOrder;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.CountryCode;
import com.evdavan.sdk.bean.OneKeyCodeInfo;
import com.evdavan.sdk.bean.OnlineDevice;
import com.evdavan.sdk.bean.SecurityAuthCodeInfo;
import com.evdavan.sdk.bean.SecurityLockInfo;
import com.evdavan.sdk.bean.StandardTimeInfo;
import com.evdavan.sdk.bean.UnlockInfo;
import com.evdavan.sdk.bean.UserAuthInfo;
import com.evdavan.sdk.bean.UserAuthResult;
import com.evdavan.sdk.common.CaptchaType;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.common.ThirdPlatform;
import com.evdavan.sdk.floatwindow.AbstractFloatView;
import com.evdavan.sdk.game.GameCommon;
import com.evdavan.sdk.game.GameCommonImpl;
import com.evdavan.sdk.lite.EvdavanLoginActionLite;
import com.evdavan.sdk.lite.EvdavanResponseCallback;
import com.evdavan.sdk.lite.ILiteCommon;
import com.evdavan.sdk.lite.LiteCommon;
import com.evdavan.sdk.lite.OnLiteLoginStateListener;
import com.evdavan.sdk.lite.OnSendCaptchaStateListener;
import com.evdavan.sdk.lite.params.AuthType;
import com.evdavan.sdk.net.ApiUrls;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ToastUtil;

import java.util.List;

/**
 * The SDK's entry point for the game. init starts the SDK; the game API goes to one GameCommonImpl
 * and the lite API to one LiteCommon, which both keep per-instance state.
 */
public class EvdavanPlatform implements GameCommon, ILiteCommon {

    /**
     * Built eagerly when the class loads, and with the private constructor below it is the only
     * instance, so getInstance needs no locking.
     */
    private static final EvdavanPlatform INSTANCE = new EvdavanPlatform();

    /**
     * Typed as the interface; every GameCommon override below forwards here with the same
     * arguments and returns its result unchanged.
     */
    private final GameCommon game = new GameCommonImpl();
    /**
     * Every ILiteCommon override below forwards here the same way, so the game and lite calls
     * never share a delegate object.
     */
    private final ILiteCommon lite = new LiteCommon();

    /**
     * Private, so getInstance is the only way to reach the platform and its two delegates.
     */
    private EvdavanPlatform() {
    }

    public static EvdavanPlatform getInstance() {
        return INSTANCE;
    }

    /**
     * Login result: 1 success, 2 failure, 3 cancelled, 4 platform hidden, 5 logout, 6 account
     * changed, 8 switch third platform.
     */
    public interface OnLoginListener {
        void finishLoginProgress(int code);
    }

    public interface OnRegisterSuccessListener {
        void onRegisterSucceeded(short type, boolean isNew);
    }

    /**
     * 1 = paid.
     */
    public interface OnPayProcessListener {
        void finishPayProcess(int result);
    }

    /**
     * null when no stored account is valid.
     */
    public interface OnValidAccountListener {
        void onValidAccount(Account account);
    }

    /**
     * @deprecated use OnIdentificationStateListener.
     */
    @Deprecated
    public interface OnIdentificationListener {
        /**
         * Unlike OnIdentificationStateListener it carries no value, so a finished identification
         * and a closed one look the same to the game.
         */
        void identificationFinished();
    }

    /**
     * 0 done, -1 closed.
     */
    public interface OnIdentificationStateListener {
        void onIdentificationFinished(int typeValue);
    }

    /**
     * state 1 for a big-R account, else 0.
     */
    public interface OnBigRQueryStateListener {
        void onQueryComplete(int state, String message);
    }

    public interface OnBindWmPassportListener {
        /**
         * Three outcomes are reported: the bound passport on success, a code and message on
         * failure, or a bare cancel.
         */
        void onSuccess(String passport);

        void onFail(int code, String message);

        void onCancel();
    }

    public interface OnAuthListener {
        /**
         * Each callback carries an AuthType, so one listener passed to several authAccount calls
         * can tell the requests apart.
         */
        void onAuthSuccess(AuthType type);

        void onAuthFail(AuthType type, int code, String message);

        void onAuthCancel(AuthType type);
    }

    public interface OnBindPhoneListener {
        void onSuccess(String phone);

        void onFail(int code, String message);

        void onCancel();
    }

    public interface OnQrCodeValidateListener {
        /**
         * On success the listener gets the UserAuthInfo of the scanned code; on failure, a code
         * and message.
         */
        void onFail(int code, String message);

        void onValidateSuccess(UserAuthInfo info);
    }

    public interface OnQueryAuthResultListener {
        /**
         * Reports the UserAuthResult looked up for the token passed to queryAuthResult, or a code
         * and message when the query fails.
         */
        void onQuerySuccess(UserAuthResult result);

        void onQueryFail(int code, String message);
    }

    /**
     * 0 ok, 1 failed, 2 token invalid.
     */
    public interface OnAccountInfoUpdateListener {
        void onComplete(int state);
    }

    /**
     * Starts the SDK: server hosts from the synced config, the app credentials, the activation
     * report and the float window's settings. Missing app info or an app key shorter than 16
     * characters (its last 16 are the decryption key) leaves the SDK uninitialised.
     */
    public void init(Context context, int appId, String appKey, int appType) {
        // The host config is loaded before anything is checked, so even a call that fails the
        // app-info test below leaves the server hosts set.
        ApiUrls.initSyncInfo(context);
        CorePlatform core = CorePlatform.getInstance();
        // The core is initialised before validation too, so the toast path still leaves it usable
        // for reading resources and stored state.
        core.init(context);
        // Example: appId 1001 with a 15-character key fails here; the same id with a 16-character
        // key passes. A null key stops at the null test, so length is never read on null, and
        // appId 0 or below fails on its own.
        if (appId <= 0 || appKey == null || appKey.length() < 16) {
            // Failure is reported only as a toast built from the named string resource; nothing is
            // thrown or returned to the game.
            ToastUtil.show(context, CommonParams.getString(context, "lib_init_app_error"));
            return;
        }
        // Credentials are stored before the initialised flag is set, so anything reading that flag
        // after init returns finds them already saved.
        core.saveAppInfo(context, appId, appKey, appType);
        core.setInitialized(true);
        // The activation report runs only once credentials are saved and the flag is set.
        core.activate(context);
        // Shown last, so it picks up any float settings the game made before calling init.
        FloatViewManager.getInstance().showFloatView(context);
    }

    /**
     * Log output of the SDK and the pay module. (CorePlatform.setDebugMode is the simulator-login
     * switch, see setSimulatorLogin.)
     */
    public void setDebugMode(Context context, boolean enable) {
        // Logger.debug output depends on this switch, and EventTracker writes every event through
        // Logger.debug, so events reach the log only while it is on.
        Logger.setDebugMode(enable);
        // The pay manager is fetched through the core with the context and receives the same flag,
        // keeping pay logging in step with the SDK's.
        CorePlatform.getInstance().getPayManager(context).setDebugMode(enable);
    }

    /**
     * Applies the float settings made so far; showFloatView at init takes those set before it.
     */
    public void showFloatView(Context context) {
        // Calling it again after changing float settings re-applies the current ones.
        FloatViewManager.getInstance().showFloatView(context);
    }

    /**
     * Starts the float window; the context must be an Activity.
     */
    public void startFloatView(Context context) {
        FloatViewManager.getInstance().startFloatView(context);
    }

    public void setFloatVisible(Context context, boolean visible) {
        // Forwards the visibility change for this context; the manager decides what visible means
        // before a float view exists.
        FloatViewManager.getInstance().setFloatVisible(context, visible);
    }

    public void updateFloatVisibility(Context context, boolean forbid, boolean isBeforeLogin) {
        // Both flags pass through unchanged; how forbid combines with the login stage is decided
        // in FloatViewManager.
        FloatViewManager.getInstance().updateFloatVisibility(context, forbid, isBeforeLogin);
    }

    public void setFloatEnabled(boolean enabled) {
        // This and the context-free setters that follow only change settings in the
        // FloatViewManager singleton; per showFloatView's note, they reach the screen through
        // showFloatView or the one init makes.
        FloatViewManager.getInstance().setFloatEnabled(enabled);
    }

    public void setCanAdsorbMove(boolean canMove) {
        FloatViewManager.getInstance().setCanAdsorbMove(canMove);
    }

    public boolean getCanAdsorbMove() {
        // Reads back from the same singleton that setCanAdsorbMove writes, so it reflects the last
        // value set in this process.
        return FloatViewManager.getInstance().getCanAdsorbMove();
    }

    public void setDirection(AbstractFloatView.Direction direction) {
        FloatViewManager.getInstance().setDirection(direction);
    }

    public void setDirectionY(float directionY) {
        // The float is passed through unchanged; this class applies no range check.
        FloatViewManager.getInstance().setDirectionY(directionY);
    }

    public void setUseSmallFloatView(boolean isUse) {
        FloatViewManager.getInstance().setUseSmallFloatView(isUse);
    }

    public void setFloatViewMenuHorizontal(Context context, boolean horizontal) {
        // Unlike the other layout setters, this one takes a context and forwards it.
        FloatViewManager.getInstance().setFloatViewMenuHorizontal(context, horizontal);
    }

    @Override
    public Account getCurrentAccount(Context context) {
        // No initialisation or null check happens here; calls made before init reach the game
        // delegate as they are.
        return game.getCurrentAccount(context);
    }

    @Override
    public int getLoginStatus(Context context) {
        return game.getLoginStatus(context);
    }

    @Override
    public void setLoginListener(EvdavanPlatform.OnLoginListener listener) {
        // The listener is kept by the game delegate, which lives as long as this instance, so it
        // stays in place across later login calls.
        game.setLoginListener(listener);
    }

    @Override
    public void setOnRegisterSuccessListener(EvdavanPlatform.OnRegisterSuccessListener listener) {
        game.setOnRegisterSuccessListener(listener);
    }

    @Override
    public void loginForGame(Context context) {
        // Four loginForGame overloads follow; the defaults for a missing listener or auto-login
        // flag are chosen in the game delegate, not here.
        game.loginForGame(context);
    }

    @Override
    public void loginForGame(Context context, boolean isSupportAutoLogin) {
        game.loginForGame(context, isSupportAutoLogin);
    }

    @Override
    public void loginForGame(Context context, EvdavanPlatform.OnLoginListener listener) {
        game.loginForGame(context, listener);
    }

    @Override
    public void loginForGame(Context context, EvdavanPlatform.OnLoginListener listener, boolean isSupportAutoLogin) {
        game.loginForGame(context, listener, isSupportAutoLogin);
    }

    @Override
    public void logoutAccount(Context context) {
        game.logoutAccount(context);
    }

    @Override
    public void startAccountHome(Context context) {
        game.startAccountHome(context);
    }

    @Override
    public void startAccountManage(Context context) {
        game.startAccountManage(context);
    }

    @Override
    public void startChangePassword(Context context) {
        game.startChangePassword(context);
    }

    @Override
    public void startAccountForum(Context context) {
        game.startAccountForum(context);
    }

    @Override
    public void startCustomerForum(Context context) {
        game.startCustomerForum(context);
    }

    @Override
    public void startCustomer(Context context) {
        game.startCustomer(context);
    }

    @Override
    public void payment(Context context, EvdavanOrder order, EvdavanPlatform.OnPayProcessListener listener) {
        // The order and listener pass through unchanged; the result arrives later through
        // finishPayProcess, where 1 means paid.
        game.payment(context, order, listener);
    }

    @Override
    public void setQRCodePayMode(Context context, boolean isQrOpenMode) {
        // The QR pay mode is stored in the game delegate, so it applies to payment calls made
        // after it.
        game.setQRCodePayMode(context, isQrOpenMode);
    }

    @Override
    public void doEvdavanLogin(Context context) {
        // Three doEvdavanLogin overloads, taking nothing extra, a full-screen flag or a listener;
        // the choice of defaults lies in the game delegate.
        game.doEvdavanLogin(context);
    }

    @Override
    public void doEvdavanLogin(Context context, boolean isFullScreen) {
        game.doEvdavanLogin(context, isFullScreen);
    }

    @Override
    public void doEvdavanLogin(Context context, EvdavanPlatform.OnLoginListener onLoginListener) {
        game.doEvdavanLogin(context, onLoginListener);
    }

    @Override
    public void doThirdLogin(Context context, ThirdPlatform thirdPlatform, EvdavanPlatform.OnLoginListener listener) {
        // A third-platform login reports through the given listener with the OnLoginListener
        // codes, including 8 for a third-platform switch.
        game.doThirdLogin(context, thirdPlatform, listener);
    }

    @Override
    public void getValidAccount(Context context, EvdavanPlatform.OnValidAccountListener listener) {
        // Asynchronous: the answer comes through the listener, not a return value.
        game.getValidAccount(context, listener);
    }

    @Override
    public String getExternalInviteUrl(Context context) {
        return game.getExternalInviteUrl(context);
    }

    @Override
    public boolean isHasBindCellphone(Context context) {
        return game.isHasBindCellphone(context);
    }

    @Override
    public boolean isHasBindEmail(Context context) {
        return game.isHasBindEmail(context);
    }

    @Override
    public boolean isHasIdentification(Context context) {
        return game.isHasIdentification(context);
    }

    @Override
    public void identification(Context context, EvdavanPlatform.OnIdentificationListener listener) {
        // Four identification overloads: the two with OnIdentificationListener get no result
        // value, while the two with OnIdentificationStateListener get 0 or -1.
        game.identification(context, listener);
    }

    @Override
    public void identification(Context context, boolean isNeedRole, EvdavanPlatform.OnIdentificationListener listener) {
        game.identification(context, isNeedRole, listener);
    }

    @Override
    public void identification(Context context, EvdavanPlatform.OnIdentificationStateListener listener) {
        game.identification(context, listener);
    }

    @Override
    public void identification(Context context, boolean isNeedRole, EvdavanPlatform.OnIdentificationStateListener listener) {
        game.identification(context, isNeedRole, listener);
    }

    @Override
    public void realNameAuthentication(Context context, EvdavanPlatform.OnIdentificationStateListener listener) {
        game.realNameAuthentication(context, listener);
    }

    @Override
    public void verifyPhoneState(Context context) {
        game.verifyPhoneState(context);
    }

    @Override
    public void openPolicyOnWebView(Context context, String url) {
        game.openPolicyOnWebView(context, url);
    }

    @Override
    public void setSimulatorLogin(Context context, boolean isSimulatorLogin) {
        // The flag is stored by the game delegate; isSimulatorLogin below reads it back from the
        // same delegate.
        game.setSimulatorLogin(context, isSimulatorLogin);
    }

    @Override
    public boolean isSimulatorLogin(Context context) {
        return game.isSimulatorLogin(context);
    }

    @Override
    public int getQRCodeAccountPlatform(Context context) {
        return game.getQRCodeAccountPlatform(context);
    }

    @Override
    public void loadBigRState(Context context, EvdavanPlatform.OnBigRQueryStateListener listener) {
        // The big-R state arrives asynchronously through the listener's onQueryComplete.
        game.loadBigRState(context, listener);
    }

    @Override
    public void showBigRService(Context context) {
        game.showBigRService(context);
    }

    @Override
    public String showWmPassport(Context context) {
        return game.showWmPassport(context);
    }

    @Override
    public void gameBindWmPassport(Context context, EvdavanPlatform.OnBindWmPassportListener listener) {
        // The outcome reaches the game only through the OnBindWmPassportListener callbacks.
        game.gameBindWmPassport(context, listener);
    }

    @Override
    public void setCloudGameMode(boolean isCloudGameMode) {
        // The only game call without a context; the mode is held in the game delegate.
        game.setCloudGameMode(isCloudGameMode);
    }

    @Override
    public void authAccount(Context context, AuthType type, EvdavanPlatform.OnAuthListener onAuthListener) {
        // Two authAccount overloads, one of which also passes a token; both report through the
        // same OnAuthListener.
        game.authAccount(context, type, onAuthListener);
    }

    @Override
    public void authAccount(Context context, AuthType type, String token, EvdavanPlatform.OnAuthListener onAuthListener) {
        game.authAccount(context, type, token, onAuthListener);
    }

    @Override
    public boolean isCurrentAccountTemporary(Context context) {
        return game.isCurrentAccountTemporary(context);
    }

    @Override
    public void startBindOrChangeBindPhone(Context context) {
        game.startBindOrChangeBindPhone(context);
    }

    @Override
    public void startBindPhone(Context context) {
        game.startBindPhone(context);
    }

    @Override
    public void startBindPhone(Context context, EvdavanPlatform.OnBindPhoneListener listener) {
        game.startBindPhone(context, listener);
    }

    @Override
    public void setRoleAndServer(Context context, String roleId, String roleName, int serverId, String serverName) {
        // Role and server details pass through unchanged; this class keeps no copy.
        game.setRoleAndServer(context, roleId, roleName, serverId, serverName);
    }

    @Override
    public void startScanCode(Context context) {
        game.startScanCode(context);
    }

    @Override
    public void validateQrCode(Context context, String qrCode) {
        // Without a listener this overload gives the game no callback; the one below reports
        // success or failure through OnQrCodeValidateListener.
        game.validateQrCode(context, qrCode);
    }

    @Override
    public void validateQrCode(Context context, String qrCode, EvdavanPlatform.OnQrCodeValidateListener listener) {
        game.validateQrCode(context, qrCode, listener);
    }

    @Override
    public void queryAuthResult(Context context, String token, EvdavanPlatform.OnQueryAuthResultListener listener) {
        game.queryAuthResult(context, token, listener);
    }

    @Override
    public void doWanmeiLogin(Context context) {
        // Three doWanmeiLogin overloads with the same argument shapes as doEvdavanLogin, forwarded
        // to the game delegate's methods of the same name.
        game.doWanmeiLogin(context);
    }

    @Override
    public void doWanmeiLogin(Context context, EvdavanPlatform.OnLoginListener onLoginListener) {
        game.doWanmeiLogin(context, onLoginListener);
    }

    @Override
    public void doWanmeiLogin(Context context, boolean isFullScreen) {
        game.doWanmeiLogin(context, isFullScreen);
    }


    @Override
    public List<CountryCode> getCountryCodeList(Context context) {
        // From here on, each override forwards to the lite delegate with the same arguments and
        // returns its result unchanged.
        return lite.getCountryCodeList(context);
    }

    @Override
    public void sendAuthCode(Context context, String countryId, String username, CaptchaType captchaType, OnSendCaptchaStateListener listener) {
        // The captcha type goes through as given; the lite delegate decides what is sent and
        // reports through the listener.
        lite.sendAuthCode(context, countryId, username, captchaType, listener);
    }

    @Override
    public void updateConfigs(Context context) {
        lite.updateConfigs(context);
    }

    @Override
    public void login(Activity activity, EvdavanLoginActionLite evdavanLoginActionLite) {
        // Needs an Activity rather than a Context, unlike most calls here.
        lite.login(activity, evdavanLoginActionLite);
    }

    @Override
    public void setOnLoginStateListener(OnLiteLoginStateListener listener) {
        // Hands the listener to LiteCommon; SdkManager.setOnLiteLoginStateListener hands one to
        // CorePlatform instead, so the two are separate settings.
        lite.setOnLoginStateListener(listener);
    }

    @Override
    public List<Account> getAccountHistory(Context context) {
        return lite.getAccountHistory(context);
    }

    @Override
    public boolean removeAccount(Context context, Account account) {
        // Returns the lite delegate's own success flag for the removal.
        return lite.removeAccount(context, account);
    }

    @Override
    public Account getLastLoginAccount(Context context) {
        // Read from the lite delegate, whereas SdkManager.getLastAccount reads CorePlatform's
        // stored account.
        return lite.getLastLoginAccount(context);
    }

    @Override
    public void updateNickName(Context context, String nickname, boolean showLoading, EvdavanPlatform.OnAccountInfoUpdateListener listener) {
        // The update reports 0, 1 or 2 through the listener; showLoading goes through unchanged.
        lite.updateNickName(context, nickname, showLoading, listener);
    }

    @Override
    public void updateAvatarImg(Context context, String url, boolean showLoading, EvdavanPlatform.OnAccountInfoUpdateListener listener) {
        lite.updateAvatarImg(context, url, showLoading, listener);
    }

    @Override
    public void checkUsername(Context context, String username, EvdavanResponseCallback<Object> callback) {
        lite.checkUsername(context, username, callback);
    }

    @Override
    public void sendPhoneCaptcha(Context context, int sendType, EvdavanResponseCallback<Object> callback) {
        // The two sendPhoneCaptcha overloads differ only in whether a country id and phone number
        // are passed in.
        lite.sendPhoneCaptcha(context, sendType, callback);
    }

    @Override
    public void sendPhoneCaptcha(Context context, String countryId, String phoneNumber, int sendType, EvdavanResponseCallback<Object> callback) {
        lite.sendPhoneCaptcha(context, countryId, phoneNumber, sendType, callback);
    }

    @Override
    public void checkPhoneCaptchaAndChangeBind(Context context, String password, String code, String phoneNumber, EvdavanResponseCallback<Object> callback) {
        // This one changes an existing phone binding, while checkPhoneCaptchaAndBind below creates
        // one; both pass password, code and number unchanged.
        lite.checkPhoneCaptchaAndChangeBind(context, password, code, phoneNumber, callback);
    }

    @Override
    public void checkPhoneCaptchaAndBind(Context context, String password, String code, String phoneNumber, EvdavanResponseCallback<Object> callback) {
        lite.checkPhoneCaptchaAndBind(context, password, code, phoneNumber, callback);
    }

    @Override
    public void checkPhoneCaptcha(Context context, String captcha, EvdavanResponseCallback<Object> callback) {
        lite.checkPhoneCaptcha(context, captcha, callback);
    }

    @Override
    public void addContactInfo(Context context, String code, String phoneNumber, String email, EvdavanResponseCallback<Object> callback) {
        lite.addContactInfo(context, code, phoneNumber, email, callback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the lite delegate receives activity results through this class; the game delegate
        // is not given them.
        lite.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void getAuthPhoneInfo(Context context, GenTokenListener listener, int timeout) {
        // Both carrier-auth calls pass the timeout through unchanged, so its unit is the one the
        // GenTokenListener library expects.
        lite.getAuthPhoneInfo(context, listener, timeout);
    }

    @Override
    public void startLoginAuth(Context context, GenTokenListener listener, int timeout) {
        lite.startLoginAuth(context, listener, timeout);
    }

    @Override
    public void getUserInfo(Context context, EvdavanResponseCallback<Account> callback) {
        lite.getUserInfo(context, callback);
    }

    @Override
    public void selfFreezeCheck(Context context, EvdavanResponseCallback<Void> r) {
        // Checks self-freeze for the current account; the result comes through the callback.
        lite.selfFreezeCheck(context, r);
    }

    @Override
    public void selfFreezeDo(Context context, String reason, int day, EvdavanResponseCallback<String> r) {
        lite.selfFreezeDo(context, reason, day, r);
    }

    @Override
    public void selfFreezeDo(Context context, String loginAc, String reason, int day, EvdavanResponseCallback<String> r) {
        // The same as the overload above but with an explicit login account; day goes through
        // unchanged.
        lite.selfFreezeDo(context, loginAc, reason, day, r);
    }

    @Override
    public void getOnlineDevices(Context context, String index, EvdavanResponseCallback<List<OnlineDevice>> callback) {
        // The index string is passed through as given to page the device list.
        lite.getOnlineDevices(context, index, callback);
    }

    @Override
    public void offLineOneDevice(Context context, String devicesId, String sessionId, EvdavanResponseCallback<Void> callback) {
        lite.offLineOneDevice(context, devicesId, sessionId, callback);
    }

    @Override
    public void queryLocksInfo(Context context, long gameId, EvdavanResponseCallback<SecurityLockInfo> r) {
        // These lock calls take gameId as an argument, separate from the id stored through
        // SdkConfig.setGameId.
        lite.queryLocksInfo(context, gameId, r);
    }

    @Override
    public void addAuthDeviceWithCaptcha(Context context, String code, EvdavanResponseCallback<StandardTimeInfo> r) {
        lite.addAuthDeviceWithCaptcha(context, code, r);
    }

    @Override
    public void updateUserLockSwitch(Context context, int switchStatus, EvdavanResponseCallback<Void> r) {
        // The switch status and the sub-lock state and type go through as raw ints, with no
        // checking here.
        lite.updateUserLockSwitch(context, switchStatus, r);
    }

    @Override
    public void updateUserSubLockType(Context context, int state, int type, EvdavanResponseCallback<Void> r) {
        lite.updateUserSubLockType(context, state, type, r);
    }

    @Override
    public void validateAuthDevice(Context context, long gameId, EvdavanResponseCallback<Void> r) {
        lite.validateAuthDevice(context, gameId, r);
    }

    @Override
    public void resetAuthorizationCode(Context context, EvdavanResponseCallback<SecurityAuthCodeInfo> r) {
        // Reset, close and modify each return the updated SecurityAuthCodeInfo through the
        // callback.
        lite.resetAuthorizationCode(context, r);
    }

    @Override
    public void closeAuthorizationCode(Context context, EvdavanResponseCallback<SecurityAuthCodeInfo> r) {
        lite.closeAuthorizationCode(context, r);
    }

    @Override
    public void modifyAuthorizationCodeWithLockType(Context context, int state, int type, EvdavanResponseCallback<SecurityAuthCodeInfo> r) {
        lite.modifyAuthorizationCodeWithLockType(context, state, type, r);
    }

    @Override
    public void initLockOneKeyCode(Context context, EvdavanResponseCallback<Void> r) {
        lite.initLockOneKeyCode(context, r);
    }

    @Override
    public void queryCodeUnlockRequest(Context context, long gameId, EvdavanResponseCallback<OneKeyCodeInfo> r) {
        lite.queryCodeUnlockRequest(context, gameId, r);
    }

    @Override
    public void fetchStandardTimestamp(Context context, long gameId, EvdavanResponseCallback<StandardTimeInfo> r) {
        lite.fetchStandardTimestamp(context, gameId, r);
    }

    @Override
    public void unlockWithMethod(Context context, long gameId, String code, int type, String deviceId, EvdavanResponseCallback<UnlockInfo> r) {
        // Code, method type and device id pass through unchanged; the outcome arrives as
        // UnlockInfo.
        lite.unlockWithMethod(context, gameId, code, type, deviceId, r);
    }

    @Override
    public void refuseUnlockOneKey(Context context, long gameId, String deviceId, EvdavanResponseCallback<Void> r) {
        lite.refuseUnlockOneKey(context, gameId, deviceId, r);
    }

    @Override
    public void fetchUnlockDynamicCode(Context context, long gameId, long interval, EvdavanResponseCallback<String> r) {
        // The interval is passed through as a long, unchanged; the dynamic code comes back as a
        // String.
        lite.fetchUnlockDynamicCode(context, gameId, interval, r);
    }
}
