// Stand-in for the QQ Connect SDK (com.tencent.tauth). With the system property stub.qq.token set, login
// completes with that access token and an openid made from the app id and token; otherwise it answers an
// error, as when QQ is not there.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.UUID;

public class Tencent {

    // Lifetime of the access token, in seconds.
    private static final String EXPIRES_IN = "7776000";
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public int login(Activity activity, String scope, final IUiListener listener) {
        final String token = System.getProperty("stub.qq.token");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(token)) {
                    listener.onError(new UiError("QQ is not available"));
                    return;
                }
                String openId = UUID.nameUUIDFromBytes((appId + ":" + token).getBytes(Charset.forName("UTF-8")))
                        .toString().replace("-", "").toUpperCase();
                try {
                    listener.onComplete(new JSONObject().put("access_token", token).put("expires_in", EXPIRES_IN)
                            .put("openid", openId));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        return 0;
    }

    // The caller keeps the session itself; the stand-in makes no QQ calls that would need it.
    public void setAccessToken(String token, String expiresIn) {
    }

    public void setOpenId(String openId) {
    }

    // The stand-in starts no QQ activity, so no activity result is ever its own.
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }
}
