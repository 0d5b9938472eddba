/*
 * Gathers static helpers the SDK's screens share: string constants for the fields and values of
 * tracking events, resource lookups by name that all go to ResourceUtil, builders of the base
 * event map, and helpers that show an account. Each event builder starts from
 * getBaseParams(Context), which reads the app info and the current account from the CorePlatform
 * singleton; the other builders delegate to it and then add or replace single fields. Many methods
 * have the same body as another and are aliases, so a change to getBaseParams or getDisplayName
 * reaches every alias. The class keeps no state beyond its constants.
 */
package com.evdavan.sdk.common;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.AppInfo;
import com.evdavan.sdk.util.ResourceUtil;
import com.evdavan.sdk.util.StringUtils;

import java.util.HashMap;

/**
 * Resource lookups by name, the base fields of every tracking event, the login method an account
 * stands for, and how a stored account is shown.
 */
public class CommonParams {

    // "accountType" of the login events: how the login was started
    public static final String LOGIN_TYPE = "login";
    /**
     * Several constants in this class share a string, so two names can compare equal, e.g.
     * LOGIN_TYPE and SOURCE_LOGIN are both "login".
     */
    public static final String LOGIN_TYPE_TOKEN = "token";
    public static final String LOGIN_TYPE_AUTO = "auto";
    public static final String FAST_LOGIN_TYPE = "fast";
    public static final String QR_CODE_LOGIN_TYPE = "qrcode";
    public static final String ACTION_LOGIN = "thirdLogin";

    // "type" of the login events: the login method
    public static final String LOGIN_PASSWORD = "password";
    /**
     * EVENT_PHONE and LOGIN_TYPE_PHONE hold the same string, so an event type and a login-screen
     * method can match by value.
     */
    public static final String LOGIN_EMAIL_OR_PHONE = "emailOrPhone";
    public static final String LOGIN_WECHAT = "wechat";
    public static final String LOGIN_QQ = "qq";
    public static final String LOGIN_WEIBO = "weibo";
    public static final String EVENT_SMS = "sms";
    public static final String EVENT_PHONE = "phone";
    public static final String EVENT_ACCOUNT = "account";
    public static final String EVENT_ONE_CLICK = "oneClick";
    public static final String EVENT_PHONE_LOGIN = "phoneLogin";
    /** The carrier one-key login, which adds the operator to its login events. */
    public static final String TYPE_ONE_FAST = EVENT_ONE_CLICK;

    /**
     * Map keys that callers add to the base map; they differ from the appId, userId and authScene
     * keys the builders below write.
     */
    public static final String KEY_ACCOUNT_TYPE = "accountType";
    public static final String KEY_FAIL_REASON = "failreason";
    public static final String ARG_IDENTIFICATION = "identification";

    // "source" values
    public static final String SOURCE = "setting";
    /**
     * Aliases such as DEFAULT_SOURCE and FACIAL_TYPE hold the very string of the constant they
     * name, so equals treats them as one value.
     */
    public static final String DEFAULT_SOURCE = SOURCE;
    public static final String SOURCE_LOGIN = "login";
    /** The source a login that needs a real-name check hands on; it is the login source. */
    public static final String FACIAL_TYPE = SOURCE_LOGIN;
    public static final String SET_PASSWORD_SOURCE = "setPassword";
    public static final String SOURCE_LOGIN_BIND_PHONE = "loginBindPhone";
    public static final String SOURCE_CONTACT_BIND_PHONE = "contactBindPhone";
    public static final String SOURCE_SETTING_BIND_PHONE = "settingBindPhone";
    public static final String SOURCE_CANCEL_BIND_PHONE = "cancelBindPhone";
    /** The "source" of the SDK's own login and logout events. */
    public static final String SDK_SOURCE = "evdavanSdk";

    // "type" of the link-phone confirmation event
    public static final String LINK_TYPE_BIND = "bind";
    public static final String LINK_TYPE_UNBIND = "unbind";
    public static final String LINK_TYPE_GAME_BIND = "gameBind";

    // login methods offered on the login screens
    public static final String LOGIN_TYPE_QR_CODE = QR_CODE_LOGIN_TYPE;
    /**
     * Apart from the e-mail, taptap and native entries these reuse the event strings, and
     * getAccountType returns values from this group or "guest".
     */
    public static final String LOGIN_TYPE_EMAIL = "email";
    public static final String LOGIN_TYPE_QQ = LOGIN_QQ;
    public static final String LOGIN_TYPE_WEIBO = LOGIN_WEIBO;
    public static final String LOGIN_TYPE_WECHAT = LOGIN_WECHAT;
    public static final String LOGIN_TYPE_TAPTAP = "taptap";
    public static final String LOGIN_TYPE_NATIVE = "wanmei";
    public static final String LOGIN_TYPE_PHONE = EVENT_PHONE;

