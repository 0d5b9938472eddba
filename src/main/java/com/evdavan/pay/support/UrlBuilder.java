/*
 * Builds the pay page address from the inherited currentDomain, with appId and orderId as query
 * parameters and, when someone is logged in, the account's userId and token.
 */
package com.evdavan.pay.support;

import android.content.Context;
import android.net.Uri;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.net.ApiUrls;

/**
 * Builds the address of the pay server's web page that pays an existing order, for the current
 * account.
 */
public class UrlBuilder extends ApiUrls {

    private final Context context;

    public UrlBuilder(Context context) {
        this.context = context;
    }

    public String build(int appId, long orderId) {
        // appendQueryParameter encodes each value, so a token containing & or = cannot split into
        // extra parameters.
        Uri.Builder builder = Uri.parse(currentDomain + "/pay/h5Pay").buildUpon()
                .appendQueryParameter("appId", String.valueOf(appId))
                .appendQueryParameter("orderId", String.valueOf(orderId));
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        // With no account, the URL carries only appId and orderId.
        if (account != null) {
            builder.appendQueryParameter("userId", String.valueOf(account.getUserId()))
                    .appendQueryParameter("token", account.getToken());
        }
        return builder.build().toString();
    }
}
