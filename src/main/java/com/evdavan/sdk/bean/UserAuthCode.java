/*
 * Holds a user id and an auth code read by Gson. The fields are package-private, so classes in the
 * same package can set them directly.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

/**
 * User Auth Bean
 */
public class UserAuthCode {
    @Expose
    @SerializedName("userId")
    long userId;

    @Expose
    @SerializedName("authCode")
    String authCode;

    public long getUserId() {
        return userId;
    }

    public String getAuthCode() {
        return authCode;
    }
}
