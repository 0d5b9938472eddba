/*
 * Holds a system session in three forms: a server Gson object, a row of the system_session table,
 * and a Parcel. It reports itself as a system session through isSystemSession. The server sends
 * the session with its sysMessageList, while the table links the last message by a foreign key to
 * a system_message row. lastMessage carries no @Expose, so it is filled through setLastMessage or
 * by ORMLite rather than from the server JSON.
 */
package com.evdavan.sdk.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;
import com.pwrd.j256.ormlite.field.DatabaseField;
import com.pwrd.j256.ormlite.table.DatabaseTable;

import java.util.List;

/**
 * A system session: 1 customer service, 2 subscription, 3 reward. Its last message is a row of
 * the system message table.
 */
@DatabaseTable(tableName = "system_session")
public class SystemSession implements ChatSession, Parcelable {

    @DatabaseField(columnName = "sessionId", id = true)
    @Expose
    @SerializedName("sessionId")
    private long sessionId;

    @DatabaseField(columnName = "sessionType")
    @Expose
    @SerializedName("sessionType")
    private int sessionType;

    @DatabaseField(columnName = "sessionTitle")
    @Expose
    @SerializedName("sessionTitle")
    private String sessionTitle;

    @DatabaseField(columnName = "toUserHead")
    @Expose
    @SerializedName("toUserHead")
    private String toUserHead;

    @DatabaseField(columnName = "isHasNewMessage")
    @Expose
    @SerializedName("isHasNewMessage")
    private boolean hasNewMessage;

    /**
     * ORMLite stores only the id of the SystemMessage here. foreignAutoRefresh reads the full
     * message row each time the session is queried, so that row has to be saved in its own table.
     */
    @DatabaseField(columnName = "lastMessage", foreign = true, foreignAutoRefresh = true)
    private SystemMessage lastMessage;

    /**
     * The messages the server sent with the session; not stored with it.
     */
    @Expose
    @SerializedName("sysMessageList")
    private List<SystemMessage> sysMessageList;

    public static final Creator<SystemSession> CREATOR = new Creator<SystemSession>() {
        @Override
        public SystemSession createFromParcel(Parcel source) {
            return new SystemSession(source);
        }

        @Override
        public SystemSession[] newArray(int size) {
            return new SystemSession[size];
        }
    };

    public SystemSession() {}

    /**
     * Reads in the same order as writeToParcel; the last message is read with SystemMessage's
     * class loader.
     */
    private SystemSession(Parcel in) {
        this.sessionId = in.readLong();
        this.sessionType = in.readInt();
        this.sessionTitle = in.readString();
        this.toUserHead = in.readString();
        this.hasNewMessage = in.readByte() != 0;
        this.lastMessage = in.readParcelable(SystemMessage.class.getClassLoader());
    }

    public long getSessionId() {
        return sessionId;
    }

    @Override
    public int getSessionType() {
        return sessionType;
    }

    public String getSessionTitle() {
        return sessionTitle;
    }

    @Override
    public String getToUserHead() {
        return toUserHead;
    }

    @Override
    public boolean isGameSale() {
        // Fixed false, and the table has no column for it.
        return false;
    }

    @Override
    public SystemMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(SystemMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    @Override
    public boolean isHasNewMessage() {
        return hasNewMessage;
    }

    public void setHasNewMessage(boolean hasNewMessage) {
        this.hasNewMessage = hasNewMessage;
    }

    @Override
    public boolean isSystemSession() {
        // Fixed true, the counterpart of Session, which returns false.
        return true;
    }

    public List<SystemMessage> getSysMessageList() {
        return sysMessageList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.sessionId);
        dest.writeInt(this.sessionType);
        dest.writeString(this.sessionTitle);
        dest.writeString(this.toUserHead);
        dest.writeByte(this.hasNewMessage ? (byte) 1 : (byte) 0);
        // sysMessageList is not parcelled, so a copy created from a Parcel returns null from
        // getSysMessageList.
        dest.writeParcelable(this.lastMessage, flags);
    }
}
