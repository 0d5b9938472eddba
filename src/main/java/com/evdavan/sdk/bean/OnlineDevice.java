/*
 * Holds one device from the account's device list, parsed by Gson, plus a local offline flag. It
 * is Parcelable so the list can be handed between components with that flag kept. writeToParcel
 * and the private constructor share one order: int, string, string, byte.
 */
package com.evdavan.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

/**
 * A device logged in to the account.
 */
public class OnlineDevice implements Parcelable {

    /**
     * 1 iOS, 2 Android, 4 PC, other values unknown.
     */
    @Expose
    @SerializedName("osType")
    private int osType;

    @Expose
    @SerializedName("deviceName")
    private String deviceName;

    @Expose
    @SerializedName("deviceId")
    private String deviceId;

    /**
     * Set locally once the device was forced offline.
     */
    private boolean offline;

    public static final Creator<OnlineDevice> CREATOR = new Creator<OnlineDevice>() {
        @Override
        public OnlineDevice createFromParcel(Parcel source) {
            return new OnlineDevice(source);
        }

        @Override
        public OnlineDevice[] newArray(int size) {
            return new OnlineDevice[size];
        }
    };

    public OnlineDevice() {}

    private OnlineDevice(Parcel in) {
        this.osType = in.readInt();
        this.deviceName = in.readString();
        this.deviceId = in.readString();
        // A non-zero byte means offline. A device marked offline before parcelling is still marked
        // after it.
        this.offline = in.readByte() != 0;
    }

    public int getOsType() {
        return osType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.osType);
        dest.writeString(this.deviceName);
        dest.writeString(this.deviceId);
        dest.writeByte(this.offline ? (byte) 1 : (byte) 0);
    }
}
