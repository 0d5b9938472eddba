/*
 * Gson-mapped holder exposing the facialTicket value as a public mutable field.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

public class FaceTicketData {

    @Expose
    @SerializedName("facialTicket")
    public String facialTicket;
}