    // "type" of the real-name view event
    public static final String TYPE_OVERSEA = "overseas";
    /**
     * Three names share "overseas" and two share "mainland"; any of them sends the same event
     * type.
     */
    public static final String TYPE_OVERSEAS = TYPE_OVERSEA;
    public static final String REAL_NAME_TYPE_OVERSEAS = TYPE_OVERSEA;
    public static final String TYPE_DOMESTIC = "mainland";
    public static final String REAL_NAME_TYPE_MAINLAND = TYPE_DOMESTIC;

    // ---- resources ----

    public static String getString(Context context, String name) {
        // Every name lookup in this group delegates to ResourceUtil; the methods below that only
        // call another one here give the same result.
        return ResourceUtil.getString(context, name);
    }

    public static String getResString(Context context, String name) {
        return getString(context, name);
    }

    public static String getLocalizedString(Context context, String name) {
        return getString(context, name);
    }

    public static int getStringId(Context context, String name) {
        // Looks the name up under the resource type "string", which gives the resource id rather
        // than the text.
        return ResourceUtil.getIdentifier(context, name, "string");
    }

    /** A colour value. */
    public static int getColor(Context context, String name) {
        return ResourceUtil.getColor(context, name);
    }

    /** A colour resource id. */
    public static int getColorId(Context context, String name) {
        return ResourceUtil.getIdentifier(context, name, "color");
    }

    public static int getDrawableId(Context context, String name) {
        return ResourceUtil.getDrawableId(context, name);
    }

    public static int getDrawableResId(Context context, String name) {
        return getDrawableId(context, name);
    }

    public static int getResDrawableId(Context context, String name) {
        return getDrawableId(context, name);
    }

    public static int getLayoutId(Context context, String name) {
        return ResourceUtil.getLayoutId(context, name);
    }

    public static int getLayoutResId(Context context, String name) {
        return getLayoutId(context, name);
    }

    public static int getLayoutRes(Context context, String name) {
        return getLayoutId(context, name);
    }

    public static int getViewId(Context context, String name) {
        return ResourceUtil.getId(context, name);
    }

    public static int getIdResId(Context context, String name) {
        return getViewId(context, name);
    }

    /**
     * The general lookup; type is the resource type name, such as "string" or "color" as
     * getStringId and getColorId pass it.
     */
    public static int getResourceId(Context context, String name, String type) {
        return ResourceUtil.getIdentifier(context, name, type);
    }

    public static int getResId(Context context, String name, String type) {
        return getResourceId(context, name, type);
    }

    public static int getStyleId(Context context, String name) {
        return ResourceUtil.getStyleId(context, name);
    }

    public static int getStyleRes(Context context, String name) {
        return getStyleId(context, name);
    }

    // ---- tracking ----

    /**
     * A new map with the fields every event carries: the app id and the current user id, when
     * known. Callers add their own fields.
     */
    public static HashMap<String, String> getBaseParams(Context context) {
        // A fresh map on each call, so a caller can add fields without changing another caller's
        // map.
        HashMap<String, String> params = new HashMap<String, String>();
        // Without a context the map stays empty: neither appId nor userId.
        if (context == null) {
            return params;
        }
        AppInfo appInfo = CorePlatform.getInstance().getAppInfo(context);
        // Each field is added only when its source exists; with no logged-in account the map holds
        // appId alone, e.g. {appId=1001}.
        if (appInfo != null) {
            params.put("appId", String.valueOf(appInfo.getAppId()));
        }
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        if (account != null) {
            params.put("userId", String.valueOf(account.getUserId()));
        }
        return params;
    }

    /** The base fields, with the SDK's last known context. */
    public static HashMap<String, String> getBaseParams() {
        // Uses the context CorePlatform holds; if that is null, the result is the empty map of the
        // null-context case.
        return getBaseParams(CorePlatform.getInstance().getContext());
    }

    /** The base fields, with the user id of the given account. */
    public static HashMap<String, String> getBaseParams(Account account) {
        HashMap<String, String> params = getBaseParams();
        // put replaces the current account's userId, so the event names the given account: current
        // user 42 and account 77 give userId=77, while a null account keeps 42.
        if (account != null) {
            params.put("userId", String.valueOf(account.getUserId()));
        }
        return params;
    }

    public static HashMap<String, String> buildAccountParams(Account account) {
        return getBaseParams(account);
    }

    public static HashMap<String, String> buildEventParams(Context context) {
        return getBaseParams(context);
    }

    public static HashMap<String, String> buildParams() {
        return getBaseParams();
    }

    public static HashMap<String, String> buildParams(Context context) {
        return getBaseParams(context);
    }

    public static HashMap<String, String> create() {
        return getBaseParams();
    }

    public static HashMap<String, String> createParams() {
        return getBaseParams();
    }

    public static HashMap<String, String> createParams(Context context) {
        return getBaseParams(context);
    }

    public static HashMap<String, String> fromContext(Context context) {
        return getBaseParams(context);
    }

    public static HashMap<String, String> getBaseEventParams(Context context) {
        return getBaseParams(context);
    }

    public static HashMap<String, String> getCommonParams() {
        return getBaseParams();
    }

    public static HashMap<String, String> getCommonParams(Context context) {
        return getBaseParams(context);
    }

    public static HashMap<String, String> getContextParams(Context context) {
        return getBaseParams(context);
    }

