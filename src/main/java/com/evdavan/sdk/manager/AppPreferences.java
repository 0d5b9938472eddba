/*
 * Reads and writes the SDK's settings in one private SharedPreferences file, opened through the
 * application context on every call. Strings and JSON go through putString and getString. Objects
 * are serialized with a new Gson each time and read back through a TypeToken, while booleans, ints
 * and longs use the typed accessors. All writes use apply. The nested LoginSettings and
 * MessagePreferences share the same file for new-message flags, per-session drafts and read
 * markers, and the tips fetch time.
 */
package com.evdavan.sdk.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evdavan.sdk.bean.AppInfo;
import com.evdavan.sdk.bean.CountryCode;
import com.evdavan.sdk.bean.WebViewUrl;
import com.pwrd.google.gson.Gson;
import com.pwrd.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The SDK's saved settings, in one preferences file. Objects are kept as JSON written by a plain Gson.
 */
public class AppPreferences {
    /**
     * Every key below, including those of the nested classes, lives under this one file name;
     * changing it leaves all stored settings behind in the old file.
     */
    private static final String FILE = "evdavan_sdk_preferences";
    // Set when new system messages arrive, cleared when the session list is opened.
    private static final String KEY_HAS_NEW_MESSAGE = "has_new_message";

    private static final AppPreferences instance = new AppPreferences();

    private final LoginSettings loginSettings = new LoginSettings();
    private final MessagePreferences messagePreferences = new MessagePreferences();

    private AppPreferences() {
    }

