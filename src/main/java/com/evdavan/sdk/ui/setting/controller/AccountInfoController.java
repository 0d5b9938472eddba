package com.evdavan.sdk.ui.setting.controller;

import android.content.Context;

import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.ui.setting.recovery.AccountUpdateTasks;

/**
 * The lite API's entry to AccountUpdateTasks. Listener codes: 0 done, 1 failed, 2 token invalid.
 */
public class AccountInfoController {
    private final Context context;

    public AccountInfoController(Context context) {
        this.context = context;
    }

    public void updateNickName(Account account, String nickname, boolean showLoading,
                               EvdavanPlatform.OnAccountInfoUpdateListener listener) {
        new AccountUpdateTasks(context).updateNickname(account, nickname, showLoading, listener);
    }

    /**
     * Uploads the image file at the local path url as the new avatar.
     */
    public void updateAvatar(Account account, String url, boolean showLoading,
                             EvdavanPlatform.OnAccountInfoUpdateListener listener) {
        new AccountUpdateTasks(context).updateHeadImg(account, url, showLoading, listener);
    }
}
