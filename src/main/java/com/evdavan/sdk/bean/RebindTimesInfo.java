/*
 * Pairs the allowed and used counts of phone rebinds. Gson parses them from maxTimes and
 * usedTimes, and the object is passed between components as a Parcelable. Both are plain ints with
 * no setter, so they keep the parsed values, and a missing key leaves 0.
 */
package com.evdavan.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

/**
 * How often the phone binding may be changed, and how often it was.
 */
public class RebindTimesInfo implements Parcelable {

    @Expose
    @SerializedName("maxTimes")
    private int maxTimes;

    @Expose
    @SerializedName("usedTimes")
    private int usedTimes;

    public static final Creator<RebindTimesInfo> CREATOR = new Creator<RebindTimesInfo>() {
        @Override
        public RebindTimesInfo createFromParcel(Parcel source) {
            return new RebindTimesInfo(source);
        }

        @Override
        public RebindTimesInfo[] newArray(int size) {
            return new RebindTimesInfo[size];
        }
    };

    public RebindTimesInfo() {}

    /**
     * Reads maxTimes then usedTimes, the order writeToParcel uses. Reversing only one side would
     * swap the two counts.
     */
    private RebindTimesInfo(Parcel in) {
        this.maxTimes = in.readInt();
        this.usedTimes = in.readInt();
    }

    public int getMaxTimes() {
        return maxTimes;
    }

    public int getUsedTimes() {
        return usedTimes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.maxTimes);
        dest.writeInt(this.usedTimes);
    }
}
