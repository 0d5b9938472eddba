/*
 * Reports whether the account has a password, read from the JSON key havePwd; a missing key reads
 * as false.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

/**
 * 通行证密码状态
 */
public class PwdStatus {
    @Expose
    @SerializedName("havePwd")
    private boolean havePwd; //是否设置了密码

    public boolean isHavePwd() {
        return havePwd;
    }
}
