/*
 * Immutable request body pairing an appid with a ticket: the constructor sets both final fields
 * once, and Gson writes them under their annotated keys.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

public class AppTicketRequest {

    @Expose
    @SerializedName("appid")
    private final String appid;

    @Expose
    @SerializedName("ticket")
    private final String ticket;

    public AppTicketRequest(String appid, String ticket) {
        this.appid = appid;
        this.ticket = ticket;
    }
}
