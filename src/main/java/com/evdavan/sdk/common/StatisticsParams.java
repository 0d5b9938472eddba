package com.evdavan.sdk.common;

import android.content.Context;

import java.util.HashMap;

/**
 * The lite API's name for the base tracking fields.
 */
public class StatisticsParams {

    public static HashMap<String, String> create(Context context) {
        return CommonParams.getBaseParams(context);
    }
}
