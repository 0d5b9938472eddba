package com.evdavan.sdk;

import android.content.Context;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.lite.OnLiteLoginStateListener;

/**
 * The lite API's name for CorePlatform: every member delegates and no state is kept here.
 */
public class SdkManager {
    private static final SdkManager instance = new SdkManager();

    private SdkManager() {
    }

    public static SdkManager getInstance() {
        return instance;
    }

    private CorePlatform core() {
        return CorePlatform.getInstance();
    }

    public Account getCurrentAccount(Context context) {
        return core().getCurrentAccount(context);
    }

    /**
     * Ends the current session in memory and clears the account's current flag; the caller deletes the row.
     */
    public void clearCurrentAccount(Context context) {
        core().clearAccount(context, core().getCurrentAccount(context));
    }

    public Account getLastAccount(Context context) {
        return core().getStoredAccount(context);
    }

    /**
     * The key the server's encrypted fields are decrypted with: the last 16 characters of the app key.
     */
    public String getSecretKey(Context context) {
        return core().getAppKeySuffix(context);
    }

    public String getAppKey(Context context) {
        return core().getAppKey(context);
    }

    public boolean isAppInfoValid(Context context) {
        return core().ensureAppInfo(context);
    }

    public void logout(Context context) {
        core().logout(context);
    }

    /**
     * In lite mode the game draws its own UI, so a login success opens no SDK account screen.
     */
    public void setLiteMode(boolean liteMode) {
        core().setPendingFlag(liteMode);
    }

    public void setOnLiteLoginStateListener(OnLiteLoginStateListener listener) {
        core().setLiteLoginStateListener(listener);
    }

    public boolean shouldShowFloatView(Context context) {
        return FloatViewManager.getInstance().shouldShowFloatView(context);
    }
}
