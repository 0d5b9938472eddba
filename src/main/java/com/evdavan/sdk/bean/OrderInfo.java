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

    public long getOrderId() {
        return orderId;
    }
}
