/*
 * show is the single implementation, and showToast, showTip and showErrorToast only call it. The
 * toast is always built and shown on the main thread: inline when the caller is already there,
 * otherwise posted through MAIN. Each toast passes through ToastCompat.apply before show.
 */
package com.evdavan.sdk.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Short toasts from any thread. Null or empty text shows nothing.
 */
public class ToastUtil {
    /**
     * Bound to the main looper once, so a post from any worker thread runs the toast on the UI
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void show(Context context, final String text) {
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        // The application context is used when one exists, so a toast posted for later does not
        // keep an Activity alive.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(appContext, text, Toast.LENGTH_SHORT);
                // The toast is wrapped before show, because that is when its handler starts
                // receiving messages.
                ToastCompat.apply(toast);
                toast.show();
            }
        };
        // When the caller is already on the main thread the toast runs at once, keeping call
        // order. Any other thread posts it to MAIN.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN.post(task);
        }
    }

    public static void showToast(Context context, String text) {
        show(context, text);
    }

    public static void showTip(Context context, String text) {
        show(context, text);
    }

    public static void showErrorToast(Context context, String text) {
        show(context, text);
    }
}
