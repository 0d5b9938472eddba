/*
 * Carries an account id, its ticket and an overseas flag between Android components as a
 * Parcelable. The public constructor sets those three, and source is filled later through
 * setSource. writeToParcel and the private Parcel constructor must keep one order: long, string,
 * byte, string.
 */
package com.evdavan.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The account that must finish real-name checks before its login completes. Its ticket is also
 * the token the real-name requests send.
 */
public class AccountTemp implements Parcelable {

    private long userId;
    private String ticket;
    /**
     * This travels in the parcel as one byte, 1 for true and 0 for false. On reading, any non-zero
     * byte gives true.
     */
    private boolean overseas;
    private String source;

    public static final Creator<AccountTemp> CREATOR = new Creator<AccountTemp>() {
        @Override
        public AccountTemp createFromParcel(Parcel source) {
            return new AccountTemp(source);
        }

        @Override
        public AccountTemp[] newArray(int size) {
            return new AccountTemp[size];
        }
    };

    public AccountTemp(long userId, String ticket, boolean oversea) {
        this.userId = userId;
        this.ticket = ticket;
        this.overseas = oversea;
    }

    private AccountTemp(Parcel in) {
        this.userId = in.readLong();
        this.ticket = in.readString();
        this.overseas = in.readByte() != 0;
        // source is null when setSource was never called. writeString and readString carry that
        // null through unchanged.
        this.source = in.readString();
    }

    public long getUserId() {
        return userId;
    }

    public String getTicket() {
        return ticket;
    }

    public String getToken() {
        return getTicket();
    }

    public boolean isOverseas() {
        return overseas;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public String toString() {
        // The ticket is left out of this text, so a string built from toString never contains it.
        return "AccountTemp{" +
                "userId=" + userId +
                ", overseas=" + overseas +
                ", source='" + source + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.userId);
        dest.writeString(this.ticket);
        dest.writeByte(this.overseas ? (byte) 1 : (byte) 0);
        dest.writeString(this.source);
    }
}
