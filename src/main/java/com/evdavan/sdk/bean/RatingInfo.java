package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

/**
 * The rating info of the current user.
 */
public class RatingInfo {
    /**
     * rating reads 0 and pageUrl reads null when their keys are absent.
     */
    @Expose
    @SerializedName("rating")
    private int rating; // Allowed rating.

    @Expose
    @SerializedName("pageUrl")
    private String pageUrl; // Page URL.

    public int getRating() {
        return rating;
    }

    public String getPageUrl() {
        return pageUrl;
    }
}
