package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

/**
 * Outcome of a user authorization that the game queries: its status and the token granted.
 */
public class UserAuthResult {

    @Expose
    @SerializedName("status")
    private int status;

    @Expose
    @SerializedName("token")
    private String token;

    public int getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }
}
