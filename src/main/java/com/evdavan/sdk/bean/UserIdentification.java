package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

/**
 * Real-name record of an account. Keys equal the field names, because a plain Gson also reads it.
 */
public class UserIdentification {

    /**
     * 1 review failed (edit again), 2 under review, other values done.
     */
    @Expose
    @SerializedName("button")
    private int button;

    /**
     * 1 verified, 2 checking, 3 failed.
     */
    @Expose
    @SerializedName("status")
    private int status;

    @Expose
    @SerializedName("realName")
    private String realName;

    @Expose
    @SerializedName("idNumber")
    private String idNumber;

    public int getButton() {
        return button;
    }

    public int getStatus() {
        return status;
    }

    public String getRealName() {
        return realName;
    }

    public String getIdNumber() {
        return idNumber;
    }
}
