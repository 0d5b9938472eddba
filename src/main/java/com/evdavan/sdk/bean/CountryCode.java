/*
 * Gson fills all three fields from the server's region list. There are no setters, so an entry
 * keeps the values it was parsed with.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

/**
 * A dialling region, e.g. id "1", code "86", country "中国大陆".
 */
public class CountryCode {

    @Expose
    @SerializedName("countryId")
    private String countryId;

    @Expose
    @SerializedName("code")
    private String code;

    @Expose
    @SerializedName("country")
    private String country;

    public String getCountryId() {
        return countryId;
    }

    public String getCode() {
        return code;
    }

    public String getCountry() {
        return country;
    }
}
