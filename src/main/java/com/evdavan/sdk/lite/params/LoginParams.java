package com.evdavan.sdk.lite.params;

/**
 * What a lite login needs; LiteCommon.login dispatches on loginType and casts to the matching subclass.
 */
public abstract class LoginParams {

    public LoginType loginType;

    protected LoginParams(LoginType loginType) {
        this.loginType = loginType;
    }
}
