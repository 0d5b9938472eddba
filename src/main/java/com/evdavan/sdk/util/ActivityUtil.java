package com.evdavan.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

/**
 * Activity state checks and the window type of the float windows.
 */
public class ActivityUtil {

    /** False for null, a non-Activity context, or an Activity that is finishing or destroyed. */
    public static boolean isActivityValid(Context context) {
        if (!(context instanceof Activity)) {
            return false;
        }
        Activity activity = (Activity) context;
        if (activity.isFinishing()) {
            return false;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed();
    }

    public static boolean isActivityAlive(Activity activity) {
        return isActivityValid(activity);
    }

    public static boolean isAlive(Activity activity) {
        return isActivityValid(activity);
    }

    /**
     * The float windows are added through the game Activity's WindowManager, so they are plain
     * application windows on its token and need no overlay permission.
     */
    public static int getWindowType() {
        return WindowManager.LayoutParams.TYPE_APPLICATION;
    }

    public static int getOverlayType() {
        return getWindowType();
    }
}
