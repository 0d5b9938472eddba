package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

/**
 * One-key and SMS login config from the server, also cached in preferences as JSON.
 * The ad title and content are the carrier app id and key.
 */
public class OneKeySmsLogin implements AdConfig, OneKeySmsLoginInfo {

    @Expose
    @SerializedName("appId")
    private String appId;

    @Expose
    @SerializedName("appKey")
    private String appKey;

    /**
     * Per-carrier percentages separated by "-", e.g. "30-50-20".
     */
    @Expose
    @SerializedName("probability")
    private String probability;

    @Expose
    @SerializedName("oneClickParam")
    private String oneClickParam;

    @Expose
    @SerializedName("oneKeyParam")
    private String oneKeyParam;

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public String getAppKey() {
        return appKey;
    }

    public String getTitle() {
        return getAppId();
    }

    public String getContent() {
        return getAppKey();
    }

    public String getProbability() {
        return probability;
    }

    @Override
    public String getOneClickParam() {
        return oneClickParam;
    }

    @Override
    public String getOneKeyParam() {
        return oneKeyParam;
    }

    @Override
    public String toString() {
        return "OneKeySmsLogin{" +
                "appId='" + appId + '\'' +
                ", probability='" + probability + '\'' +
                ", oneClickParam='" + oneClickParam + '\'' +
                ", oneKeyParam='" + oneKeyParam + '\'' +
                '}';
    }
}
