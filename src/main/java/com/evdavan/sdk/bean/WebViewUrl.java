/*
 * Holds web-view login URLs that Gson reads in three groups by JSON key prefix (qq, sina and pw).
 * Each group has an authorization page plus redirect pages for login, binding or completion. The
 * pw group has no binding redirect, so the class has eleven fields.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

public class WebViewUrl {
    /**
     * No getters are provided, so these values are reachable only through toString or reflection
     * such as Gson.
     */
    @Expose
    @SerializedName("qqUrl")
    private String qqUrl; // QQ授权访问页面url

    @Expose
    @SerializedName("qqLoginRedi")
    private String qqLoginRedirectUrl; // QQ登录成功重定向页面url

    @Expose
    @SerializedName("qqBindRedi")
    private String qqBindRedirectUrl; // QQ绑定成功重定向页面url

    @Expose
    @SerializedName("qqCompRedi")
    private String qqCompleteRedirectUrl; // QQ完善重定向页面url

    @Expose
    @SerializedName("sinaUrl")
    private String sinaUrl; // 新浪授权访问页面url

    @Expose
    @SerializedName("sinaLoginRedi")
    private String sinaLoginRedirectUrl; // 新浪登录成功重定向页面url

    @Expose
    @SerializedName("sinaBindRedi")
    private String sinaBindRedirectUrl; // 新浪绑定成功重定向页面url

    @Expose
    @SerializedName("sinaCompRedi")
    private String sinaCompleteRedirectUrl; // 新浪完善重定向页面url

    @Expose
    @SerializedName("pwUrl")
    private String pwrdUrl; // 通行证授权访问页面url

    @Expose
    @SerializedName("pwLoginRedi")
    private String pwrdLoginRedirectUrl; // 通行证登录成功重定向页面url

    @Expose
    @SerializedName("pwCompRedi")
    private String pwrdCompleteRedirectUrl; // 通行证完善重定向页面url

    @Override
    public String toString() {
        return "WebViewUrl{" +
                "qqUrl='" + qqUrl + '\'' +
                ", qqLoginRedirectUrl='" + qqLoginRedirectUrl + '\'' +
                ", qqBindRedirectUrl='" + qqBindRedirectUrl + '\'' +
                ", qqCompleteRedirectUrl='" + qqCompleteRedirectUrl + '\'' +
                ", sinaUrl='" + sinaUrl + '\'' +
                ", sinaLoginRedirectUrl='" + sinaLoginRedirectUrl + '\'' +
                ", sinaBindRedirectUrl='" + sinaBindRedirectUrl + '\'' +
                ", sinaCompleteRedirectUrl='" + sinaCompleteRedirectUrl + '\'' +
                ", pwrdUrl='" + pwrdUrl + '\'' +
                ", pwrdLoginRedirectUrl='" + pwrdLoginRedirectUrl + '\'' +
                ", pwrdCompleteRedirectUrl='" + pwrdCompleteRedirectUrl + '\'' +
                '}';
    }
}
