/*
 * Carries an authorization result parsed by Gson and offers only getters, so every value comes
 * from JSON. Going by its field notes, resultCode 0 means success and token is valid only then,
 * while authType picks one of three authorization kinds and authTypeDes describes it.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

public class AuthResult {
    /**
     * A missing resultCode key leaves the int at its default 0, which the field note reads as
     * success, so an absent code and a successful one look the same.
     */
    @Expose
    @SerializedName("resultCode")
    private int resultCode;//(int): 接口返回码，0代表获取授权成功，1代表授权失败
    @Expose
    @SerializedName("desc")
    private String desc;// (String): authType的描述
    @Expose
    @SerializedName("resultDesc")
    private String resultDesc;//(String): 描述接口的调用结果
    @Expose
    @SerializedName("resultString")
    private String resultString;//(String): 结果的描述信息
    @Expose
    @SerializedName("authType")
    private int authType;//(int): 1表示微信授权，2表示QQ授权 ,3表示微博授权
    @Expose
    @SerializedName("authTypeDes")
    private String authTypeDes;//(String): authType描述信息
    @Expose
    @SerializedName("token")
    private String token;//token (String): 平台页面JS调用Cp Web端的凭证，resultcode=0时有效
    @Expose
    @SerializedName("traceId")
    private String traceId;//（String）traceId长度<64byte

    public int getResultCode() {
        return resultCode;
    }

    public String getDesc() {
        return desc;
    }

    public String getResultString() {
        return resultString;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public int getAuthType() {
        return authType;
    }

    public String getAuthTypeDes() {
        return authTypeDes;
    }

    public String getToken() {
        return token;
    }

    public String getTraceId() {
        return traceId;
    }
}
