package com.evdavan.sdk.lite;

/**
 * Outcome of sending a login verification code.
 */
public interface OnSendCaptchaStateListener {
    void onSuccess();

    void onFail(int code, String message);
}
