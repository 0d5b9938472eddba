/*
 * A forum user's profile parsed from JSON: id, nickname, avatar, group title, times in seconds,
 * main credits and a list of extra credit items. The time getters turn seconds into text through
 * one per-instance formatter. getCreditList puts the main credits ahead of the extra items in a
 * single list.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ForumInformation {

    @Expose
    @SerializedName("userid")
    private int userId;

    @Expose
    @SerializedName("nickname")
    private String nickname;

    @Expose
    @SerializedName("avatar_url")
    private String avatarUrl;

    @Expose
    @SerializedName("group_title")
    private String groupTitle;

    @Expose
    @SerializedName("reg_time")
    private long regTime;

    @Expose
    @SerializedName("online_time")
    private int onlineTime;

    @Expose
    @SerializedName("last_visit_time")
    private long lastVisitTime;

    @Expose
    @SerializedName("last_post_time")
    private long lastPostTime;

    @Expose
    @SerializedName("credits")
    private int credits;

    @Expose
    @SerializedName("extcredits")
    private ArrayList<CreditItem> extCredits;

    /**
     * Formats as year-month-day hour:minute in the device's default time zone. SimpleDateFormat is
     * not thread-safe, so one instance must not format from several threads at once.
     */
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public ForumInformation() {
    }

    public ArrayList<CreditItem> getExtCredits() {
        return extCredits;
    }

    /**
     * Builds a new list on each call: an item titled 积分 holding credits, then the extcredits items
     * in order. extcredits must have been present, since addAll on null throws
     * NullPointerException.
     */
    public ArrayList<CreditItem> getCreditList() {
        ArrayList<CreditItem> tempList = new ArrayList<>();
        CreditItem credit = new CreditItem();
        credit.setTitle("积分");
        credit.setCount(credits);
        tempList.add(credit);
        tempList.addAll(getExtCredits());
        return tempList;
    }

    public String getNickname() {
        return nickname;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    /**
     * Seconds are multiplied by 1000 for Date, so a value of 0 formats as the epoch rather than an
     * empty string.
     */
    public String getRegTime() {
        return dateFormat.format(new Date(regTime * 1000));
    }

    public int getOnlineTime() {
        return onlineTime;
    }

    public String getLastVisitTime() {
        return dateFormat.format(new Date(lastVisitTime * 1000));
    }

    public String getLastPostTime() {
        // Zero or a negative value means there is no post time and returns an empty string instead
        // of a formatted epoch.
        if (lastPostTime <= 0) {
            return "";
        }
        return dateFormat.format(new Date(lastPostTime * 1000));
    }

    /**
     * super.toString is Object's class-name-and-hash text, printed after the closing brace.
     */
    @Override
    public String toString() {
        return "ForumInformation{" +
            "userId=" + userId +
            ", nickname='" + nickname + '\'' +
            ", avatar='" + avatarUrl + '\'' +
            ", userGroup='" + groupTitle + '\'' +
            ", registerTime='" + regTime + '\'' +
            ", onlineTime='" + onlineTime + '\'' +
            ", lastVisitTime='" + lastVisitTime + '\'' +
            ", lastPublishTime='" + lastPostTime + '\'' +
            ", credits=" + credits +
            ", extraCreditList=" + extCredits +
            "} " + super.toString();
    }
}
