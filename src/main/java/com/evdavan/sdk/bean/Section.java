/*
 * Holds one forum board. Gson fills it from fid, name and the snake_case count keys, and the
 * setters let code build a board by hand. The board is Parcelable; writeToParcel and the private
 * constructor share the order fid, name, thread count, post count, today's count.
 */
package com.evdavan.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

/**
 * A forum board.
 */
public class Section implements Parcelable {

    @Expose
    @SerializedName("fid")
    private int fid;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("thread_count")
    private int threadCount;

    @Expose
    @SerializedName("post_count")
    private int postCount;

    @Expose
    @SerializedName("today_post_count")
    private int todayPostCount;

    public static final Creator<Section> CREATOR = new Creator<Section>() {
        @Override
        public Section createFromParcel(Parcel source) {
            return new Section(source);
        }

        @Override
        public Section[] newArray(int size) {
            return new Section[size];
        }
    };

    public Section() {}

    /**
     * Three ints follow the name. Reordering only one side would, for example, put the post count
     * into threadCount.
     */
    private Section(Parcel in) {
        this.fid = in.readInt();
        this.name = in.readString();
        this.threadCount = in.readInt();
        this.postCount = in.readInt();
        this.todayPostCount = in.readInt();
    }

    public int getFid() {
        return fid;
    }

    /**
     * The forum id, the same value getFid returns.
     */
    public void setId(int id) {
        this.fid = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public void setPostCount(int postCount) {
        this.postCount = postCount;
    }

    public void setTodayPostCount(int todayPostCount) {
        this.todayPostCount = todayPostCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.fid);
        dest.writeString(this.name);
        dest.writeInt(this.threadCount);
        dest.writeInt(this.postCount);
        dest.writeInt(this.todayPostCount);
    }
}
