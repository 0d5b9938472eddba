/*
 * Gson-parsed reply holding ticket and ecCode strings; each is null when its key is absent and is
 * read through its getter.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

public class TicketResult {
    @Expose
    @SerializedName("ticket")
    private String ticket;

    @Expose
    @SerializedName("ecCode")
    private String ecCode;

    public String getTicket() {
        return ticket;
    }

    public String getEcCode() {
        return ecCode;
    }
}
