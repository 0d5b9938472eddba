/*
 * Client configuration from the server, parsed by Gson. It holds third-party app ids and keys,
 * integer switches, allowed login options, real-name status and tips, an imei flag, service terms,
 * one-key and SMS login settings, and client ids. Nothing changes it after parsing; callers read
 * each value through a getter. A missing key leaves an int at 0 and a string, list or nested
 * object null, so an absent switch reads the same as 0.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ServerConfig {

    @Expose
    @SerializedName("qq_app_id")
    private String qqAppId;

    @Expose
    @SerializedName("weixin_app_id")
    private String weixinAppId;

    /**
     * 新浪微博 appKey
     */
    @Expose
    @SerializedName("weibo_app_key")
    private String weiboAppKey;

    /**
     * 论坛开关
     */
    @Expose
    @SerializedName("bbsSwitch")
    private int bbsSwitch;

    /**
     * An int rather than a boolean, so callers compare the raw value themselves.
     */
    @Expose
    @SerializedName("clientLogSwitch")
    private int clientLogSwitch;

    /**
     * The parsed list itself is returned by its getter and is null when the key is absent.
     */
    @Expose
    @SerializedName("loginOptionConfig")
    private ArrayList<Integer> loginOptionConfig;

    @Expose
    @SerializedName("realNameStatus")
    private int realNameStatus;

    @Expose
    @SerializedName("realNameTips")
    private String realNameTips;

    /**
     * Read as an int switch named imei, not a device identifier string.
     */
    @Expose
    @SerializedName("imei")
    private int imei;

    /**
     * Unlike the other fields it has package visibility, so code in this package can read it
     * without the getter.
     */
    @Expose
    @SerializedName("serviceTerms")
    ServiceTerms serviceTerms;

    @Expose
    @SerializedName("wmOauth2ClientId")
    private int wmOauth2ClientId;


    /**
     * 一键和短信验证登录，短信验证码登录
     */
    @Expose
    @SerializedName("oneKeySmsLogin")
    private OneKeySmsLoginConfig oneKeySmsLogin;

    @Expose
    @SerializedName("taptap_client_id")
    private String taptapClientId;

    @Expose
    @SerializedName("activityWmPassportSwitch")
    private int activityWmPassportSwitch;

    public String getWeiboAppKey() {
        return weiboAppKey;
    }

    public ArrayList<Integer> getLoginOptionConfig() {
        return loginOptionConfig;
    }

    public int getClientLogSwitch() {
        return clientLogSwitch;
    }

    public int getBbsSwitch() {
        return bbsSwitch;
    }

    public String getQqAppId() {
        return qqAppId;
    }

    public String getWeixinAppId() {
        return weixinAppId;
    }

    public int getRealNameStatus() {
        return realNameStatus;
    }

    public String getRealNameTips() {
        return realNameTips;
    }

    public ServiceTerms getServiceTerms() {
        return serviceTerms;
    }

    public int getImei() {
        return imei;
    }

    public int getWmOauth2ClientId() {
        return wmOauth2ClientId;
    }

    public OneKeySmsLoginConfig getOneKeySmsLogin() {
        return oneKeySmsLogin;
    }

    public String getTaptapClientId() {
        return taptapClientId;
    }

    public int getActivityWmPassportSwitch() {
        return activityWmPassportSwitch;
    }

}
