/*
 * Describes QR code data parsed by Gson. qrType selects one of three kinds, which isFirstType,
 * isSecondType and isThirdType test. The other fields carry a game name, an app id, an order id
 * and user-authorization data.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

public class QrCodeInfo {
    @Expose
    @SerializedName("qrType")
    private int qrType;

    @Expose
    @SerializedName("gameName")
    private String gameName;

    @Expose
    @SerializedName("pcAppId")
    private String pcAppId;

    @Expose
    @SerializedName("orderId")
    private long orderId;

    @Expose
    @SerializedName("userAuthUrl")
    private String userAuthUrl;

    @Expose
    @SerializedName("userAuthResult")
    private UserAuthResult userAuthResult;

    /**
     * The type codes are 0, 1 and 2. A missing qrType stays 0 and so counts as the first type, and
     * any other value matches none of the three checks.
     */
    private final int QR_TYPE_FIRST = 0;
    private final int QR_TYPE_SECOND = 1;
    private final int QR_TYPE_THIRD = 2;

    public boolean isFirstType() {
        if (qrType == QR_TYPE_FIRST) {
            return true;
        }else {
            return false;
        }
    }

    public boolean isSecondType() {
        if (qrType == QR_TYPE_SECOND) {
            return true;
        }else {
            return false;
        }
    }

    public boolean isThirdType() {
        if (qrType == QR_TYPE_THIRD) {
            return true;
        }else {
            return false;
        }
    }

    public String getGameName() {
        return gameName;
    }

    public String getPcAppId() {
        return pcAppId;
    }

    public long getOrderId() {
        return orderId;
    }

    public String getUserAuthUrl() {
        return userAuthUrl;
    }

    public UserAuthResult getUserAuthResult() {
        return userAuthResult;
    }

    @Override
    public String toString() {
        // Prints only qrType and gameName; the app id, the order id and the authorization fields
        // are left out.
        return "QrCodeInfo [qrType=" + qrType + ", gameName=" + gameName
                + "]";
    }
}
