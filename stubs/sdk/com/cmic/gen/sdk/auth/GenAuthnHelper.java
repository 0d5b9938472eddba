// Stand-in for China Mobile's one-key login SDK (com.cmic.gen.sdk). It shows no auth page: with the system
// property stub.cmcc.token set, the SIM counts as a China Mobile one with mobile data, and phone-info and
// login-auth succeed with that token; otherwise both answer a failure code.
package com.cmic.gen.sdk.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.cmic.gen.sdk.view.GenAuthThemeConfig;
import com.cmic.gen.sdk.view.GenLoginPageInListener;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GenAuthnHelper {

    private static final String SUCCESS = "103000";
    private static final String FAILURE = "200025";
    private static GenAuthnHelper instance;
    private static boolean debug;

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    public static synchronized GenAuthnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new GenAuthnHelper();
        }
        return instance;
    }

    private static String token() {
        String token = System.getProperty("stub.cmcc.token");
        return TextUtils.isEmpty(token) ? null : token;
    }

    // Answers come without a network, so there is nothing to time out.
    public void setOverTime(long overTime) {
    }

    // No auth page is shown, so the page-in listener is never called.
    public void setPageInListener(GenLoginPageInListener listener) {
    }

    public void setAuthThemeConfig(GenAuthThemeConfig config) {
    }

    public JSONObject getNetworkType(Context context) {
        Map<String, String> map = new HashMap<>();
        String type = token() == null ? "0" : "1";
        map.put("operatortype", type);
        map.put("networktype", type);
        return new JSONObject(map);
    }

    public void getPhoneInfo(String appId, String appKey, GenTokenListener listener, int requestCode) {
        answer(listener, requestCode, false);
    }

    public void loginAuth(String appId, String appKey, GenTokenListener listener, int requestCode) {
        answer(listener, requestCode, true);
    }

    public void quitAuthActivity() {
    }

    private static void answer(final GenTokenListener listener, final int requestCode, boolean withToken) {
        Map<String, String> map = new HashMap<>();
        String token = token();
        if (token != null) {
            map.put("resultCode", SUCCESS);
            map.put("desc", "true");
            if (withToken) {
                map.put("token", token);
            }
        } else {
            map.put("resultCode", FAILURE);
            map.put("desc", "no China Mobile SIM with mobile data");
        }
        final JSONObject result = new JSONObject(map);
        if (debug) {
            Log.d("GenAuthnHelper", requestCode + ": " + result);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onGetTokenComplete(requestCode, result);
            }
        });
    }
}
