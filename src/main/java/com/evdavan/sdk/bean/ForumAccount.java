/*
 * Forum settings for a game as parsed from JSON: main, app and customer forum ids, an update flag
 * with a path, and a list of subforum sections. Only Gson sets the values, through the annotated
 * keys, and callers read them through getters. toString prints every field for logging.
 */
package com.evdavan.sdk.bean;

import com.pwrd.google.gson.annotations.Expose;
import com.pwrd.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Forum settings parsed by Gson. gameIcon and appForumId have no getters and appear only in
 * toString.
 */
public class ForumAccount {

    @Expose
    @SerializedName("icon")
    private String gameIcon;

    @Expose
    @SerializedName("fid")
    private int forumId;

    @Expose
    @SerializedName("appfid")
    private int appForumId;

    @Expose
    @SerializedName("customer_fid")
    private int customerForumId;

    @Expose
    @SerializedName("updatejs")
    private boolean isUpdateJs;

    @Expose
    @SerializedName("updatejspath")
    private String jsUpdatePath;

    @Expose
    @SerializedName("subforums")
    private List<Section> sectionList;

    /**
     * Returns the value of the fid key; the getter name follows the JSON key rather than the field
     * name forumId.
     */
    public int getFid() {
        return forumId;
    }

    public int getCustomerForumId() {
        return customerForumId;
    }

    public boolean isUpdateJs() {
        return isUpdateJs;
    }

    public String getJsUpdatePath() {
        return jsUpdatePath;
    }

    /**
     * Returns the parsed list itself, not a copy. It is null when the subforums key was absent, so
     * callers must check before iterating.
     */
    public List<Section> getSectionList() {
        return sectionList;
    }

    @Override
    public String toString() {
        return "ForumAccount{" +
            "gameIcon='" + gameIcon + '\'' +
            ", forumId=" + forumId +
            ", appForumId=" + appForumId +
            ", customerForumId=" + customerForumId +
            ", isUpdateJs=" + isUpdateJs +
            ", jsUpdatePath='" + jsUpdatePath + '\'' +
            ", sectionList=" + sectionList +
            '}';
    }
}