    public static AppPreferences getInstance() {
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        // The application context is used so the same file is reached whatever Context a caller
        // passes in.
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static void putString(Context context, String key, String value) {
        // apply updates memory at once and disk in the background, so a read right after sees the
        // new value.
        prefs(context).edit().putString(key, value).apply();
    }

    private static String getString(Context context, String key) {
        // A missing key reads as null, never as an empty string, and fromJson relies on that.
        return prefs(context).getString(key, null);
    }

    private static <T> T fromJson(Context context, String key, TypeToken<T> type) {
        String json = getString(context, key);
        // A missing key returns null without parsing, while malformed stored JSON makes Gson
        // throw.
        return json == null ? null : new Gson().<T>fromJson(json, type.getType());
    }

    public boolean isActivated(Context context) {
        return getBooleanPref(context, "activated", false);
    }

    public void setActivated(Context context, boolean activated) {
        putBooleanPref(context, "activated", activated);
    }

    public void saveAppInfo(Context context, AppInfo appInfo) {
        putString(context, "app_info", new Gson().toJson(appInfo));
    }

    public AppInfo getAppInfo(Context context) {
        return fromJson(context, "app_info", new TypeToken<AppInfo>() {});
    }

    public void saveCountryCodes(Context context, ArrayList<CountryCode> countryCodes) {
        putString(context, "country_codes", new Gson().toJson(countryCodes));
    }

    /**
     * Empty until the server's list was saved (the login page's adapter needs a list).
     */
    public ArrayList<CountryCode> getCountryCodes(Context context) {
        ArrayList<CountryCode> codes = fromJson(context, "country_codes", new TypeToken<ArrayList<CountryCode>>() {});
        // A missing key gives a new empty list, never null.
        return codes == null ? new ArrayList<CountryCode>() : codes;
    }

    public void saveWebUrlConfig(Context context, WebViewUrl webViewUrl) {
        putString(context, "web_url_config", new Gson().toJson(webViewUrl));
    }

    /**
     * The login options the server allows, in its order.
     */
    public void saveLoginConfig(Context context, ArrayList<Integer> loginOptions) {
        // A null list stores a null string, which SharedPreferences treats as removing the key, so
        // getLoginOptionConfig then returns null.
        putString(context, "login_options", loginOptions == null ? null : new Gson().toJson(loginOptions));
    }

    public int[] getLoginOptionConfig(Context context) {
        // Saved as a JSON array such as [3,1,2] and read back as int[] {3,1,2}, or null if never
        // saved.
        return fromJson(context, "login_options", new TypeToken<int[]>() {});
    }

    public void saveQqAppId(Context context, String appId) {
        putString(context, "qq_app_id", appId);
    }

    public String getQqAppId(Context context) {
        return getString(context, "qq_app_id");
    }

    public void saveSinaAppKey(Context context, String appKey) {
        putString(context, "sina_app_key", appKey);
    }

    public String getSinaAppKey(Context context) {
        return getString(context, "sina_app_key");
    }

    public void saveWeixinAppId(Context context, String appId) {
        putString(context, "weixin_app_id", appId);
    }

    public String getWeixinAppId(Context context) {
        return getString(context, "weixin_app_id");
    }

    public void saveThirdLoginProtocolStatus(Context context, boolean accepted) {
        putBooleanPref(context, "third_login_protocol", accepted);
    }

    public boolean isThirdLoginProtocolAccepted(Context context) {
        return getBooleanPref(context, "third_login_protocol", false);
    }

    public void saveQrAccountPlatform(Context context, int platform) {
        // Stored as an int that reads back as 0 when absent, so an unsaved value looks the same as
        // a saved 0.
        putIntPref(context, "qr_account_platform", platform);
    }

    public int getQrAccountPlatform(Context context) {
        return getIntPref(context, "qr_account_platform", 0);
    }

    public void saveQrAccountAppId(Context context, int appId) {
        putIntPref(context, "qr_account_app_id", appId);
    }

    public int getQrAccountAppId(Context context) {
        return getIntPref(context, "qr_account_app_id", 0);
    }

    public void saveOneKeyLoginInfo(Context context, String json) {
        putString(context, "one_key_login_info", json);
    }

    public String getOneKeyLoginInfo(Context context) {
        return getString(context, "one_key_login_info");
    }

    public void saveTaptapClientId(Context context, String clientId) {
        putString(context, "taptap_client_id", clientId);
    }

    /**
     * These typed accessors are public and also back the fixed-key flags above, so callers can
     * store under any key in the same file.
     */
    public void putBooleanPref(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public boolean getBooleanPref(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public void putIntPref(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public int getIntPref(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    /**
     * The user's security-lock otp key, as the server sent it (encrypted).
     */
    public void saveOtpKey(Context context, long userId, String otpKey) {
        // Keyed per user: user 42 gets otp_key_42, so several accounts on one device keep separate
        // keys.
        putString(context, "otp_key_" + userId, otpKey);
    }

    public String getOtpKey(Context context, long userId) {
        return getString(context, "otp_key_" + userId);
    }

    public LoginSettings getLoginSettings() {
        return loginSettings;
    }

    public MessagePreferences getMessagePreferences() {
        return messagePreferences;
    }

    /**
     * The two flags behind the float button's new-message dot.
     */
    public static class LoginSettings {

        /**
         * True while new system messages wait unread (the flag MessagePreferences.setHasNewMessage writes).
         */
        public boolean isLocalLoginAvailable(Context context) {
            // Reads false when the flag was never written.
            return prefs(context).getBoolean(KEY_HAS_NEW_MESSAGE, false);
        }

        /**
         * Set when new message tips arrive, cleared once the session list was fetched.
         */
        public void setCacheEnabled(Context context, boolean enabled) {
            // This key differs from the one isLocalLoginAvailable reads, so the two flags are
            // independent; isCacheEnabled reads this one back, defaulting to false.
            prefs(context).edit().putBoolean("new_message_tips", enabled).apply();
        }

        public boolean isCacheEnabled(Context context) {
            return prefs(context).getBoolean("new_message_tips", false);
        }
    }

    public static class MessagePreferences {

        /**
         * An empty draft removes the saved one.
         */
        public void saveDraft(Context context, long sessionId, String draft) {
            // TextUtils.isEmpty covers both null and "", so either one removes draft_<sessionId>
            // instead of storing an empty value.
            if (TextUtils.isEmpty(draft)) {
                prefs(context).edit().remove("draft_" + sessionId).apply();
            } else {
                putString(context, "draft_" + sessionId, draft);
            }
        }

        public String getDraft(Context context, long sessionId) {
            return getString(context, "draft_" + sessionId);
        }

        public void saveLastReadMessageId(Context context, long sessionId, long messageId) {
            // Keyed per session, so session 7 writes last_read_message_7.
            prefs(context).edit().putLong("last_read_message_" + sessionId, messageId).apply();
        }

        public void saveLastMessageId(Context context, long sessionId, long messageId) {
            // Delegates to saveLastReadMessageId, so both store under
            // last_read_message_<sessionId>.
            saveLastReadMessageId(context, sessionId, messageId);
        }

        public void setHasNewMessage(Context context, boolean hasNew) {
            prefs(context).edit().putBoolean(KEY_HAS_NEW_MESSAGE, hasNew).apply();
        }

        /**
         * The update time of the last message tips fetched, the cursor for the next fetch.
         */
        public void saveMessageTime(Context context, long time) {
            prefs(context).edit().putLong("message_time", time).apply();
        }

        public long getMessageTime(Context context) {
            // Returns 0 until a time has been saved.
            return prefs(context).getLong("message_time", 0);
        }
    }
}
