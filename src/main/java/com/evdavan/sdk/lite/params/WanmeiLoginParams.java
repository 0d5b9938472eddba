package com.evdavan.sdk.lite.params;

/**
 * Login with a passport account name and password.
 */
public class WanmeiLoginParams extends LoginParams {

    public String userName;
    public String password;

    public WanmeiLoginParams(String userName, String password) {
        super(LoginType.WANMEI);
        this.userName = userName;
        this.password = password;
    }
}
