/*
 * Gson-parsed service settings: a URL string and an int roleServiceLevel, which reads 0 when
 * absent. Both are read-only through getters.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

public class ServiceInfo {

    @Expose
    @SerializedName("wechatNumberReportUrl")
    private String wechatNumberReportUrl;

    @Expose
    @SerializedName("roleServiceLevel")
    private int roleServiceLevel;

    public String getWechatNumberReportUrl() {
        return wechatNumberReportUrl;
    }

    public int getRoleServiceLevel() {
        return roleServiceLevel;
    }
}
