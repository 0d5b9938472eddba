package com.evdavan.sdk.util;

import android.text.TextUtils;

public class StringUtil {

    /**
     * True for null and "" only; unlike StringUtils.isEmptyValue, the text "null" is not empty.
     */
    public static boolean isEmpty(String value) {
        return TextUtils.isEmpty(value);
    }
}
