/*
 * Gson-parsed binding status for Sina and QQ accounts, each a boolean plus a nickname. There are
 * no getters, so outside code sees the values only through toString, whose labels differ from the
 * JSON keys.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

public class ThirdPartyBindInfo {
    @Expose
    @SerializedName("sina")
    private boolean sinaBind;
    @Expose
    @SerializedName("sina_name")
    private String sinaNickname;
    @Expose
    @SerializedName("qq")
    private boolean qqBind;
    @Expose
    @SerializedName("qq_name")
    private String qqNickName;

    @Override
    public String toString() {
        return "BindInfo{" +
            "isSinaBind=" + sinaBind +
            ", sinaNickname='" + sinaNickname + '\'' +
            ", isQQBind=" + qqBind +
            ", qqNickName='" + qqNickName + '\'' +
            '}';
    }
}
