/*
 * Gson-mapped result carrying a facialTicket string; the field is private with no setter, so only
 * its getter reads it.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

public class FaceTicketResult {
    @Expose
    @SerializedName("facialTicket")
    private String facialTicket;

    public String getFacialTicket() {
        return facialTicket;
    }
}
