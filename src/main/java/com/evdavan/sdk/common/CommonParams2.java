package com.evdavan.sdk.common;

import android.content.Context;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.util.StringUtils;

import java.util.HashMap;

/**
 * Tracking fields under the names the account and auth screens use; the base fields come from
 * {@link CommonParams#getBaseParams(Context)}.
 */
public class CommonParams2 {

    public static final String SOURCE = "evdavanSdk";

    // "type" of the link-phone confirmation event
    public static final String LINK_TYPE_BIND = "bind";
    public static final String LINK_TYPE_UNBIND = "unbind";
    public static final String LINK_TYPE_GAME_BIND = "gameBind";

    // login methods offered on the login screens
    public static final String LOGIN_TYPE_QR_CODE = CommonParams.QR_CODE_LOGIN_TYPE;
    public static final String LOGIN_TYPE_EMAIL = "email";
    public static final String LOGIN_TYPE_QQ = CommonParams.LOGIN_QQ;
    public static final String LOGIN_TYPE_WEIBO = CommonParams.LOGIN_WEIBO;
    public static final String LOGIN_TYPE_WECHAT = CommonParams.LOGIN_WECHAT;
    public static final String LOGIN_TYPE_TAPTAP = "taptap";
    public static final String LOGIN_TYPE_NATIVE = "wanmei";
    public static final String LOGIN_TYPE_PHONE = CommonParams.EVENT_PHONE;

    /** The login method an account stands for, from its platform; null for no account. */
    public static String getAccountType(Account account) {
        if (account == null) {
            return null;
        }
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
                return StringUtils.isEmptyValue(account.getPhone()) ? LOGIN_TYPE_EMAIL : LOGIN_TYPE_PHONE;
        }
    }

    public static String getAccountIdentifier(Account account) {
        return getAccountType(account);
    }

    public static String getAccountName(Account account) {
        return getAccountType(account);
    }

    public static HashMap<String, String> getEventParams(Context context) {
        return CommonParams.getBaseParams(context);
    }

    public static HashMap<String, String> getEventParams() {
        return CommonParams.getBaseParams();
    }

    public static HashMap<String, String> buildEventParams(Context context) {
        return getEventParams(context);
    }

    public static HashMap<String, String> buildParams() {
        return getEventParams();
    }

    public static HashMap<String, String> buildParams(Context context) {
        return getEventParams(context);
    }

    public static HashMap<String, String> buildParams(Account account) {
        return CommonParams.getBaseParams(account);
    }

    public static HashMap<String, String> buildParams(long userId) {
        HashMap<String, String> params = getEventParams();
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
        return buildParams(account);
    }

    public static HashMap<String, String> getCommonParams(Account account) {
        return buildParams(account);
    }

    public static HashMap<String, String> createParams(Context context) {
        return getEventParams(context);
    }

    public static HashMap<String, String> fromContext(Context context) {
        return getEventParams(context);
    }

    public static HashMap<String, String> getBaseEventParams() {
        return getEventParams();
    }

    public static HashMap<String, String> getBaseParams() {
        return getEventParams();
    }

    public static HashMap<String, String> getBaseParams(Context context) {
        return getEventParams(context);
    }

    public static HashMap<String, String> getDefaultParams() {
        return getEventParams();
    }

    public static HashMap<String, String> getSdkParams(Context context) {
        return getEventParams(context);
    }

    public static HashMap<String, String> getParams() {
        return getEventParams();
    }

    public static HashMap<String, String> getParams(Context context) {
        return getEventParams(context);
    }

    /** The event fields of an auth page, with the auth scene it was opened for. */
    public static HashMap<String, String> getParams(Context context, int authScene) {
        HashMap<String, String> params = getEventParams(context);
        params.put("authScene", String.valueOf(authScene));
        return params;
    }

    public static HashMap<String, String> getOneClickParams(Context context, int status) {
        return getParams(context, status);
    }
}
