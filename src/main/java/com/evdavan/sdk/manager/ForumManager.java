package com.evdavan.sdk.manager;

import android.content.Context;

import com.evdavan.sdk.bean.ForumAccount;
import com.evdavan.sdk.bean.ForumBaseResult;
import com.evdavan.sdk.bean.ForumInformation;
import com.evdavan.sdk.net.ApiClient;

/**
 * The current user's forum account and profile, kept in memory until the next login or logout.
 */
public class ForumManager {
    private static final ForumManager instance = new ForumManager();

    private volatile ForumAccount forumAccount;
    private volatile ForumInformation forumConfig;
    // Set after a post or reply so the theme list reloads once.
    private volatile boolean ready;

    private ForumManager() {
    }

    public static ForumManager getInstance() {
        return instance;
    }

    public ForumAccount getForumAccount(Context context) {
        return forumAccount;
    }

    /**
     * Fetches the forum account and its sections; runs on a worker thread. Code 0 replaces the cached account.
     */
    public ForumBaseResult refreshForumAccount(Context context) {
        ForumBaseResult<ForumAccount> result = new ApiClient(context).getForumAccount();
        if (result.getCode() == 0 && result.getContent() != null) {
            forumAccount = result.getContent();
        }
        return result;
    }

    public void clearForumAccount(Context context) {
        forumAccount = null;
        forumConfig = null;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public ForumInformation getForumConfig() {
        return forumConfig;
    }

    public void setForumConfig(ForumInformation forumConfig) {
        this.forumConfig = forumConfig;
    }
}
