package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

/**
 * One-key unlock code; it arrives encrypted and is decrypted in place.
 */
public class OneKeyCodeInfo {

    @Expose
    @SerializedName("oneKeyUnlockCode")
    private String oneKeyUnlockCode;

    public String getOneKeyUnlockCode() {
        return oneKeyUnlockCode;
    }

    public void setOneKeyUnlockCode(String oneKeyUnlockCode) {
        this.oneKeyUnlockCode = oneKeyUnlockCode;
    }
}
