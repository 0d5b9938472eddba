/*
 * Every lookup goes through getIdentifier, which searches the app's own package, so the SDK's
 * resources are found only when they are merged into the app. The typed methods differ only in the
 * resource type they pass ("string", "color", "drawable", "id", "layout", "style", "anim"). The
 * paired names such as getLayoutId and getLayoutRes return the same result.
 */
package com.evdavan.sdk.util;

import android.content.Context;

/**
 * Looks up the SDK's resources by name in the app's package. An unknown name gives id 0, an empty
 * string or colour 0, never an exception.
 */
public class ResourceUtil {

    public static int getIdentifier(Context context, String name, String type) {
        // A null context or name gives 0, the same answer as an unknown name, so callers need only
        // one check.
        if (context == null || name == null) {
            return 0;
        }
        // Resources.getIdentifier returns 0 when nothing of that name and type exists in the
        // package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getString(Context context, String name) {
        int id = getIdentifier(context, name, "string");
        // The id is checked first because context.getString would throw for id 0. Callers such as
        // toasts then receive "", which shows nothing.
        return id == 0 ? "" : context.getString(id);
    }

    public static String getStringRes(Context context, String name) {
        return getString(context, name);
    }

    public static String getStringResource(Context context, String name) {
        return getString(context, name);
    }

    /** A colour value, not its id. */
    public static int getColor(Context context, String name) {
        int id = getIdentifier(context, name, "color");
        // An unknown name gives 0, which as an ARGB colour is fully transparent. A missing colour
        // therefore draws nothing rather than failing.
        return id == 0 ? 0 : context.getResources().getColor(id);
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static int getDrawableRes(Context context, String name) {
        return getDrawableId(context, name);
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getIdRes(Context context, String name) {
        return getId(context, name);
    }

    public static int getViewId(Context context, String name) {
        return getId(context, name);
    }

    public static int getLayout(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getLayoutId(Context context, String name) {
        return getLayout(context, name);
    }

    public static int getLayoutRes(Context context, String name) {
        return getLayout(context, name);
    }

    public static int getStyleId(Context context, String name) {
        return getIdentifier(context, name, "style");
    }

    public static int getStyleRes(Context context, String name) {
        return getStyleId(context, name);
    }

    public static int getAnimId(Context context, String name) {
        return getIdentifier(context, name, "anim");
    }
}
