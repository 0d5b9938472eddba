/*
 * Summarizes the message types a client pulls, all filled by Gson: a server timestamp in
 * milliseconds, two intervals in minutes and a list of MessageType. equals and hashCode use all
 * four fields, so two results with the same time, the same intervals and equal lists compare
 * equal.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 客户端拉取的消息类型汇总信息
 */
public class MessageTypeCollect {

    @Expose
    @SerializedName("time")
    private long time; //返回数据时的时间，单位毫秒

    @Expose
    @SerializedName("showInterval")
    private int showInterval; // 1 展示消息提醒时间间隔,单位分钟

    @Expose
    @SerializedName("updateInterval")
    private int updateInterval; //2 消息提醒更新时间间隔，单位分钟

    @Expose
    @SerializedName("msgList")
    private List<MessageType> messageTypes; //消息类型列表

    public long getTime() {
        return time;
    }

    public int getShowInterval() {
        return showInterval;
    }

    public int getUpdateInterval() {
        return updateInterval;
    }

    public List<MessageType> getMessageTypes() {
        return messageTypes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MessageTypeCollect)) return false;

        MessageTypeCollect that = (MessageTypeCollect) o;

        // Lists are compared with List.equals, so both element order and each MessageType's own
        // equals decide the result; two null lists count as equal.
        return time == that.time &&
                showInterval == that.showInterval &&
                updateInterval == that.updateInterval &&
                (messageTypes != null ? messageTypes.equals(that.messageTypes) : that.messageTypes == null);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit time into an int by XOR-ing its high and low halves, as Long.hashCode
        // does, then mixes in each field with the factor 31; a null list adds 0.
        int result = (int) (time ^ (time >>> 32));
        result = 31 * result + showInterval;
        result = 31 * result + updateInterval;
        result = 31 * result + (messageTypes != null ? messageTypes.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MessageTypeCollect{" +
                "time=" + time +
                ", showInterval=" + showInterval +
                ", updateInterval=" + updateInterval +
                ", messageTypes=" + messageTypes +
                '}';
    }
}
