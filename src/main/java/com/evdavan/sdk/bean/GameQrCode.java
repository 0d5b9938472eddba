/*
 * Holds a QR code value and a game name, which Gson reads from the JSON keys qrValue and gameName;
 * the class offers only getters.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

/**
 * 包含游戏名称和二维码信息
 */
public class GameQrCode {

    @Expose
    @SerializedName("qrValue")
    private String qrValue;

    @Expose
    @SerializedName("gameName")
    private String gameName;

    public String getQrValue() {
        return qrValue;
    }

    public String getGameName() {
        return gameName;
    }
}
