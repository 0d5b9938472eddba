/*
 * Holds seven public string fields that Gson fills from the keys faceId, wbAppId, licence,
 * orderNo, uid, nonce and sign. Because the fields are public, callers read them directly without
 * getters.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

public class TFacialInitInfo {
    @Expose
    @SerializedName("faceId")
    public String faceId;

    @Expose
    @SerializedName("wbAppId")
    public String wbAppId;

    @Expose
    @SerializedName("licence")
    public String licence;

    @Expose
    @SerializedName("orderNo")
    public String orderNo;

    @Expose
    @SerializedName("uid")
    public String uid;

    @Expose
    @SerializedName("nonce")
    public String nonce;

    @Expose
    @SerializedName("sign")
    public String sign;

    /**
     * Prints every field, including licence, nonce and sign, so logging this object logs all seven
     * values.
     */
    @Override
    public String toString() {
        return "TFacialInitInfo{" +
                "faceId='" + faceId + '\'' +
                ", wbAppId='" + wbAppId + '\'' +
                ", licence='" + licence + '\'' +
                ", orderNo='" + orderNo + '\'' +
                ", uid='" + uid + '\'' +
                ", nonce='" + nonce + '\'' +
                ", sign='" + sign + '\'' +
                '}';
    }
}
