package com.evdavan.sdk.lite;

import com.evdavan.sdk.lite.params.LoginParams;

/**
 * A lite login request built by the game: how to log in, whether to show the loading dialog,
 * and an optional listener for the login state.
 */
public class EvdavanLoginActionLite {

    private final LoginParams loginParams;
    private final boolean showLoading;
    private final OnLiteLoginStateListener listener;

    public EvdavanLoginActionLite(LoginParams loginParams, boolean showLoading, OnLiteLoginStateListener listener) {
        this.loginParams = loginParams;
        this.showLoading = showLoading;
        this.listener = listener;
    }

    public LoginParams getLoginParams() {
        return loginParams;
    }

    public boolean isShowLoading() {
        return showLoading;
    }

    public OnLiteLoginStateListener getOnLiteLoginStateListener() {
        return listener;
    }
}
