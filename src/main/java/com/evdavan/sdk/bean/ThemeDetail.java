/*
 * Holds one forum thread's detail page parsed by Gson: the forum id and name, the subject, a
 * favourite flag, the posts per page, the reply list, the highlighted replies and the owner post.
 * The owner post supplies the reply count, which getPageCount divides by the per-page size.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

import java.util.List;

public class ThemeDetail {
    @Expose
    @SerializedName("appfid")
    private int appFid; // 来源
    @Expose
    @SerializedName("fid")
    private int forumId; // 版块id
    @Expose
    @SerializedName("fname")
    private String forumName; // 版块名称

    @Expose
    @SerializedName("subject")
    private String subject;
    @Expose
    @SerializedName("is_favoutite")
    private int isFavourite;

    @Expose
    @SerializedName("ppp") // post per page 每一页展示的帖子数
    private int everyPageReplyNum;

    @Expose
    @SerializedName("postlist")
    private List<ForumComment> postList;

    @Expose
    @SerializedName("postwonderful")
    private List<ForumComment> postWonderful;
    @Expose
    @SerializedName("owner")
    private ForumComment owner;

    public int getForumId() {
        return forumId;
    }

    public String getForumName() {
        return forumName;
    }

    /**
     * Returns 0 when owner is absent. toString also calls this.
     */
    public int getReplyCount() {
        return owner == null ? 0 : owner.getReplies();
    }

    public String getSubject() {
        return subject;
    }

    /**
     * Any positive value counts as favourited, while zero or a negative value does not.
     */
    public boolean isFavourite() {
        return isFavourite > 0;
    }

    public List<ForumComment> getPostList() {
        return postList;
    }

    public void setPostList(List<ForumComment> postList) {
        this.postList = postList;
    }

    public List<ForumComment> getPostWonderful() {
        return postWonderful;
    }

    public ForumComment getOwner() {
        return owner;
    }

    /**
     * Returns true only when owner, postList and postWonderful are all null; an empty but non-null
     * list still counts as content.
     */
    public boolean isEmpty() {
        return owner == null && postList == null && postWonderful == null;
    }

    public int getPageCount() {
        // A missing or zero ppp would mean dividing by zero, so 0 pages is returned instead.
        if (this.everyPageReplyNum == 0) {
            return 0;
        }

        // Adds one for the owner post before rounding up. For example, 25 replies at 10 per page
        // gives ceil(26/10) = 3 pages, and with no owner the count is 0, giving 1 page.
        return (int) Math.ceil((double) (getReplyCount() + 1) / everyPageReplyNum);
    }

    @Override
    public String toString() {
        return "ThemeDetail{" +
                "appfid=" + appFid +
                ", forumId=" + forumId +
                ", forumName='" + forumName + '\'' +
                ", replyCount=" + getReplyCount() +
                ", subject='" + subject + '\'' +
                ", isFavourite=" + isFavourite +
                ", everyPageReplyNum=" + everyPageReplyNum +
                ", postList=" + postList +
                ", postWonderful=" + postWonderful +
                ", ownerTheme=" + owner +
                '}';
    }
}
