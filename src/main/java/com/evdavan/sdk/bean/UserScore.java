/*
 * Holds a user's score details, read by Gson, and lets them travel between Android components as a
 * Parcelable. writeToParcel and the private Parcel constructor must handle the seven fields in the
 * same order and with the same types, because a Parcel is read back strictly in sequence. equals
 * and hashCode both use all seven fields.
 */
package com.evdavan.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

/**
 * 用户积分详情
 */
public class UserScore implements Parcelable{

    @Expose
    @SerializedName("userId")
    private long userId; //用户id

    @Expose
    @SerializedName("growValue")
    private int growValue; //成长值

    @Expose
    @SerializedName("redPacket")
    private float redPacket; //红包

    @Expose
    @SerializedName("loginDays")
    private int loginDays; //连续登录天数

    @Expose
    @SerializedName("currGradeName")
    private String currGradeName; //当前等级名称

    @Expose
    @SerializedName("currGradeValue")
    private String currGradeValue; //当前等级描述

    @Expose
    @SerializedName("nextGradeGrowValue")
    private int nextGradeGrowValue; //下个等级的成长值

    /**
     * Rebuilds instances for the Android framework through the private Parcel constructor;
     * newArray only allocates an empty array of the requested size.
     */
    public static final Creator<UserScore> CREATOR = new Creator<UserScore>() {
        @Override
        public UserScore createFromParcel(Parcel source) {
            return new UserScore(source);
        }

        @Override
        public UserScore[] newArray(int size) {
            return new UserScore[size];
        }
    };

    /**
     * A public no-arg constructor, which Gson can use to build an instance before filling its
     * fields.
     */
    public UserScore() {}

    /**
     * Reads in exactly the order writeToParcel writes: long, int, float, int, string, string, int.
     * A new field has to be added at the same position in both methods.
     */
    private UserScore(Parcel in) {
        this.userId = in.readLong();
        this.growValue = in.readInt();
        this.redPacket = in.readFloat();
        this.loginDays = in.readInt();
        this.currGradeName = in.readString();
        this.currGradeValue = in.readString();
        this.nextGradeGrowValue = in.readInt();
    }

    @Override
    public String toString() {
        return "UserScore{" +
                "userId=" + userId +
                ", growValue=" + growValue +
                ", redPacket=" + redPacket +
                ", loginDays=" + loginDays +
                ", currGradeName='" + currGradeName + '\'' +
                ", currGradeValue='" + currGradeValue + '\'' +
                ", nextGradeGrowValue=" + nextGradeGrowValue +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UserScore)) return false;

        UserScore score = (UserScore) o;

        if (growValue != score.growValue) return false;
        if (loginDays != score.loginDays) return false;
        if (nextGradeGrowValue != score.nextGradeGrowValue) return false;
        // Floats are compared with !=, so NaN never equals NaN, while 0.0 and -0.0 compare as
        // equal.
        if (redPacket != score.redPacket) return false;
        if (userId != score.userId) return false;
        if (currGradeName != null ? !currGradeName.equals(score.currGradeName) : score.currGradeName != null)
            return false;
        if (currGradeValue != null ? !currGradeValue.equals(score.currGradeValue) : score.currGradeValue != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (userId ^ (userId >>> 32));
        result = 31 * result + growValue;
        // The cast to int drops the fraction, so 1.2 and 1.8 both contribute 1, yet equal objects
        // still get equal hashes.
        result = 31 * result + (int) redPacket;
        result = 31 * result + loginDays;
        result = 31 * result + (currGradeName != null ? currGradeName.hashCode() : 0);
        result = 31 * result + (currGradeValue != null ? currGradeValue.hashCode() : 0);
        result = 31 * result + nextGradeGrowValue;
        return result;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so this returns 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.userId);
        dest.writeInt(this.growValue);
        dest.writeFloat(this.redPacket);
        dest.writeInt(this.loginDays);
        // The two grade strings may be null, and Parcel.writeString and readString carry a null
        // value through unchanged.
        dest.writeString(this.currGradeName);
        dest.writeString(this.currGradeValue);
        dest.writeInt(this.nextGradeGrowValue);
    }
}
