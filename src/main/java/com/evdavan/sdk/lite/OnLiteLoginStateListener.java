package com.evdavan.sdk.lite;

/**
 * Login state for games using the lite API; the codes are those of
 * EvdavanPlatform.OnLoginListener (1 success, 2 failure, 3 cancelled, 5 logout, ...).
 */
public interface OnLiteLoginStateListener {
    void onLoginStateChanged(int code);
}
