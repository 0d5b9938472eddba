/*
 * Describes one tip for the float button as Gson parses it. There are only getters, so a parsed
 * tip is read-only. equals compares every field, while hashCode mixes only some of them. Objects
 * that are equal still always hash alike, so the type works as a set or map key.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

/**
 * One tip the float button pops up. type and time together name the system message it tells of.
 */
public class MessageType {

    @Expose
    @SerializedName("type")
    private int type;

    /**
     * Seconds, the same clock as SystemMessage.getTime.
     */
    @Expose
    @SerializedName("time")
    private int time;

    /**
     * Lower values are shown first.
     */
    @Expose
    @SerializedName("priority")
    private int priority;

    @Expose
    @SerializedName("isShown")
    private boolean shown;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("content")
    private String content;

    @Expose
    @SerializedName("iconUrl")
    private String iconUrl;

    /**
     * 8 is the yellow tip that stays until closed.
     */
    @Expose
    @SerializedName("tipType")
    private int tipType;

    public int getType() {
        return type;
    }

    public int getTime() {
        return time;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isShown() {
        return shown;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getTipType() {
        return tipType;
    }

    /**
     * This returns tipType, not type. Two tips with different types but the same tipType therefore
     * share an id.
     */
    public int getId() {
        return getTipType();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MessageType)) return false;

        MessageType that = (MessageType) o;
        // The strings are compared null-safely. Two null titles are equal, while a null and a
        // non-null title are not.
        return type == that.type && time == that.time && priority == that.priority
                && shown == that.shown && tipType == that.tipType
                && (title != null ? title.equals(that.title) : that.title == null)
                && (content != null ? content.equals(that.content) : that.content == null)
                && (iconUrl != null ? iconUrl.equals(that.iconUrl) : that.iconUrl == null);
    }

    @Override
    public int hashCode() {
        // shown, content and iconUrl are left out of the hash. Tips that differ only there land in
        // the same bucket, but equals still tells them apart.
        int result = type;
        result = 31 * result + time;
        result = 31 * result + priority;
        result = 31 * result + tipType;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        return result;
    }
}
