/*
 * Holds a game's name and icon, filled by Gson and carried between components as a Parcelable.
 * Friend parcels lists of it, and Account keeps a list of it too.
 */
package com.evdavan.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

/**
 * A game the user played recently, shown by GameAdapter.
 */
public class Game implements Parcelable {

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("icon")
    private String icon;

    public static final Creator<Game> CREATOR = new Creator<Game>() {
        @Override
        public Game createFromParcel(Parcel source) {
            return new Game(source);
        }

        @Override
        public Game[] newArray(int size) {
            return new Game[size];
        }
    };

    public Game() {}

    /**
     * Reads name then icon, the order writeToParcel writes them. Swapping either side would
     * exchange the two strings.
     */
    private Game(Parcel in) {
        this.name = in.readString();
        this.icon = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.icon);
    }
}
