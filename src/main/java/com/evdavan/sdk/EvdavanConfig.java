/*
 * Holds server-delivered configuration in memory and persists selected fields to preferences
 * through saveUserInfo, so readers such as getAdConfig and isWmPassportEnabled fall back to stored
 * values before the config arrives. It decides once per process, by a carrier-specific
 * probability, whether one-key fast login is offered. It also caches the client id and a single
 * user's OTP key in memory.
 */
package com.evdavan.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.evdavan.pay.util.DeviceUtil;
import com.evdavan.sdk.bean.OneKeySmsLogin;
import com.evdavan.sdk.bean.ServerConfig;
import com.evdavan.sdk.bean.UserAuthResult2;
import com.evdavan.sdk.manager.AppPreferences;
import com.evdavan.sdk.net.GsonHelper;
import com.evdavan.sdk.util.Logger;

public class EvdavanConfig {
    private boolean enabled;
    private ServerConfig userInfo;
    private boolean fastLoginChecked;

    private EvdavanConfig() {
    }

    public static EvdavanConfig getInstance() {
        return EvdavanConfigHolder.INSTANCE;
    }

    /**
     * Holder idiom: the instance is created lazily on first getInstance, and the JVM's class
     * initialization makes that creation thread-safe.
     */
    private static class EvdavanConfigHolder {
        private static final EvdavanConfig INSTANCE = new EvdavanConfig();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getAdTitle(Context context) {
        OneKeySmsLogin login = getAdConfig(context);
        if (login == null) {
            return null;
        }
        return login.getTitle();
    }

    public String getAdContent(Context context) {
        OneKeySmsLogin login = getAdConfig(context);
        if (login == null) {
            return null;
        }
        return login.getContent();
    }

    public OneKeySmsLogin getAdConfig(Context context) {
        // The in-memory config wins; only when it lacks one-key login data is the JSON stored by
        // saveUserInfo parsed instead.
        OneKeySmsLogin login = null;
        if (userInfo != null) {
            login = userInfo.getOneKeySmsLogin();
        }
        if (login == null) {
            String smsLoginInfo = AppPreferences.getInstance()
                    .getOneKeyLoginInfo(context);
            if (smsLoginInfo != null) {
                login = GsonHelper.fromJson(smsLoginInfo, OneKeySmsLogin.class);
            }
        }
        return login;
    }

    /**
     * 保存是否全屏信息
     */
    public void setFullScreen(Context context, boolean isFullScreen) {
        AppPreferences.getInstance().putBooleanPref(context, "isFullScreen", isFullScreen);
    }

    public boolean isFullScreen(Context context) {
        // Defaults to true when the preference was never written.
        return AppPreferences.getInstance().getBooleanPref(context, "isFullScreen", true);
    }

    private int clientId = -1;

    public int getClientId(Context context) {
        // If the preference is absent the value stays -1 and is read again on every call; once a
        // value is found, later saveUserInfo writes do not refresh this field.
        if (clientId == -1) {
            clientId = AppPreferences.getInstance().getIntPref(context, "evdavan_preference_wm_oauth2_client_id", -1);
        }
        return clientId;
    }

    public ServerConfig getUserInfo() {
        return userInfo;
    }

    public void saveUserInfo(Context context, ServerConfig info) {
        // info must be non-null, since its getters are called below.
        this.userInfo = info;
        AppPreferences.getInstance().putIntPref(context, "evdavan_preference_request_phone_state", info.getImei());
        AppPreferences.getInstance().putIntPref(context, "evdavan_preference_wm_oauth2_client_id", info.getWmOauth2ClientId());
        AppPreferences.getInstance().saveTaptapClientId(context, info.getTaptapClientId());
        // The one-key login JSON is overwritten only when present, so an older stored value
        // survives a config without it.
        if (info.getOneKeySmsLogin() != null) {
            AppPreferences.getInstance().saveOneKeyLoginInfo(context, GsonHelper.toJson(info.getOneKeySmsLogin()));
        }
        AppPreferences.getInstance().putIntPref(context, "evdavan_activity_wm_passport_switch", info.getActivityWmPassportSwitch());
    }

    private boolean firstCheck = true;

    /**
     * 是否能展示一键登陆，只在第一次调用时计算
     */
    public boolean shouldShowFastLogin(Context context) {
        // Evaluated only on the first call: a call made before saveUserInfo returns false for the
        // rest of the process, and the random draw is not repeated.
        if (firstCheck) {
            firstCheck = false;
            fastLoginChecked = checkFastLoginProbability(context);
        }
        return fastLoginChecked;
    }

