/*
 * Extends AbsFriend with how a user was found and the games they play, and flattens both parts
 * into a Parcel. writeToParcel writes the inherited id, nickname, head image and friend flag
 * first, then this class's own fields. The private constructor reads them back through the
 * AbsFriend setters in that same order.
 */
package com.evdavan.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Another user's profile: how they were found and the games they play.
 */
public class Friend extends AbsFriend implements Parcelable {

    /**
     * 0 nickname, 1 and 2 mail list, 3 address book, 4 Weibo, other values a game; -1 none.
     */
    @Expose
    @SerializedName("friendSource")
    private int friendSource;

    @Expose
    @SerializedName("sourceText")
    private String sourceText;

    @Expose
    @SerializedName("userGames")
    private List<Game> userGames;

    public static final Creator<Friend> CREATOR = new Creator<Friend>() {
        @Override
        public Friend createFromParcel(Parcel source) {
            return new Friend(source);
        }

        @Override
        public Friend[] newArray(int size) {
            return new Friend[size];
        }
    };

    public Friend() {}

    private Friend(Parcel in) {
        setUserId(in.readLong());
        setNickname(in.readString());
        setHeadImg(in.readString());
        // The friend flag is one byte; any non-zero value reads as true.
        setFriend(in.readByte() != 0);
        this.friendSource = in.readInt();
        this.sourceText = in.readString();
        // This pairs with writeTypedList below, and each Game is rebuilt by Game.CREATOR. A list
        // written as null comes back null.
        this.userGames = in.createTypedArrayList(Game.CREATOR);
    }

    /**
     * Returns the same value as getHeadImg, under the name Account and Message use.
     */
    public String getAvatar() {
        return getHeadImg();
    }

    public int getFriendSource() {
        return friendSource;
    }

    public String getSourceText() {
        return sourceText;
    }

    public List<Game> getUserGames() {
        return userGames;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getUserId());
        dest.writeString(getNickname());
        dest.writeString(getHeadImg());
        dest.writeByte(isFriend() ? (byte) 1 : (byte) 0);
        dest.writeInt(this.friendSource);
        dest.writeString(this.sourceText);
        dest.writeTypedList(this.userGames);
    }
}
