/*
 * Gson-mapped pair of a credit title and its count. It can also be built by hand through the
 * no-argument constructor and the setters, as ForumInformation does.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

public class CreditItem {

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("count")
    private int count;

    public CreditItem() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * The printed labels creditName and score differ from both the field names and the JSON keys
     * title and count.
     */
    @Override
    public String toString() {
        return "Credit{" +
            "creditName='" + title + '\'' +
            ", score=" + count +
            '}';
    }
}
