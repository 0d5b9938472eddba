// Stand-in for the Weibo SDK (com.sina.weibo.sdk). With the system property stub.weibo.token set,
// registration succeeds and authorize completes with that token; otherwise registration fails and
// authorize answers an error, as when Weibo is not there.
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;

public final class WBAPIFactory {

    // Lifetime of the access token.
    private static final long TOKEN_LIFETIME_MS = 24L * 60 * 60 * 1000;

    private WBAPIFactory() {
    }

    private static String token() {
        String token = System.getProperty("stub.weibo.token");
        return TextUtils.isEmpty(token) ? null : token;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static IWBAPI createWBAPI(Context context) {
        return new IWBAPI() {
            @Override
            public void registerApp(Context context, AuthInfo authInfo, final SdkListener listener) {
                final boolean ok = token() != null;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            listener.onInitSuccess();
                        } else {
                            listener.onInitFailure(new IllegalStateException("Weibo is not available"));
                        }
                    }
                });
            }

            @Override
            public void authorize(Activity activity, final WbAuthListener listener) {
                final String token = token();
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (token != null) {
                            listener.onComplete(new Oauth2AccessToken(token,
                                    System.currentTimeMillis() + TOKEN_LIFETIME_MS));
                        } else {
                            listener.onError(new UiError(-1, "Weibo is not available"));
                        }
                    }
                });
            }

            // The stand-in starts no Weibo activity, so no activity result is ever its own.
            @Override
            public void authorizeCallback(Activity activity, int requestCode, int resultCode, Intent data) {
            }
        };
    }
}
