/*
 * Holds the pre-login answer parsed by Gson and passes it between Android components as a Parcel.
 * Every field is read back only through getters, and getAppId is a second name for the captcha app
 * id.
 */
package com.evdavan.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

/**
 * Passport pre-login answer: the password encryption key and, when a captcha is needed, the
 * captcha page with its app id and ticket.
 */
public class WanmeiLoginData implements Parcelable {

    @Expose
    @SerializedName("needCaptcha")
    private boolean needCaptcha;

    @Expose
    @SerializedName("encryptKey")
    private String encryptKey;

    @Expose
    @SerializedName("captchaAppId")
    private String captchaAppId;

    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("ticket")
    private String ticket;

    public static final Creator<WanmeiLoginData> CREATOR = new Creator<WanmeiLoginData>() {
        @Override
        public WanmeiLoginData createFromParcel(Parcel source) {
            return new WanmeiLoginData(source);
        }

        @Override
        public WanmeiLoginData[] newArray(int size) {
            return new WanmeiLoginData[size];
        }
    };

    public WanmeiLoginData() {}

    /**
     * Reads in the order writeToParcel writes: first the captcha flag as one byte, with non-zero
     * meaning true, then the four strings.
     */
    private WanmeiLoginData(Parcel in) {
        this.needCaptcha = in.readByte() != 0;
        this.encryptKey = in.readString();
        this.captchaAppId = in.readString();
        this.url = in.readString();
        this.ticket = in.readString();
    }

    /**
     * False when the key is missing from the JSON, because Gson leaves the default that the
     * no-argument constructor gives.
     */
    public boolean isNeedCaptcha() {
        return needCaptcha;
    }

    public String getEncryptKey() {
        return encryptKey;
    }

    public String getCaptchaAppId() {
        return captchaAppId;
    }

    /**
     * The captcha page is started with the same app id the solved ticket is submitted with.
     */
    public String getAppId() {
        return getCaptchaAppId();
    }

    public String getUrl() {
        return url;
    }

    public String getTicket() {
        return ticket;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes needCaptcha as byte 1 or 0, then encryptKey, captchaAppId, url and ticket; the
        // constructor expects exactly this order.
        dest.writeByte(this.needCaptcha ? (byte) 1 : (byte) 0);
        dest.writeString(this.encryptKey);
        dest.writeString(this.captchaAppId);
        dest.writeString(this.url);
        dest.writeString(this.ticket);
    }
}
