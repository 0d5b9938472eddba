package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

/**
 * Authorization code of the security lock; it arrives encrypted and is decrypted in place.
 */
public class SecurityAuthCodeInfo {

    @Expose
    @SerializedName("authorizationCode")
    private String authorizationCode;

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }
}
