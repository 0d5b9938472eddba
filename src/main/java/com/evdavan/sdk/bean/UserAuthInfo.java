package com.evdavan.sdk.bean;

/**
 * An authorization QR code handed to the game: the page to open and the result known so far.
 */
public class UserAuthInfo {

    private String userAuthUrl;
    private UserAuthResult userAuthResult;

    public UserAuthInfo(String userAuthUrl, UserAuthResult userAuthResult) {
        this.userAuthUrl = userAuthUrl;
        this.userAuthResult = userAuthResult;
    }

    public String getUserAuthUrl() {
        return userAuthUrl;
    }

    public UserAuthResult getUserAuthResult() {
        return userAuthResult;
    }
}
