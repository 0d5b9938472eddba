/*
 * Adapts one collected forum thread, parsed from JSON by Gson, to the ChatSessionInfo interface.
 * Each interface method answers with a thread field under a different meaning: getTitle returns
 * the author, getLastText the subject, getUnreadCount the view count and getLevel the reply count.
 * The four boolean methods test the pinned, hot, digest and closed numbers against zero. Only time
 * feeds getTimestamp, while lastPost and createDate are read from JSON but appear only in
 * toString.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

public class PersonalCollection implements ChatSessionInfo {
    @Expose
    @SerializedName("tid")
    private int themeId;

    @Expose
    @SerializedName("favid")
    private int favId;

    @Expose
    @SerializedName("subject")
    private String title;
    @Expose
    @SerializedName("dbdateline")
    private long time;

    @Expose
    @SerializedName("author")
    private String author;

    @Expose
    @SerializedName("replies")
    private int replies;

    @Expose
    @SerializedName("avatar")
    private String avatar;

    @Expose
    @SerializedName("heats")
    private int heats; //是否为热门帖子，0为否，非0为是

    @Expose
    @SerializedName("closed")
    private int closed; // 是否关闭，非0为关闭

    @Expose
    @SerializedName("views")
    private int views;

    @Expose
    @SerializedName("displayorder")
    private int displayOrder; // 非0为置顶帖

    @Expose
    @SerializedName("digest")
    private int digest; // 非0为精华帖

    @Expose
    @SerializedName("lastpost")
    private long lastPost; //最后回复时间

    @Expose
    @SerializedName("createdate")
    private long createDate; //创建时间

    public int getThemeId() {
        return this.themeId;
    }

    public int getFavId() {
        return this.favId;
    }

    @Override
    public int getPriority() {
        // Every collected thread reports the same priority, 0.
        return 0;
    }

    @Override
    public String getLastText() {
        return this.title;
    }

    @Override
    public String getTitle() {
        return this.author;
    }

    @Override
    public String getAvatarUrl() {
        return this.avatar;
    }

    /**
     * Any nonzero value counts, negatives included. isBlocked, isFriend and isTop follow the same
     * rule.
     */
    @Override
    public boolean isMuted() {
        // isMuted reads displayOrder, the pinned marker, so a pinned thread with displayorder 1
        // reports itself as muted.
        return this.displayOrder != 0;
    }

    @Override
    public boolean isBlocked() {
        // isBlocked reports the hot-thread value heats.
        return this.heats != 0;
    }

    @Override
    public boolean isFriend() {
        // isFriend reports the digest value.
        return this.digest != 0;
    }

    @Override
    public boolean isTop() {
        // isTop reports the closed value rather than the pinned order, so a closed thread reports
        // itself as top.
        return this.closed != 0;
    }

    @Override
    public int getUnreadCount() {
        return this.views;
    }

    @Override
    public int getLevel() {
        return this.replies;
    }

    // 秒转换为毫秒
    @Override
    public long getTimestamp() {
        // For example, time 1500000000 gives 1500000000000, and a missing dbdateline key leaves 0,
        // which gives 0.
        return this.time * 1000;
    }

    @Override
    public String toString() {
        return "PersonalCollection{" +
                "themeId=" + themeId +
                ", favId=" + favId +
                ", title='" + title + '\'' +
                ", time=" + time +
                ", author='" + author + '\'' +
                ", replies=" + replies +
                ", avatar='" + avatar + '\'' +
                ", heats=" + heats +
                ", closed=" + closed +
                ", views=" + views +
                ", displayorder=" + displayOrder +
                ", digest=" + digest +
                ", lastpost=" + lastPost +
                ", createdate=" + createDate +
                '}';
    }
}
