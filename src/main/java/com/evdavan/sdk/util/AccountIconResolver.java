/*
 * Maps an account's platform code to a drawable resource, looked up by name, that shows which kind
 * of login the account uses.
 */
package com.evdavan.sdk.util;

import android.content.Context;
import android.text.TextUtils;

import com.evdavan.sdk.bean.Account;

public class AccountIconResolver {

    /**
     * Returns -1 for a null account. Unknown platform values fall back to "lib_evdavan_normal".
     */
    public static int getAccountIconRes(Context context, Account account) {
        if (account == null) {
            return -1;
        }

        String iconName = null;
        switch (account.getPlatform()) {
            // Platform 0 picks the email icon when the phone is missing, empty or the literal text
            // "null", as judged by StringUtils.isEmptyValue; otherwise it picks the standard icon.
            case 0:
                if (StringUtils.isEmptyValue(account.getPhone())) {
                    iconName = "lib_evdavan_email_normal";
                } else {
                    iconName = "lib_evdavan_normal";
                }
                break;
            case 1:
                iconName = "lib_qq_normal";
                break;
            case 2:
                iconName = "lib_sina_normal";
                break;
            // Codes 3 and 93 share one icon, and -1 gets a temporary nickname icon.
            case 3:
                iconName = "lib_pwrd_normal";
                break;
            case 13:
                iconName = "lib_weixin_normal";
                break;
            case 19:
                iconName = "lib_taptap_normal";
                break;
            case -1:
                iconName = "lib_nick_icon_temp";
                break;
            case 93:
                iconName = "lib_pwrd_normal";
                break;
            default:
                iconName = "lib_evdavan_normal";
        }

        if (!TextUtils.isEmpty(iconName)) {
            return ResourceUtil.getDrawableRes(context, iconName);
        }

        return -1;
    }

}
