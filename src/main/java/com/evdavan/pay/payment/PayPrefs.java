/*
 * Hands out SharedPreferences backed by XML files in the default storage directory, building each
 * one reflectively from the platform's hidden implementation class. Each instance is cached by
 * name for the life of the process. The class also stores the last chosen pay type through
 * ordinary context preferences.
 */
package com.evdavan.pay.payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;

import java.io.File;
import java.lang.reflect.Constructor;

public class PayPrefs {

    public static final PayPrefs instance = new PayPrefs();
    private static ArrayMap<String, SharedPreferences> prefsCache;

    private PayPrefs() {
    }

    public static PayPrefs getInstance() {
        return instance;
    }

    public SharedPreferences getSharedPrefs(Context ctx, String name) {
        SharedPreferences prefs = null;
        try {
            // The class lock guards both the lazy map creation and its check-then-put, so each
            // name is built once.
            synchronized (PayPrefs.class) {
                if (prefsCache == null) prefsCache = new ArrayMap<>();
                prefs = prefsCache.get(name);
                if (prefs != null) return prefs;

                // Uses the (File, int) constructor with mode 0 so the file can live outside the
                // app's usual preferences folder.
                Constructor<?> ctor = Class.forName("android.app.SharedPreferencesImpl").getDeclaredConstructor(File.class, Integer.TYPE);
                ctor.setAccessible(true);
                prefs = (SharedPreferences) ctor.newInstance(getPrefsFile(ctx, name), 0);
                prefsCache.put(name, prefs);
            }
        } catch (Exception e) {
            // Any failure, including a name that holds a path separator, leaves prefs null, so the
            // caller gets null.
            e.printStackTrace();
        }
        return prefs;
    }

    private File getPrefsFile(Context ctx, String name) {
        if (name.indexOf(File.separatorChar) >= 0) {
            throw new IllegalArgumentException("File " + name + " contains a path separator");
        }
        return new File(StorageDirs.getDefaultDir(ctx), name + ".xml");
    }

    public void setLastPayType(Context ctx, int payType) {
        ctx.getSharedPreferences("evdavan_preference_pay_info", Context.MODE_PRIVATE).edit().putInt("last_selected_pay_type", payType).apply();
    }

    public int getLastPayType(Context context) {
        // Returns -1 when no pay type has been saved.
        return context.getSharedPreferences("evdavan_preference_pay_info", Context.MODE_PRIVATE).getInt("last_selected_pay_type", -1);
    }
}
