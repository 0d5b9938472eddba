/*
 * Refreshes the stored account from the server while keeping its last-login time. refreshAccount
 * queues a RequestManager request whose execute step calls ApiClient.refreshAccountInfo. On
 * success the returned account becomes the current account before the callback is told. On a
 * server failure or a network error, only the callback hears of it; a network error arrives as -1
 * with the localized network-error text.
 */
package com.evdavan.sdk.ui.login.page;

import android.content.Context;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.net.NetworkRequest;
import com.evdavan.sdk.net.RequestManager;
import com.evdavan.sdk.net.ResultCallback;
import com.evdavan.sdk.util.ResourceUtil;

public class LoginNetworkHelper {

    public static void refreshAccount(final Context context, final long userId, final String token, final ResultCallback<Account> callback) {
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .setExecuteCallback(new RequestManager.ExecuteCallback<StandardBaseResult<Account>>() {
                    @Override
                    public StandardBaseResult<Account> onExecuteEvdavanNetworkInterface() {
                        ApiClient apiClient = new ApiClient(context);
                        // The user id is sent as its decimal string, so 1024 becomes "1024".
                        return apiClient.refreshAccountInfo(String.valueOf(userId), token);
                    }
                }).setResultCallback(new RequestManager.SimpleResponseCallback<Account>() {
                    @Override
                    public void onSuccess(StandardBaseResult<Account> result) {
                        super.onSuccess(result);
                        // The last-login time is copied from the account stored before the
                        // refresh, so the refresh keeps it. With no stored account, the value in
                        // the server result stays.
                        Account old = CorePlatform.getInstance().getCurrentAccount(context);
                        Account account = result.getResult();
                        if (old != null) {
                            account.setLastLoginTime(old.getLastLoginTime());
                        }
                        // Stored before the callback runs, so code in onSuccess that reads the
                        // current account already sees the refreshed one.
                        AccountManager.getInstance().setCurrentAccount(context, account);
                        if (callback != null) {
                            callback.onSuccess(account);
                        }
                    }

                    @Override
                    public void onFail(StandardBaseResult<Account> result) {
                        super.onFail(result);
                        if (callback != null) {
                            callback.onError(result.getCode(), result.getMessage());
                        }
                    }

                    @Override
                    public void onNetworkError() {
                        super.onNetworkError();
                        if (callback != null) {
                            callback.onError(-1, ResourceUtil.getString(context, "lib_login_network_error"));
                        }
                    }
                });
        RequestManager.getInstance().request(context, builder.build());
    }
}
