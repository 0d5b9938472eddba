/*
 * Sends passport calls as form posts through ApiClient's post and form helpers. Each answer is
 * parsed with a Gson TypeToken into a StandardBaseResult of the expected bean.
 */
package com.evdavan.sdk.net.passport;

import android.content.Context;

import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.bean.UserAuthCode;
import com.evdavan.sdk.bean.WanmeiLoginData;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.net.ApiUrls;
import com.pwrd.google.gson.reflect.TypeToken;

/**
 * Calls to the passport server (ApiUrls.passportDomain); synchronous, on a worker thread.
 */
public class PassportRequest extends ApiClient {

    public PassportRequest(Context context) {
        super(context);
    }

    /**
     * form receives no account, so only the account field is posted. The anonymous TypeToken
     * subclass keeps the generic type available to Gson at runtime.
     */
    public StandardBaseResult<WanmeiLoginData> fetchUserInfo(String account) {
        return post(ApiUrls.loginDataUrl, form(null, "account", account),
                new TypeToken<StandardBaseResult<WanmeiLoginData>>() {});
    }

    /**
     * The password is posted exactly as the caller passes it, and appId is sent under the name
     * captchaAppId next to the ticket.
     */
    public StandardBaseResult<UserAuthCode> login(String account, String encryptedPassword, String clientId,
                                                  String ticket, String appId) {
        return post(ApiUrls.ssoLoginUrl, form(null, "account", account, "password", encryptedPassword,
                "clientId", clientId, "ticket", ticket, "captchaAppId", appId),
                new TypeToken<StandardBaseResult<UserAuthCode>>() {});
    }
}
