package com.evdavan.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.net.InetSocketAddress;

/**
 * Network state of the device.
 */
public class NetworkUtil {
    private static NetworkUtil instance;
    private final Context context;

    private NetworkUtil(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** A null context is accepted once the instance exists. */
    public static synchronized NetworkUtil getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkUtil(context);
        }
        return instance;
    }

    private NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** Whether a network is connected; with showToast, says so in a toast when it is not. */
    public boolean isNetworkAvailable(boolean showToast) {
        NetworkInfo info = getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        if (!connected && showToast) {
            ToastUtil.show(context, ResourceUtil.getString(context, "lib_login_network_error"));
        }
        return connected;
    }

    public boolean isNetworkAvailable() {
        return isNetworkAvailable(false);
    }

    public boolean isAvailable(boolean showToast) {
        return isNetworkAvailable(showToast);
    }

    public boolean isConnected() {
        return isNetworkAvailable(false);
    }

    public boolean checkNetwork() {
        return isNetworkAvailable(true);
    }

    /** ConnectivityManager.TYPE_* of the active network, -1 with none. */
    public int getNetworkType() {
        NetworkInfo info = getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }

    /** The system HTTP proxy, or null when none is set. */
    public InetSocketAddress getProxyAddress() {
        String host = System.getProperty("http.proxyHost");
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        int port;
        try {
            port = Integer.parseInt(System.getProperty("http.proxyPort", "80"));
        } catch (NumberFormatException e) {
            return null;
        }
        return InetSocketAddress.createUnresolved(host, port);
    }

    /** Login and logout change nothing in the network state kept here. */
    public void onLogin() {
    }

    public void onLogout() {
    }
}
