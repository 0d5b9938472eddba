package com.evdavan.sdk.manager;

import android.content.Context;

import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.bean.CountryCode;

import java.util.ArrayList;

/**
 * The lite API's view of the saved settings in AppPreferences.
 */
public class CacheManager {
    private static final CacheManager instance = new CacheManager();

    private CacheManager() {
    }

    public static CacheManager getInstance() {
        return instance;
    }

    /**
     * Null until the country codes were loaded once.
     */
    public ArrayList<CountryCode> getCountryCodeList(Context context) {
        ArrayList<CountryCode> codes = AppPreferences.getInstance().getCountryCodes(context);
        return codes.isEmpty() ? null : codes;
    }

    /**
     * Saves the user's (encrypted) otp key and refreshes the copy EvdavanConfig keeps in memory.
     */
    public void saveOtpKey(Context context, long userId, String otpKey) {
        AppPreferences.getInstance().saveOtpKey(context, userId, otpKey);
        EvdavanConfig.getInstance().setOtpKey(userId, otpKey);
    }
}
