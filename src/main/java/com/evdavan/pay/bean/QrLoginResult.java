package com.evdavan.pay.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

/**
 * The server's answer about a login QR code: its status and, once confirmed, the ticket that
 * logs this device in as the account of the app that scanned it.
 */
public class QrLoginResult {

    public static final int STATUS_WAITING = 0;
    public static final int STATUS_SCANNED = 1;
    public static final int STATUS_CONFIRMED = 2;

    @Expose
    @SerializedName("status")
    private int status;

    @Expose
    @SerializedName("appPlatform")
    private int appPlatform;

    @Expose
    @SerializedName("appId")
    private int appId;

    @Expose
    @SerializedName("ticket")
    private String ticket;

    @Expose
    @SerializedName("token")
    private String token;

    public int getStatus() {
        return status;
    }

    public int getAppPlatform() {
        return appPlatform;
    }

    public int getAppId() {
        return appId;
    }

    public String getTicket() {
        return ticket;
    }

    public String getToken() {
        return token;
    }
}
