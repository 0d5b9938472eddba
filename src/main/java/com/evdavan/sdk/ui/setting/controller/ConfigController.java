package com.evdavan.sdk.ui.setting.controller;

import android.content.Context;

import com.evdavan.sdk.bean.CountryCode;
import com.evdavan.sdk.ui.setting.recovery.ConfigCache;

import java.util.ArrayList;

/**
 * The lite API's entry to ConfigCache.
 */
public class ConfigController {
    private static final ConfigController instance = new ConfigController();

    private ConfigController() {
    }

    public static ConfigController getInstance() {
        return instance;
    }

    /**
     * Loads the country codes once and saves them in AppPreferences; the callback may be null.
     */
    public void loadCountryCodes(Context context, ConfigCache.LoadCallback<ArrayList<CountryCode>> callback) {
        ConfigCache.getInstance().loadCountryCodes(context, callback);
    }

    /**
     * Loads the app config, country codes and third-party addresses in the background.
     */
    public void updateConfigs(Context context) {
        ConfigCache.getInstance().preloadConfig(context);
    }
}