    public static HashMap<String, String> getDefaultParams() {
        return getBaseParams();
    }

    public static HashMap<String, String> getEventParams() {
        return getBaseParams();
    }

    public static HashMap<String, String> getParams(Context context) {
        return getBaseParams(context);
    }

    // the base fields under the names the account and auth screens use

    public static HashMap<String, String> getEventParams(Context context) {
        return getBaseParams(context);
    }

    public static HashMap<String, String> buildParams(Account account) {
        return getBaseParams(account);
    }

    public static HashMap<String, String> buildParams(long userId) {
        // userId is written even when it is 0 or negative, replacing any current user id.
        HashMap<String, String> params = getBaseParams();
        params.put("userId", String.valueOf(userId));
        return params;
    }

    public static HashMap<String, String> getUserParams(long userId) {
        return buildParams(userId);
    }

    public static HashMap<String, String> userParams(long userId) {
        return buildParams(userId);
    }

    public static HashMap<String, String> getAccountParams(Account account) {
        return getBaseParams(account);
    }

    public static HashMap<String, String> getCommonParams(Account account) {
        return getBaseParams(account);
    }

    public static HashMap<String, String> getBaseEventParams() {
        return getBaseParams();
    }

    public static HashMap<String, String> getSdkParams(Context context) {
        return getBaseParams(context);
    }

    public static HashMap<String, String> getParams() {
        return getBaseParams();
    }

    /** The event fields of an auth page, with the auth scene it was opened for. */
    public static HashMap<String, String> getParams(Context context, int authScene) {
        // authScene goes in as its decimal text next to the base fields, e.g. 3 becomes "3".
        HashMap<String, String> params = getBaseParams(context);
        params.put("authScene", String.valueOf(authScene));
        return params;
    }

    public static HashMap<String, String> getOneClickParams(Context context, int status) {
        // The status is stored under the authScene key, so one-click events carry it there.
        return getParams(context, status);
    }

    // ---- account display ----

    /** The login method an account stands for, from its platform; null for no account. */
    public static String getAccountType(Account account) {
        if (account == null) {
            return null;
        }
        // Known platform codes map to a fixed method, e.g. 3 and 93 both give "wanmei" and 13
        // gives "wechat".
        switch (account.getPlatform()) {
            case -1:
                return "guest";
            case 1:
                return LOGIN_TYPE_QQ;
            case 2:
                return LOGIN_TYPE_WEIBO;
            case 3:
            case 93:
                return LOGIN_TYPE_NATIVE;
            case 13:
                return LOGIN_TYPE_WECHAT;
            case 19:
                return LOGIN_TYPE_TAPTAP;
            default:
                // Any other platform is told apart by its phone: when StringUtils.isEmptyValue
                // accepts the phone the account counts as e-mail, otherwise as phone.
                return StringUtils.isEmptyValue(account.getPhone()) ? LOGIN_TYPE_EMAIL : LOGIN_TYPE_PHONE;
        }
    }

    /**
     * Same value as getAccountType, a login-method string rather than a name for display.
     */
    public static String getAccountIdentifier(Account account) {
        return getAccountType(account);
    }

    public static String getAccountName(Account account) {
        return getAccountType(account);
    }

    /** The masked phone, e-mail or user name of an account, else its nickname. */
    public static String getDisplayName(Account account) {
        if (account == null) {
            // An empty string rather than null, so the result can go straight into a TextView.
            return "";
        }
        // Tried in a fixed order of phone, e-mail, user name, nickname, and the first non-empty
        // one wins; an account with both phone and e-mail shows the masked phone.
        if (!StringUtils.isEmptyValue(account.getPhone())) {
            return StringUtils.maskPhone(account.getPhone());
        }
        if (!StringUtils.isEmptyValue(account.getEmail())) {
            return StringUtils.maskEmail(account.getEmail());
        }
        if (!StringUtils.isEmptyValue(account.getUserName())) {
            return StringUtils.maskAccount(account.getUserName());
        }
        // The nickname is the only value shown unmasked; an empty one gives "" rather than its raw
        // value.
        return StringUtils.isEmptyValue(account.getNick()) ? "" : account.getNick();
    }

    public static void showAccountName(TextView nameView, TextView nicknameView, Account account) {
        // Both views must be non-null; a null account leaves both texts empty.
        nameView.setText(getDisplayName(account));
        String nick = account == null || StringUtils.isEmptyValue(account.getNick()) ? "" : account.getNick();
        nicknameView.setText(nick);
    }

    /** Shows the account's last login time; the view is hidden when there is none. */
    public static void showLastLoginTime(TextView timeView, Account account) {
        String time = account == null ? null : account.getLastLoginTime();
        // A null account gives a null time, which clears the text and hides the view just as an
        // empty string does.
        timeView.setText(time);
        timeView.setVisibility(TextUtils.isEmpty(time) ? View.GONE : View.VISIBLE);
    }

    public static void showLoginTime(TextView timeView, Account account) {
        // Alias of showLastLoginTime.
        showLastLoginTime(timeView, account);
    }
}
