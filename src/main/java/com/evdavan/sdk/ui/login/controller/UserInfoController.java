package com.evdavan.sdk.ui.login.controller;

import android.content.Context;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.net.ResultCallback;
import com.evdavan.sdk.network.RequestCallback;
import com.evdavan.sdk.ui.login.page.LoginNetworkHelper;

/**
 * The lite API's entry to LoginNetworkHelper's account refresh.
 */
public class UserInfoController {

    private UserInfoController() {
    }

    /**
     * Fetches the account and stores it as the current one, keeping its recorded login time.
     */
    public static void fetchUserInfo(Context context, long userId, String token, final RequestCallback<Account> callback) {
        LoginNetworkHelper.refreshAccount(context, userId, token, new ResultCallback<Account>() {
            @Override
            public void onSuccess(Account account) {
                callback.onSuccess(account);
            }

            @Override
            public void onError(int code, String message) {
                callback.onFail(code, message);
            }
        });
    }
}
