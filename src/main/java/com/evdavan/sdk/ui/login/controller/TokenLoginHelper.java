package com.evdavan.sdk.ui.login.controller;

import com.evdavan.sdk.bean.EvdavanResponse;

/**
 * Login again with a stored token; the lite API hears its outcome through OnTokenLoginListener.
 */
public class TokenLoginHelper {

    private TokenLoginHelper() {
    }

    public interface OnTokenLoginListener {
        /**
         * The login failed; the response carries the server code and message.
         */
        void onFail(EvdavanResponse<Object> response);

        /**
         * The token has expired.
         */
        void onTokenInvalid();
    }
}
