package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

/**
 * The passport account linked to the user. Callers show wmAccount, or wmUid when it is empty.
 */
public class ActivityWmPassport {

    @Expose
    @SerializedName("wmAccount")
    private String wmAccount;

    @Expose
    @SerializedName("wmUid")
    private String wmUid;

    public String getWmAccount() {
        return wmAccount;
    }

    public String getWmUid() {
        return wmUid;
    }
}
