/*
 * Holds one chat session with another user in three forms: a Gson object from the server, a row of
 * the session table, and a Parcel. The server's lastMessage object lives only in the lastMessage
 * field. ORMLite persists it through getLastMessageJson and setLastMessageJson, which convert it
 * to and from JSON on every write and read. The top and topTime columns have no @Expose and are
 * set locally through their setters. Parcelling writes and reads the fields in one fixed order,
 * which both sides must keep.
 */
package com.evdavan.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.pwrd.google.gson.Gson;
import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;
import com.pwrd.j256.ormlite.field.DataType;
import com.pwrd.j256.ormlite.field.DatabaseField;
import com.pwrd.j256.ormlite.table.DatabaseTable;

/**
 * A chat session with another user. Type 2 shows its subject instead of the user's name.
 * The server sends the last message as an object; the table keeps it as Gson JSON in the
 * lastMessage column.
 */
@DatabaseTable(tableName = "session")
public class Session implements ChatSession, Parcelable {

    /**
     * The table's id column, so ORMLite looks rows up and updates them by this value.
     */
    @DatabaseField(columnName = "sessionId", id = true)
    @Expose
    @SerializedName("sessionId")
    private long sessionId;

    @DatabaseField(columnName = "toUserName")
    @Expose
    @SerializedName("toUserName")
    private String toUserName;

    @DatabaseField(columnName = "toUserHead")
    @Expose
    @SerializedName("toUserHead")
    private String toUserHead;

    @DatabaseField(columnName = "sessionType")
    @Expose
    @SerializedName("sessionType")
    private int sessionType;

    @DatabaseField(columnName = "subject")
    @Expose
    @SerializedName("subject")
    private String subject;

    @DatabaseField(columnName = "isGameSale")
    @Expose
    @SerializedName("isGameSale")
    private boolean gameSale;

    @DatabaseField(columnName = "isHasNewMessage")
    @Expose
    @SerializedName("isHasNewMessage")
    private boolean hasNewMessage;

    /**
     * Local pin state.
     */
    @DatabaseField(columnName = "isTop")
    private boolean top;

    @DatabaseField(columnName = "topTime")
    private long topTime;

    @Expose
    @SerializedName("lastMessage")
    private Message lastMessage;

    /**
     * Column of lastMessage; ORMLite reads and writes it through its getter and setter.
     */
    @DatabaseField(columnName = "lastMessage", dataType = DataType.LONG_STRING, useGetSet = true)
    private String lastMessageJson;

    public static final Creator<Session> CREATOR = new Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel source) {
            return new Session(source);
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };

    public Session() {}

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one side without
     * the other shifts every later value. Booleans travel as a byte, and any non-zero byte reads
     * as true.
     */
    private Session(Parcel in) {
        this.sessionId = in.readLong();
        this.toUserName = in.readString();
        this.toUserHead = in.readString();
        this.sessionType = in.readInt();
        this.subject = in.readString();
        this.gameSale = in.readByte() != 0;
        this.hasNewMessage = in.readByte() != 0;
        this.top = in.readByte() != 0;
        this.topTime = in.readLong();
        this.lastMessage = in.readParcelable(Message.class.getClassLoader());
    }

    public long getSessionId() {
        return sessionId;
    }

    public String getToUserName() {
        return toUserName;
    }

    @Override
    public String getToUserHead() {
        return toUserHead;
    }

    @Override
    public int getSessionType() {
        return sessionType;
    }

    public String getSubject() {
        return subject;
    }

    @Override
    public boolean isGameSale() {
        return gameSale;
    }

    @Override
    public boolean isHasNewMessage() {
        return hasNewMessage;
    }

    public void setHasNewMessage(boolean hasNewMessage) {
        this.hasNewMessage = hasNewMessage;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
    }

    public long getTopTime() {
        return topTime;
    }

    public void setTopTime(long topTime) {
        this.topTime = topTime;
    }

    @Override
    public Message getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getLastMessageJson() {
        // Builds the column text with a default Gson, which does not honour @Expose, so every
        // non-transient field of Message is written. A null message stores a null column.
        return lastMessage == null ? null : new Gson().toJson(lastMessage);
    }

    public void setLastMessageJson(String json) {
        // Called by ORMLite when a row is read. A null column gives a null message; otherwise the
        // JSON is parsed back into a Message.
        this.lastMessage = json == null ? null : new Gson().fromJson(json, Message.class);
    }

    @Override
    public boolean isSystemSession() {
        // Fixed false here, while SystemSession returns true, which lets callers tell the two
        // ChatSession kinds apart.
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.sessionId);
        dest.writeString(this.toUserName);
        dest.writeString(this.toUserHead);
        dest.writeInt(this.sessionType);
        dest.writeString(this.subject);
        dest.writeByte(this.gameSale ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasNewMessage ? (byte) 1 : (byte) 0);
        dest.writeByte(this.top ? (byte) 1 : (byte) 0);
        dest.writeLong(this.topTime);
        // lastMessage is parcelled as a Parcelable, not as JSON, and the constructor reads it back
        // with Message's class loader.
        dest.writeParcelable(this.lastMessage, flags);
    }
}
