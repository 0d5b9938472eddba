package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

public class OrderInfo {
    /**
     * The value is read as a long, so a missing orderId gives 0.
     */
    @Expose
    @SerializedName("orderId")
    private long orderId;

    /**
     * From the pay server's order calls only: the Alipay order string of a new order, and 1 once
     * the order is paid.
     */
    @Expose
    @SerializedName("payInfo")
    private String payInfo;

    @Expose
    @SerializedName("status")
    private int status;

    public long getOrderId() {
        return orderId;
    }

    public String getPayInfo() {
        return payInfo;
    }

    public boolean isPaid() {
        return status == 1;
    }
}
