/*
 * Makes two online-device calls through ApiClient's call helper using the account-bearing form.
 * Each call passes a TypeToken for parsing and a new, empty EvdavanResponse.
 */
package com.evdavan.sdk.network;

import android.content.Context;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.EvdavanResponse;
import com.evdavan.sdk.bean.OnlineDevice;
import com.evdavan.sdk.net.ApiClient;
import com.pwrd.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * The lite API's form of ApiClient's online-device calls: the same endpoints, answered as
 * {@link EvdavanResponse}.
 */
public class OnlineDeviceApi extends ApiClient {

    public OnlineDeviceApi(Context context) {
        super(context);
    }

    public EvdavanResponse<List<OnlineDevice>> getOnlineDevices(Account account, String index) {
        // index is sent exactly as given, and the list of devices is parsed straight into the
        // typed response.
        return call(onlineDevicesUrl, form(account, "index", index), null, null, null,
                new TypeToken<EvdavanResponse<List<OnlineDevice>>>() {}, new EvdavanResponse<List<OnlineDevice>>());
    }

    public EvdavanResponse<Void> offlineDevice(Account account, String sessionId, String deviceId) {
        // The answer is read as EvdavanResponse<Object> and returned typed as Void. Generic casts
        // are unchecked and do nothing at runtime, so any parsed data field still holds whatever
        // the server sent.
        EvdavanResponse<?> response = call(offlineOneDeviceUrl, form(account, "sessionId", sessionId,
                "deviceId", deviceId), null, null, null, SecurityLockApi.PLAIN, new EvdavanResponse<Object>());
        return (EvdavanResponse<Void>) response;
    }
}
