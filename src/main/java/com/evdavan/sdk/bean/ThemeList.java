/*
 * Holds one page of a forum's thread list as parsed by Gson, with the forum's counters and a list
 * of Theme.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

import java.util.List;

public class ThemeList {
    /**
     * appFid, forumName, forumId, eachPageCount and downOffset have no getters and are visible
     * only through toString.
     */
    @Expose
    @SerializedName("appfid")
    private int appFid; // 来源

    @Expose
    @SerializedName("fname")
    private String forumName; // 版块

    /**
     * ThemeDetail reads its forum id from the key fid, while this class reads the key forumId, so
     * the two beans expect different JSON names for the same value.
     */
    @Expose
    @SerializedName("forumId")
    private int forumId;

    @Expose
    @SerializedName("thread_count")
    private int threadCount; // 帖子总数（包括精华帖）

    @Expose
    @SerializedName("today_post_count")
    private int todayPostCount; // 今日发帖数

    @Expose
    @SerializedName("post_count")
    private int postCount; // 总发帖数（包括主题和回复）

    /**
     * tpp is the per-page size: with totalCount 45 and tpp 20, listing everything takes
     * ceil(45/20) = 3 pages, though this class computes no page count itself.
     */
    @Expose
    @SerializedName("tpp")
    private int eachPageCount; // 每一页的最大帖子数量

    @Expose
    @SerializedName("total_count")
    private int totalCount; // 列表的总数量（不包括精华帖）

    @Expose
    @SerializedName("stick_count")
    private int stickCount; // 置顶帖数

    @Expose
    @SerializedName("downoffset")
    private int downOffset;

    @Expose
    @SerializedName("thread_list")
    private List<Theme> themeList; //主题列表

    public int getThreadCount() {
        return threadCount;
    }

    public int getTodayPostCount() {
        return todayPostCount;
    }

    public int getPostCount() {
        return postCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getStickCount() {
        return stickCount;
    }

    public List<Theme> getThemeList() {
        return themeList;
    }

    @Override
    public String toString() {
        // Some labels differ from the field names: todayPostCount prints as todayPostsCount and
        // postCount prints as totalPosts.
        return "ThemeList{" +
                "appFid=" + appFid +
                ", forumName='" + forumName + '\'' +
                ", forumId=" + forumId +
                ", threadCount=" + threadCount +
                ", todayPostsCount=" + todayPostCount +
                ", totalPosts=" + postCount +
                ", eachPageCount=" + eachPageCount +
                ", totalCount=" + totalCount +
                ", stickCount=" + stickCount +
                ", downOffset=" + downOffset +
                ", themeList=" + themeList +
                '}';
    }
}
