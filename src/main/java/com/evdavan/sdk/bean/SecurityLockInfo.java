package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

/**
 * Security lock state of the user: the lock switch and the (encrypted) authorization code.
 */
public class SecurityLockInfo {

    @Expose
    @SerializedName("authorizationCode")
    private String authorizationCode;

    @Expose
    @SerializedName("lockSwitch")
    private int lockSwitch;

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public int getLockSwitch() {
        return lockSwitch;
    }
}