    /**
     * Dialogs and login screens take the one-fast window flags exactly when fast login is shown.
     */
    public boolean shouldApplyWindowFlags(Context context) {
        return shouldShowFastLogin(context);
    }

    /**
     * 按运营商对应的概率决定是否显示快速登陆
     *
     * @return 返回true显示快速登陆，否则不显示
     */
    public boolean checkFastLoginProbability(Context context) {
        if (userInfo == null) {
            Logger.warn("EvdavanConfig", "checkShowFastLogin: checkShowFastLogin is null");
            return false;
        }
        // Fast login requires login option 15 in the server's option list.
        if (userInfo.getLoginOptionConfig() == null || !userInfo.getLoginOptionConfig().contains(15)) {
            Logger.warn("EvdavanConfig", "checkShowFastLogin: not contains config of onFastLogin");
            return false;
        }
        if (userInfo.getOneKeySmsLogin() == null) {
            Logger.warn("EvdavanConfig", "checkShowFastLogin: OneKeySmsLogin is null");
            return false;
        }
        //以"-"分隔的各运营商概率
        String probabilityStr = userInfo.getOneKeySmsLogin().getProbability();
        if (TextUtils.isEmpty(probabilityStr)) {
            Logger.warn("EvdavanConfig", "checkShowFastLogin: probabilityStr is empty");
            return false;
        }
        // For "30-50-70" and carrier 2, the probability is 50 and the draw is 0 to 99, so the
        // feature shows for 51 of 100 draws. Carrier 0 uses the first entry, while any carrier
        // outside 1 to the entry count gives false.
        String[] probArray = probabilityStr.split("-");
        int carrier = DeviceUtil.getCarrier(context);
        Logger.info("EvdavanConfig", "checkShowFastLogin: carrierInt is " + carrier);
        int probability = 0;
        boolean showCp = false;
        if (carrier > 0 && carrier <= probArray.length) {
            // A non-numeric entry makes Integer.parseInt throw NumberFormatException.
            probability = Integer.parseInt(probArray[carrier - 1]);
            int rand = (int) (Math.random() * 100);
            Logger.info("EvdavanConfig", "checkShowFastLogin: randomNum = " + rand);
            showCp = rand <= probability;
        } else if (carrier == 0) {
            probability = Integer.parseInt(probArray[0]);
            int rand = (int) (Math.random() * 100);
            Logger.info("EvdavanConfig", "checkShowFastLogin: randomNum = " + rand);
            showCp = rand <= probability;
        }
        Logger.info("EvdavanConfig", "checkShowFastLogin: carrier = " + carrier +  " -- probability ="  + probability);
        return showCp;
    }

    private UserAuthResult2 configInfo;

    public void setConfigInfo(UserAuthResult2 info) {
        this.configInfo = info;
    }

    public UserAuthResult2 getConfigInfo() {
        return configInfo;
    }

    public boolean isWmPassportEnabled(Context context) {
        // Without in-memory config, the stored switch is used, defaulting to 0 (off).
        if (userInfo != null) {
            return userInfo.getActivityWmPassportSwitch() == 1;
        } else {
            return AppPreferences.getInstance().getIntPref(context, "evdavan_activity_wm_passport_switch", 0) == 1;
        }
    }

    private Pair<Long, String> cachedOtpKey;

    public String getOtpKey(Context context, long userId) {
        // A single-entry cache keyed by userId. A different user reloads from preferences and
        // replaces the entry.
        if (cachedOtpKey != null && cachedOtpKey.first == userId) {
            return cachedOtpKey.second;
        }
        // A null value from preferences is cached as well, so the same user id keeps returning
        // null without rereading.
        String value = AppPreferences.getInstance().getOtpKey(context, userId);
        cachedOtpKey = new Pair<>(userId, value);
        return cachedOtpKey.second;
    }

    public void setOtpKey(long userId, String otpKey) {
        // Only the memory cache changes; preferences are not written here.
        cachedOtpKey = new Pair<>(userId, otpKey);
    }

    private long gameId;

    public void setGameId(long gameId) {
        this.gameId = gameId;
    }

    public long getGameId() {
        return gameId;
    }

    private int cachedPhoneType = -1;
}
