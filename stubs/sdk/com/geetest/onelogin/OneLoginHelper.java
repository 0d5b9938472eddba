// Stand-in for Geetest's OneLogin SDK (com.geetest.onelogin). With the system property stub.geetest.token
// set, a token request opens no page of its own: it hands the activity given to init as the auth page and
// answers success with that token; otherwise it answers a failure status with an error code.
package com.geetest.onelogin;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.geetest.onelogin.config.OneLoginThemeConfig;
import com.geetest.onelogin.listener.AbstractOneLoginListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.UUID;

public class OneLoginHelper {

    private static final OneLoginHelper instance = new OneLoginHelper();
    private Context context;

    public static OneLoginHelper with() {
        return instance;
    }

    private static String token() {
        String token = System.getProperty("stub.geetest.token");
        return TextUtils.isEmpty(token) ? null : token;
    }

    public OneLoginHelper setLogEnable(boolean enable) {
        return this;
    }

    public OneLoginHelper init(Context context, String appId) {
        this.context = context;
        return this;
    }

    // Answers come without a network, so there is nothing to time out.
    public OneLoginHelper setRequestTimeout(int preGetTokenTimeout, int requestTokenTimeout) {
        return this;
    }

    public void register(String businessId) {
    }

    // Nothing is fetched ahead of requestToken.
    public boolean isPreGetTokenResultValidate() {
        return false;
    }

    public void requestToken(OneLoginThemeConfig config, final AbstractOneLoginListener listener) {
        final Context page = context;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject result = new JSONObject();
                try {
                    String token = token();
                    if (token != null && page instanceof Activity) {
                        listener.onAuthActivityCreate((Activity) page);
                        result.put("status", 200).put("token", token)
                                .put("process_id", UUID.randomUUID().toString());
                    } else {
                        result.put("status", 500).put("errorCode", "-1").put("metadata",
                                new JSONObject().put("error_data", "no carrier network for one-click login"));
                    }
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                listener.onResult(result);
            }
        });
    }

    // The auth page is the caller's own activity, so nothing is closed here.
    public void dismissAuthActivity() {
    }

    public JSONObject getCurrentNetworkInfo(Context context) {
        return new JSONObject(Collections.singletonMap("operatorType", token() == null ? "0" : "1"));
    }

    // The stand-in page has no terms checkbox.
    public boolean isPrivacyChecked() {
        return false;
    }
}
