package com.evdavan.sdk.bean;

/**
 * Real-name prompt settings from the server config, kept in preferences field by field.
 */
public class RealNameConfig {

    private int status;
    private String tips;

    public RealNameConfig() {}

    public RealNameConfig(int status, String tips) {
        this.status = status;
        this.tips = tips;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public String getTipsText() {
        return getTips();
    }
}
