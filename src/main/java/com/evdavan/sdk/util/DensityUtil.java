/*
 * Static helpers for the SDK's screens. dip2px and its aliases turn dp into pixels, the
 * navigation-bar methods measure the system bar, adaptDensity pins the font scale, and the window
 * methods keep full-screen and immersive state. applyWindowFlags is the core of the window part,
 * and its aliases and the Dialog overloads all end there: it finds the activity behind a window's
 * context and copies that activity's full-screen flag and system-UI visibility onto the window.
 */
package com.evdavan.sdk.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Units, system bars and window flags of the SDK's screens and dialogs.
 */
public class DensityUtil {
    /**
     * The layout flags let content draw under the bars, the hide flags remove the status and
     * navigation bars, and sticky immersive lets a swipe show them briefly before they hide again.
     */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    public static int dip2px(Context context, float dp) {
        // The cast truncates, so adding 0.5 rounds positive results to the nearest pixel; for
        // example, 1dp at density 1.5 gives 2px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dpToPx(Context context, float dp) {
        return dip2px(context, dp);
    }

    public static int dp2px(Context context, float dp) {
        return dip2px(context, dp);
    }

    /** True when the real screen is larger than the area the app gets, i.e. a navigation bar takes the rest. */
    public static boolean hasNavigationBar(Activity activity) {
        // getRealMetrics, used below, exists only from API 17.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return false;
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        DisplayMetrics usable = new DisplayMetrics();
        display.getRealMetrics(real);
        display.getMetrics(usable);
        // For example, a real 1080x2340 screen with a 1080x2214 usable area gives true.
        return real.widthPixels > usable.widthPixels || real.heightPixels > usable.heightPixels;
    }

    public static int getNavBarHeight(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        // Reads the platform's configured bar height by resource name, whether or not a bar is
        // shown, and gives 0 when the resource is absent.
        return id == 0 ? 0 : res.getDimensionPixelSize(id);
    }

    public static int getNavigationBarHeight(Activity activity) {
        return getNavBarHeight(activity);
    }

    public static boolean isActivityValid(Activity activity) {
        return ActivityUtil.isActivityValid(activity);
    }

    public static void init(Activity activity) {
        adaptDensity(activity);
    }

    /** Keeps the system font size from scaling the SDK's pages (font scale 1). */
    public static void adaptDensity(Context context) {
        Resources res = context.getResources();
        if (res.getConfiguration().fontScale != 1f) {
            // Works on a copy, so the current Configuration object is not changed in place before
            // updateConfiguration applies it.
            Configuration config = new Configuration(res.getConfiguration());
            config.fontScale = 1f;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    public static void setFullScreen(Activity activity, boolean fullScreen) {
        if (fullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** A full-screen activity also hides the navigation bar (sticky immersive). */
    public static void setImmersive(Activity activity) {
        Window window = activity.getWindow();
        // Without FLAG_FULLSCREEN nothing changes, so setFullScreen(activity, true) must come
        // first for this to act.
        if ((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            window.getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        }
    }

    /**
     * Gives a dialog window the full-screen flag and system-bar visibility of the activity it
     * belongs to, so showing it does not bring back bars that the activity hides. An activity's
     * own window gets the immersive flags when it is full screen.
     */
    public static void applyWindowFlags(Window window) {
        if (window == null) {
            return;
        }
        Activity activity = findActivity(window.getContext());
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        // An activity's own window has nothing to copy from itself.
        if (activity.getWindow() == window) {
            setImmersive(activity);
            return;
        }
        Window host = activity.getWindow();
        if ((host.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Copies the host decor's current visibility bits as they are, hidden bars included;
        // FLAG_FULLSCREEN above is only ever added here, never cleared.
        window.getDecorView().setSystemUiVisibility(host.getDecorView().getSystemUiVisibility());
    }

    /**
     * Like the four methods below, an alias that does exactly what applyWindowFlags does.
     */
    public static void adaptWindow(Window window) {
        applyWindowFlags(window);
    }

    public static void adjustWindow(Window window) {
        applyWindowFlags(window);
    }

    public static void applyWindowLayout(Window window) {
        applyWindowFlags(window);
    }

    public static void setupDialogWindow(Window window) {
        applyWindowFlags(window);
    }

    public static void setupWindow(Window window) {
        applyWindowFlags(window);
    }

    /**
     * A null dialog is ignored; a dialog without a window reaches applyWindowFlags as null, which
     * returns at once.
     */
    public static void adjustDialog(Dialog dialog) {
        if (dialog != null) {
            applyWindowFlags(dialog.getWindow());
        }
    }

    public static void applyDialogLayout(Dialog dialog) {
        adjustDialog(dialog);
    }

    public static void setupDialog(Dialog dialog) {
        adjustDialog(dialog);
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            // Activity is itself a ContextWrapper, so it is checked before unwrapping. The loop
            // stops with null at a context that is not a wrapper, including a null one.
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
