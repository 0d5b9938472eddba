// Stand-in for Tencent Cloud's face verification SDK (com.tencent.cloud.huiyansdkface). There is no camera:
// the SDK login always works, and the face check passes only while the system property stub.face is "pass";
// otherwise it ends as cancelled by the user.
package com.tencent.cloud.huiyansdkface.facelight.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import java.io.Serializable;

public class WbCloudFaceVerifySdk {

    // The code the caller reads as the user giving up.
    private static final String CANCELLED = "41000";
    private static final WbCloudFaceVerifySdk instance = new WbCloudFaceVerifySdk();

    public static WbCloudFaceVerifySdk getInstance() {
        return instance;
    }

    public void initAdvSdk(Context context, Bundle data, final WbCloudFaceVerifyLoginListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onLoginSuccess();
            }
        });
    }

    public void startWbFaceVerifySdk(Context context, final WbCloudFaceVerifyResultListener listener) {
        final WbFaceVerifyResult result = "pass".equals(System.getProperty("stub.face"))
                ? new WbFaceVerifyResult(null)
                : new WbFaceVerifyResult(new WbFaceError("stub", CANCELLED, "cancelled by the user", "no camera"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFinish(result);
            }
        });
    }

    // Nothing is held between checks.
    public void release() {
    }

    public static class InputData implements Serializable {
        private final String text;

        public InputData(String faceId, String orderNo, String appId, String version, String nonce, String userId,
                         String sign, FaceVerifyStatus.Mode mode, String licence) {
            // nonce, sign and licence are secrets and stay out of logs.
            text = "InputData{faceId=" + faceId + ", orderNo=" + orderNo + ", appId=" + appId + ", version=" + version
                    + ", userId=" + userId + ", mode=" + mode + "}";
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
