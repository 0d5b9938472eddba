package com.evdavan.pay;

/**
 * Who pays and for which app. An appId of 0 or a null appKey stands for the app the SDK was
 * initialised with (BasePayer.setPayInfo).
 */
public class PayInfoSource {

    private long userId;
    private String token;
    private int appId;
    private String appKey;

    public PayInfoSource() {
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getUserId() {
        return userId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public int getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }
}
