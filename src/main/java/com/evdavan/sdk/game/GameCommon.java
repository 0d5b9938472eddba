/*
 * Declares the game-facing calls as one contract. These cover reading the current account and its
 * bind, identification and temporary flags, starting login through several overloads, opening
 * account, customer and policy screens, paying an order, real-name checks, QR-code scanning and
 * validation, and account authorization. Asynchronous outcomes arrive through listener types
 * nested in EvdavanPlatform, and a handful of queries return a value directly. Every method takes
 * a Context first except setLoginListener, setOnRegisterSuccessListener and setCloudGameMode.
 */
package com.evdavan.sdk.game;

import android.content.Context;

import com.evdavan.pay.bean.EvdavanOrder;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.common.ThirdPlatform;
import com.evdavan.sdk.lite.params.AuthType;

/**
 * The game API: login, account, pay, real-name and scan code. GameCommonImpl implements it and
 * EvdavanPlatform hands every call on to that one instance.
 */
public interface GameCommon {
    Account getCurrentAccount(Context context);

    int getLoginStatus(Context context);

    void setLoginListener(EvdavanPlatform.OnLoginListener listener);

    void setOnRegisterSuccessListener(EvdavanPlatform.OnRegisterSuccessListener listener);

    /**
     * Four overloads cover every combination of an optional per-call listener and an optional
     * auto-login flag.
     */
    void loginForGame(Context context);

    void loginForGame(Context context, boolean isSupportAutoLogin);

    void loginForGame(Context context, EvdavanPlatform.OnLoginListener listener);

    void loginForGame(Context context, EvdavanPlatform.OnLoginListener listener, boolean isSupportAutoLogin);

    void logoutAccount(Context context);

    void startAccountHome(Context context);

    void startAccountManage(Context context);

    void startChangePassword(Context context);

    void startAccountForum(Context context);

    void startCustomerForum(Context context);

    void startCustomer(Context context);

    /**
     * The only payment entry point here takes an order bean and a process listener;
     * setQRCodePayMode beside it takes a boolean for the QR-code open mode.
     */
    void payment(Context context, EvdavanOrder order, EvdavanPlatform.OnPayProcessListener listener);

    void setQRCodePayMode(Context context, boolean isQrOpenMode);

    void doEvdavanLogin(Context context);

    /**
     * doEvdavanLogin has three overloads: plain, with a full-screen flag, or with a per-call
     * listener; doWanmeiLogin at the end has the same three shapes.
     */
    void doEvdavanLogin(Context context, boolean isFullScreen);

    void doEvdavanLogin(Context context, EvdavanPlatform.OnLoginListener onLoginListener);

    void doThirdLogin(Context context, ThirdPlatform thirdPlatform, EvdavanPlatform.OnLoginListener listener);

    void getValidAccount(Context context, EvdavanPlatform.OnValidAccountListener listener);

    String getExternalInviteUrl(Context context);

    boolean isHasBindCellphone(Context context);

    boolean isHasBindEmail(Context context);

    boolean isHasIdentification(Context context);

    /**
     * Four identification overloads pair either listener type (plain outcome or state) with or
     * without the isNeedRole flag; realNameAuthentication takes only the state listener.
     */
    void identification(Context context, EvdavanPlatform.OnIdentificationListener listener);

    void identification(Context context, boolean isNeedRole, EvdavanPlatform.OnIdentificationListener listener);

    void identification(Context context, EvdavanPlatform.OnIdentificationStateListener listener);

    void identification(Context context, boolean isNeedRole, EvdavanPlatform.OnIdentificationStateListener listener);

    void realNameAuthentication(Context context, EvdavanPlatform.OnIdentificationStateListener listener);

    void verifyPhoneState(Context context);

    void openPolicyOnWebView(Context context, String url);

    void setSimulatorLogin(Context context, boolean isSimulatorLogin);

    boolean isSimulatorLogin(Context context);

    int getQRCodeAccountPlatform(Context context);

    void loadBigRState(Context context, EvdavanPlatform.OnBigRQueryStateListener listener);

    void showBigRService(Context context);

    String showWmPassport(Context context);

    void gameBindWmPassport(Context context, EvdavanPlatform.OnBindWmPassportListener listener);

    void setCloudGameMode(boolean isCloudGameMode);

    /**
     * authAccount comes with and without a token string, and AuthType picks phone or identity
     * authentication.
     */
    void authAccount(Context context, AuthType type, EvdavanPlatform.OnAuthListener onAuthListener);

    void authAccount(Context context, AuthType type, String token, EvdavanPlatform.OnAuthListener onAuthListener);

    boolean isCurrentAccountTemporary(Context context);

    void startBindOrChangeBindPhone(Context context);

    void startBindPhone(Context context);

    void startBindPhone(Context context, EvdavanPlatform.OnBindPhoneListener listener);

    /**
     * Role id and name are strings while the server id is an int, so a game passes its server
     * identifier in numeric form.
     */
    void setRoleAndServer(Context context, String roleId, String roleName, int serverId, String serverName);

    void startScanCode(Context context);

    void validateQrCode(Context context, String qrCode);

    /**
     * validateQrCode can be called with or without a listener, while startScanCode takes neither a
     * code nor a listener.
     */
    void validateQrCode(Context context, String qrCode, EvdavanPlatform.OnQrCodeValidateListener listener);

    void queryAuthResult(Context context, String token, EvdavanPlatform.OnQueryAuthResultListener listener);

    void doWanmeiLogin(Context context);

    void doWanmeiLogin(Context context, EvdavanPlatform.OnLoginListener onLoginListener);

    void doWanmeiLogin(Context context, boolean isFullScreen);
}
