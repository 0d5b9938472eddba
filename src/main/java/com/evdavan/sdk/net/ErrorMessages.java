/*
 * Maps the error codes 10001 to 10005 to localized text, looked up by resource name through
 * CommonParams.getString.
 */
package com.evdavan.sdk.net;

import android.content.Context;

import com.evdavan.sdk.common.CommonParams;

public class ErrorMessages {

    public static String getErrorMessage(Context context, int errorCode) {
        String errorMessage = null;
        switch (errorCode) {
            case 10001:
                errorMessage = CommonParams.getString(context, "lib_appid_not_exist");
                break;
            case 10002:
                errorMessage = CommonParams.getString(context, "lib_userid_not_exist");
                break;
            case 10003:
                errorMessage = CommonParams.getString(context, "lib_connect_timeout");
                break;
            case 10004:
                errorMessage = CommonParams.getString(context, "lib_login_error_and_relogin");
                break;
            case 10005:
                errorMessage = CommonParams.getString(context, "lib_sign_invalid");
                break;
            // Any other code, including 0 and negative values, ends here and returns null, so
            // callers must supply their own fallback text.
            default:
                break;
        }
        return errorMessage;
    }
}
