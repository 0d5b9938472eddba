/*
 * Holds one message of a system session in three forms: a server Gson object, a row of the
 * system_message table keyed by messageId, and a Parcel. createTime is kept in milliseconds.
 * getTimestamp hands it out unchanged, getTime converts it to seconds, and getText exposes the
 * content through ChatMessage.
 */
package com.evdavan.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;
import com.pwrd.j256.ormlite.field.DatabaseField;
import com.pwrd.j256.ormlite.table.DatabaseTable;

/**
 * A message of a system session (customer service, subscription or reward).
 */
@DatabaseTable(tableName = "system_message")
public class SystemMessage implements ChatMessage, Parcelable {

    @DatabaseField(columnName = "messageId", id = true)
    @Expose
    @SerializedName("messageId")
    private long messageId;

    @DatabaseField(columnName = "sessionId")
    @Expose
    @SerializedName("sessionId")
    private long sessionId;

    /**
     * Stored and parcelled as a plain int; this class gives it no meaning of its own.
     */
    @DatabaseField(columnName = "type")
    @Expose
    @SerializedName("type")
    private int type;

    @DatabaseField(columnName = "content")
    @Expose
    @SerializedName("content")
    private String content;

    /**
     * Milliseconds.
     */
    @DatabaseField(columnName = "createTime")
    @Expose
    @SerializedName("createTime")
    private long createTime;

    @DatabaseField(columnName = "isRead")
    @Expose
    @SerializedName("isRead")
    private boolean read;

    public static final Creator<SystemMessage> CREATOR = new Creator<SystemMessage>() {
        @Override
        public SystemMessage createFromParcel(Parcel source) {
            return new SystemMessage(source);
        }

        @Override
        public SystemMessage[] newArray(int size) {
            return new SystemMessage[size];
        }
    };

    public SystemMessage() {}

    /**
     * Reads in the same order writeToParcel writes; the read flag travels as one byte, with
     * non-zero meaning true.
     */
    private SystemMessage(Parcel in) {
        this.messageId = in.readLong();
        this.sessionId = in.readLong();
        this.type = in.readInt();
        this.content = in.readString();
        this.createTime = in.readLong();
        this.read = in.readByte() != 0;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public long getCreateTime() {
        return createTime;
    }

    /**
     * Seconds, the same clock as MessageType.getTime.
     */
    public long getTime() {
        // Integer division truncates: a createTime of 1999 ms gives 1 s, and 2000 ms gives 2 s.
        return createTime / 1000;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    @Override
    public long getTimestamp() {
        // Returns createTime as stored, in milliseconds, which is 1000 times the getTime value
        // before truncation.
        return createTime;
    }

    @Override
    public String getText() {
        // ChatMessage's text is the content field as it came from the server or the table.
        return getContent();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor exactly.
        dest.writeLong(this.messageId);
        dest.writeLong(this.sessionId);
        dest.writeInt(this.type);
        dest.writeString(this.content);
        dest.writeLong(this.createTime);
        dest.writeByte(this.read ? (byte) 1 : (byte) 0);
    }
}
