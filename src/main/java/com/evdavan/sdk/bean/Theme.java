/*
 * Holds one forum thread parsed by Gson and passed on in a Parcel, and presents it through the
 * ChatSessionInfo interface so a chat-style list can show it. Each interface method returns one
 * thread field. The int flags for pin, heat, digest and closed become booleans that are true for
 * any non-zero value. The dateline arrives in seconds and is turned into milliseconds for getTime
 * and getTimestamp.
 */
package com.evdavan.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

/**
 * A forum thread in a list. ThemeListAdapter shows it through ChatSessionInfo: isMuted top,
 * isBlocked hot, isFriend digest, isTop closed, getUnreadCount views, getLevel replies,
 * getTitle author, getLastText subject.
 */
public class Theme implements ChatSessionInfo, Parcelable {

    @Expose
    @SerializedName("tid")
    private int id;

    @Expose
    @SerializedName("subject")
    private String subject;

    /**
     * Seconds; getTime gives milliseconds.
     */
    @Expose
    @SerializedName("dbdateline")
    private long dateline;

    @Expose
    @SerializedName("author")
    private String author;

    @Expose
    @SerializedName("avatar")
    private String avatar;

    @Expose
    @SerializedName("replies")
    private int replies;

    @Expose
    @SerializedName("views")
    private int views;

    @Expose
    @SerializedName("displayorder")
    private int displayOrder; // 非0为置顶帖

    @Expose
    @SerializedName("heats")
    private int heats; // 非0为热门帖

    @Expose
    @SerializedName("digest")
    private int digest; // 非0为精华帖

    @Expose
    @SerializedName("closed")
    private int closed; // 非0为关闭

    /**
     * 1 shows the title in the highlight colour.
     */
    @Expose
    @SerializedName("highlight")
    private int highlight;

    public static final Creator<Theme> CREATOR = new Creator<Theme>() {
        @Override
        public Theme createFromParcel(Parcel source) {
            return new Theme(source);
        }

        @Override
        public Theme[] newArray(int size) {
            return new Theme[size];
        }
    };

    public Theme() {}

    /**
     * Reads the fields in the order writeToParcel writes them, so both sides must change together.
     */
    private Theme(Parcel in) {
        this.id = in.readInt();
        this.subject = in.readString();
        this.dateline = in.readLong();
        this.author = in.readString();
        this.avatar = in.readString();
        this.replies = in.readInt();
        this.views = in.readInt();
        this.displayOrder = in.readInt();
        this.heats = in.readInt();
        this.digest = in.readInt();
        this.closed = in.readInt();
        this.highlight = in.readInt();
    }

    /**
     * The theme to show; an empty one when none was passed.
     */
    public static Theme from(Theme theme) {
        // Lets callers use the result without a null check. The empty theme has id 0, null strings
        // and every flag false.
        return theme != null ? theme : new Theme();
    }

    public int getId() {
        return id;
    }

    public int getThemeId() {
        // Another name for the id, which Gson fills from the tid key.
        return getId();
    }

    public void setThemeId(int themeId) {
        this.id = themeId;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setTitle(String title) {
        // Writes the subject, which the list shows through getLastText.
        setSubject(title);
    }

    public long getTime() {
        // Uses long arithmetic, so there is no int overflow: a dateline of 1000 seconds becomes
        // 1000000 milliseconds.
        return dateline * 1000;
    }

    @Override
    public boolean isTop() {
        // Any non-zero closed value reads as true, for example 2 as well as 1.
        return closed != 0;
    }

    @Override
    public boolean isMuted() {
        return displayOrder != 0;
    }

    @Override
    public int getLevel() {
        return replies;
    }

    @Override
    public int getPriority() {
        // Passes highlight through unchanged; the field's comment gives the value 1 its meaning.
        return highlight;
    }

    @Override
    public boolean isBlocked() {
        return heats != 0;
    }

    @Override
    public boolean isFriend() {
        return digest != 0;
    }

    @Override
    public int getUnreadCount() {
        // The view count fills the unread-count slot of the interface.
        return views;
    }

    @Override
    public long getTimestamp() {
        // Milliseconds, the same value as getTime.
        return getTime();
    }

    @Override
    public String getAvatarUrl() {
        return avatar;
    }

    @Override
    public String getTitle() {
        return author;
    }

    @Override
    public String getLastText() {
        return subject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.subject);
        dest.writeLong(this.dateline);
        dest.writeString(this.author);
        dest.writeString(this.avatar);
        dest.writeInt(this.replies);
        dest.writeInt(this.views);
        dest.writeInt(this.displayOrder);
        dest.writeInt(this.heats);
        dest.writeInt(this.digest);
        dest.writeInt(this.closed);
        // Twelve values, written in the same order the Parcel constructor reads them.
        dest.writeInt(this.highlight);
    }
}
