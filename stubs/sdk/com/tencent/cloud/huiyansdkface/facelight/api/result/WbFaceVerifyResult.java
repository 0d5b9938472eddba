// Stand-in for Tencent Cloud's face verification SDK: how a face check ended; without an error it passed.
package com.tencent.cloud.huiyansdkface.facelight.api.result;

public class WbFaceVerifyResult {
    private final WbFaceError error;

    public WbFaceVerifyResult(WbFaceError error) {
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    // No camera measures anything, so there are no scores.
    public String getLiveRate() {
        return null;
    }

    public String getSimilarity() {
        return null;
    }

    public WbFaceError getError() {
        return error;
    }
}
