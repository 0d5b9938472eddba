package com.evdavan.sdk.common;

import android.content.Context;

import com.evdavan.sdk.util.ResourceUtil;

/**
 * Resource and state constants of the lite API.
 */
public class SdkResources {
    /** The lite login state sent on a failed login (as BaseLoginTask sends it). */
    public static final int LOGIN_STATE_FAILED = 2;

    public static String getString(Context context, String name) {
        return ResourceUtil.getString(context, name);
    }
}
