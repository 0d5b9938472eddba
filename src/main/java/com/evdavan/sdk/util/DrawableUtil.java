/*
 * Resolves drawables and colour values from resource names by delegating every lookup to
 * ResourceUtil; getDrawableByName is the same lookup as getDrawable.
 */
package com.evdavan.sdk.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Drawables and colour values by resource name.
 */
public class DrawableUtil {

    public static int getColor(Context context, String name) {
        return ResourceUtil.getColor(context, name);
    }

    /** Null for an unknown name. */
    public static Drawable getDrawable(Context context, String name) {
        int id = ResourceUtil.getDrawableId(context, name);
        // Id 0 means ResourceUtil found no drawable of that name, or got a null context or name,
        // so null is returned instead of asking Resources for id 0.
        return id == 0 ? null : context.getResources().getDrawable(id);
    }

    public static Drawable getDrawableByName(Context context, String name) {
        return getDrawable(context, name);
    }
}
