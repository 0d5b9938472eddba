package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

/**
 * Result of an unlock, handed to the game unchanged.
 */
public class UnlockInfo {

    @Expose
    @SerializedName("unlockState")
    private int unlockState;

    public int getUnlockState() {
        return unlockState;
    }
}
