/*
 * Gives one shared instance that reads the device IMEI or IMSI on demand. Both getters go through
 * a single reader that picks the telephony call by a flag. That reader turns a missing context, a
 * denied permission, a null id or a caught exception into an empty string.
 */
package com.evdavan.sdk.floatwindow;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.evdavan.sdk.CorePlatform;

/**
 * IMEI and IMSI of the device, read from the telephony service when the app holds
 * READ_PHONE_STATE; "" otherwise.
 */
public final class DeviceInfoProvider {

    private static final DeviceInfoProvider INSTANCE = new DeviceInfoProvider();

    private DeviceInfoProvider() {
    }

    public static DeviceInfoProvider getInstance() {
        return INSTANCE;
    }

    public String getImei() {
        return read(true);
    }

    public String getImsi() {
        return read(false);
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    private String read(boolean imei) {
        Context context = CorePlatform.getInstance().getContext();
        // The permission check comes first, so the telephony service is only asked while the
        // permission is granted.
        if (context == null || context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // true asks for getDeviceId (the IMEI) and false for getSubscriberId (the IMSI).
            String value = imei ? tm.getDeviceId() : tm.getSubscriberId();
            return value == null ? "" : value;
        } catch (SecurityException | UnsupportedOperationException e) {
            // Newer systems keep these ids from ordinary apps.
            return "";
        }
    }
}
