/*
 * Serves one chat message three ways. Gson fills it from server JSON, the ORMLite annotations
 * store it in the message table, and Parcelable passes it between components. Many methods are
 * aliases that read or write the same few fields, such as getId, getSenderId, getContentType and
 * getText, so each kind of caller sees one value. equals and hashCode use only messageId, so a
 * server copy with the same id matches a shown row.
 */
package com.evdavan.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;
import com.pwrd.j256.ormlite.field.DatabaseField;
import com.pwrd.j256.ormlite.table.DatabaseTable;

/**
 * A chat message. An unsent local message has a negative id until the server's copy replaces it.
 * For an image message the content is the local file path.
 */
@DatabaseTable(tableName = "message")
public class Message implements ChatMessage, Parcelable {

    /**
     * id = true makes this the table's primary key, so two rows cannot share one messageId.
     */
    @DatabaseField(columnName = "messageId", id = true)
    @Expose
    @SerializedName("messageId")
    private long messageId;

    @DatabaseField(columnName = "sessionId")
    @Expose
    @SerializedName("sessionId")
    private long sessionId;

    @DatabaseField(columnName = "content")
    @Expose
    @SerializedName("content")
    private String content;

    @DatabaseField(columnName = "nickname")
    @Expose
    @SerializedName("nickname")
    private String nickname;

    @DatabaseField(columnName = "userId")
    @Expose
    @SerializedName("userId")
    private long userId;

    @DatabaseField(columnName = "avatar")
    @Expose
    @SerializedName("avatar")
    private String avatar;

    /**
     * 0 text, 1 voice, 2 image.
     */
    @DatabaseField(columnName = "messageType")
    @Expose
    @SerializedName("messageType")
    private int type;

    /**
     * -1 not started, 2 sending, 0 sent, 1 failed.
     */
    @DatabaseField(columnName = "sendState")
    private int status;

    /**
     * Milliseconds.
     */
    @DatabaseField(columnName = "createTime")
    @Expose
    @SerializedName("createTime")
    private long time;

    /**
     * Upload percent of an image; never stored.
     */
    private transient int progress;

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    public Message() {}

    /**
     * Reads in the write order of writeToParcel: two longs, two strings, a long, a string, two
     * ints and a long. progress is not in the parcel, so it starts at 0.
     */
    private Message(Parcel in) {
        this.messageId = in.readLong();
        this.sessionId = in.readLong();
        this.content = in.readString();
        this.nickname = in.readString();
        this.userId = in.readLong();
        this.avatar = in.readString();
        this.type = in.readInt();
        this.status = in.readInt();
        this.time = in.readLong();
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public long getId() {
        return getMessageId();
    }

    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * For an image, the file path is stored in content, so getContent and getText both return that
     * path.
     */
    public void setLocalPath(String localPath) {
        setContent(localPath);
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setSenderName(String senderName) {
        setNickname(senderName);
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getSenderId() {
        return getUserId();
    }

    public void setSenderId(long senderId) {
        setUserId(senderId);
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setSenderAvatar(String senderAvatar) {
        setAvatar(senderAvatar);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getContentType() {
        return getType();
    }

    public void setContentType(int contentType) {
        setType(contentType);
    }

    /**
     * This reads the same field as getType and getContentType.
     */
    public int getMessageType() {
        return getType();
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Returns the createTime value unchanged, the same number the database column holds.
     */
    @Override
    public long getTimestamp() {
        return getTime();
    }

    @Override
    public String getText() {
        return getContent();
    }

    /**
     * Messages are the same when their ids are, so server pages can be merged with shown rows.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof test lets a subclass instance equal a Message with the same id. Content,
        // status and time are ignored.
        if (!(o instanceof Message)) return false;
        return messageId == ((Message) o).messageId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits, as Long.hashCode does. Id 5 gives 5. Id -1 gives
        // 0xFFFFFFFF00000000 before the cast, so 0. Equal ids always hash alike, which matches
        // equals.
        return (int) (messageId ^ (messageId >>> 32));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the private constructor. A new field has to go in the
        // same place on both sides.
        dest.writeLong(this.messageId);
        dest.writeLong(this.sessionId);
        dest.writeString(this.content);
        dest.writeString(this.nickname);
        dest.writeLong(this.userId);
        dest.writeString(this.avatar);
        dest.writeInt(this.type);
        dest.writeInt(this.status);
        dest.writeLong(this.time);
    }
}
