package com.evdavan.pay.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.evdavan.sdk.util.AssetUtil;

/**
 * Facts about the device that decide the login and pay paths.
 */
public class DeviceUtil {

    /**
     * True on the Android emulator, which cannot pay through the native order page.
     */
    public static boolean isSimulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.startsWith("sdk");
    }

    /**
     * -1 when no SIM card is ready, otherwise TelephonyManager.SIM_STATE_READY.
     */
    public static int getSimState(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int state = tm == null ? TelephonyManager.SIM_STATE_UNKNOWN : tm.getSimState();
        return state == TelephonyManager.SIM_STATE_READY ? state : -1;
    }

    /**
     * -1 without a SIM card, else 1 China Mobile, 2 China Unicom, 3 China Telecom, 0 another.
     */
    public static int getCarrier(Context context) {
        return getSimState(context) == -1 ? -1 : AssetUtil.getSimType(context);
    }

    /**
     * 1 on mobile data, 2 on Wi-Fi, 0 otherwise.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return 1;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 0;
    }
}
