/*
 * Holds an auth-code login request: country id, account name, the code and how it was sent. The
 * constructor fixes loginType to AUTH_CODE so the dispatcher can cast to this class.
 */
package com.evdavan.sdk.lite.params;

import com.evdavan.sdk.common.CaptchaType;

public class AuthCodeLoginParams extends LoginParams {

    public String countryId;
    public String accountName;
    public String authCode;
    public CaptchaType captchaType;

    public AuthCodeLoginParams(String countryId, String accountName, String authCode, CaptchaType captchaType) {
        super(LoginType.AUTH_CODE);
        this.countryId = countryId;
        this.accountName = accountName;
        this.authCode = authCode;
        this.captchaType = captchaType;
    }
}
