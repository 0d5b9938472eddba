/*
 * Gson-parsed request with a type, URL, method, string-to-string data map and callback name. Only
 * parsing sets the fields, and getters read them. getData returns the parsed map itself, which is
 * null when the data key is absent.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

import java.util.Map;

public class JsBridgeRequest {

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("method")
    private String method;

    @Expose
    @SerializedName("data")
    private Map<String, String> data;

    @Expose
    @SerializedName("callback")
    private String callback;

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getCallback() {
        return callback;
    }
}
