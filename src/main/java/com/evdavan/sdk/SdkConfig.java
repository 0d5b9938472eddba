package com.evdavan.sdk;

import android.content.Context;

/**
 * The lite API's name for EvdavanConfig: every member delegates and no state is kept here.
 */
public class SdkConfig {
    private static final SdkConfig instance = new SdkConfig();

    private SdkConfig() {
    }

    public static SdkConfig getInstance() {
        return instance;
    }

    private EvdavanConfig config() {
        return EvdavanConfig.getInstance();
    }

    public boolean isPassportEnabled(Context context) {
        return config().isWmPassportEnabled(context);
    }

    public boolean shouldShowFastLogin(Context context) {
        return config().shouldShowFastLogin(context);
    }

    public String getAdTitle(Context context) {
        return config().getAdTitle(context);
    }

    public String getAdContent(Context context) {
        return config().getAdContent(context);
    }

    /**
     * The carrier one-key login app id; the server sends it as the ad title.
     */
    public String getOneKeyLoginAppId(Context context) {
        return getAdTitle(context);
    }

    public String getOneKeyLoginAppKey(Context context) {
        return getAdContent(context);
    }

    /**
     * The game whose security lock the lite calls act on.
     */
    public void setGameId(long gameId) {
        config().setGameId(gameId);
    }

    public long getGameId() {
        return config().getGameId();
    }

    /**
     * The user's otp key, still encrypted; null when none was saved.
     */
    public String getOtpKey(Context context, long userId) {
        return config().getOtpKey(context, userId);
    }

    public void saveOtpKey(long userId, String otpKey) {
        config().setOtpKey(userId, otpKey);
    }
}
