package com.evdavan.sdk.bean;

/**
 * Service terms shown before login: the terms text and the text shown on disagreeing.
 */
public class PlatformConfig {

    private String termsTitle;
    private String termsUrl;

    public PlatformConfig(String termsTitle, String termsUrl) {
        this.termsTitle = termsTitle;
        this.termsUrl = termsUrl;
    }

    public String getTermsTitle() {
        return termsTitle;
    }

    public String getTermsUrl() {
        return termsUrl;
    }
}
