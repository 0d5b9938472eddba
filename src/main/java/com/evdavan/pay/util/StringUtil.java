package com.evdavan.pay.util;

/**
 * Text checks for the pay package; the SDK's StringUtil does the work.
 */
public class StringUtil {

    public static boolean isEmpty(String value) {
        return com.evdavan.sdk.util.StringUtil.isEmpty(value);
    }
}
