package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

/**
 * Carries the OTP key, still encrypted; it is stored as it arrives.
 */
public class StandardTimeInfo {

    @Expose
    @SerializedName("otpKey")
    private String otpKey;

    public String getOtpKey() {
        return otpKey;
    }
}
