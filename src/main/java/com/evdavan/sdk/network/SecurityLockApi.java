/*
 * Builds each self-freeze, lock, authorization-device and one-key-code request from the account
 * form, name/value pairs and an optional gameId, then sends it through ApiClient's call. lite
 * parses the answer into an EvdavanResponse typed for its data. plain parses calls that carry no
 * data through the shared PLAIN token and retypes the result as Void.
 */
package com.evdavan.sdk.network;

import android.content.Context;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.EvdavanResponse;
import com.evdavan.sdk.bean.OneKeyCodeInfo;
import com.evdavan.sdk.bean.SecurityAuthCodeInfo;
import com.evdavan.sdk.bean.SecurityLockInfo;
import com.evdavan.sdk.bean.StandardTimeInfo;
import com.evdavan.sdk.bean.UnlockInfo;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.net.ApiUrls;
import com.pwrd.google.gson.reflect.TypeToken;

/**
 * Self-freeze and security-lock calls of the lite API. Codes in the answers (authorization code,
 * one-key unlock code, otp key) arrive encrypted; the caller decrypts them.
 */
public class SecurityLockApi extends ApiClient {

    /**
     * One token instance is shared by every data-less call here; being package-private lets
     * OnlineDeviceApi.offlineDevice reuse it.
     */
    static final TypeToken<EvdavanResponse<Object>> PLAIN = new TypeToken<EvdavanResponse<Object>>() {};

    public SecurityLockApi(Context context) {
        super(context);
    }

    /**
     * pairs alternate name and value, for example "code", c, "type", "2"; form turns them into the
     * map that gameId is then put into.
     */
    private <T> EvdavanResponse<T> lite(String url, Account account, long gameId, TypeToken<EvdavanResponse<T>> type,
                                        String... pairs) {
        java.util.Map<String, String> params = form(account, pairs);
        // Zero means no gameId: the field is left out, so a caller that passes 0 sends the same
        // fields as the account-only calls.
        if (gameId != 0) {
            params.put("gameId", String.valueOf(gameId));
        }
        return call(url, params, null, null, null, type, new EvdavanResponse<T>());
    }

    @SuppressWarnings("unchecked")
    private EvdavanResponse<Void> plain(String url, Account account, long gameId, String... pairs) {
        // The cast goes through the wildcard because EvdavanResponse<Object> cannot be cast
        // directly to EvdavanResponse<Void>; nothing is checked or converted at runtime.
        return (EvdavanResponse<Void>) (EvdavanResponse<?>) lite(url, account, gameId, PLAIN, pairs);
    }

    public EvdavanResponse<Void> checkSelfFreeze(Account account) {
        return plain(ApiUrls.selfFreezeCheckUrl, account, 0);
    }

    public EvdavanResponse<Void> selfFreeze(Account account, String loginAc, String reason, int day) {
        // day is sent as decimal text, so 7 becomes "7".
        return plain(ApiUrls.selfFreezeDoUrl, account, 0, "loginAc", loginAc, "reason", reason,
                "day", String.valueOf(day));
    }

    public EvdavanResponse<SecurityLockInfo> queryLockInfo(Account account, long gameId) {
        return lite(ApiUrls.locksInfoQueryUrl, account, gameId, new TypeToken<EvdavanResponse<SecurityLockInfo>>() {});
    }

    public EvdavanResponse<StandardTimeInfo> addAuthDevice(Account account, long gameId, String code) {
        return lite(ApiUrls.authDeviceAddUrl, account, gameId, new TypeToken<EvdavanResponse<StandardTimeInfo>>() {},
                "code", code);
    }

    public EvdavanResponse<Void> updateLockSwitch(Account account, long gameId, int switchStatus) {
        return plain(ApiUrls.userLockOperateUrl, account, gameId, "switchStatus", String.valueOf(switchStatus));
    }

    public EvdavanResponse<Void> updateSubLockType(Account account, long gameId, int state, int type) {
        // Both ints are sent as decimal text under their own names, in the same request.
        return plain(ApiUrls.subLockOperateUrl, account, gameId, "state", String.valueOf(state),
                "type", String.valueOf(type));
    }

    public EvdavanResponse<Void> validateAuthDevice(Account account, long gameId) {
        return plain(ApiUrls.authDeviceValidateUrl, account, gameId);
    }

    /**
     * operateType, state and type are passed through as strings unchanged, whereas
     * updateSubLockType converts its ints.
     */
    public EvdavanResponse<SecurityAuthCodeInfo> operateAuthorizationCode(Account account, long gameId,
                                                                          String operateType, String state,
                                                                          String type) {
        return lite(ApiUrls.authorizationCodeOperateUrl, account, gameId,
                new TypeToken<EvdavanResponse<SecurityAuthCodeInfo>>() {}, "operateType", operateType,
                "state", state, "type", type);
    }

    public EvdavanResponse<Void> initOneKeyCode(Account account, String imei, String imsi) {
        // Sent without a gameId; imei and imsi go exactly as given.
        return plain(ApiUrls.oneKeyCodeInitUrl, account, 0, "imei", imei, "imsi", imsi);
    }

    public EvdavanResponse<OneKeyCodeInfo> queryOneKeyCode(Account account, long gameId) {
        return lite(ApiUrls.oneKeyCodeQueryUrl, account, gameId, new TypeToken<EvdavanResponse<OneKeyCodeInfo>>() {});
    }

    public EvdavanResponse<StandardTimeInfo> queryStandardTime(Account account, long gameId) {
        return lite(ApiUrls.standardTimeQueryUrl, account, gameId,
                new TypeToken<EvdavanResponse<StandardTimeInfo>>() {});
    }

    /**
     * type is converted to text, while code and deviceId pass through unchanged; the answer is
     * parsed into UnlockInfo.
     */
    public EvdavanResponse<UnlockInfo> unlock(Account account, long gameId, String code, int type, String deviceId) {
        return lite(ApiUrls.unlockUrl, account, gameId, new TypeToken<EvdavanResponse<UnlockInfo>>() {},
                "code", code, "type", String.valueOf(type), "deviceId", deviceId);
    }

    public EvdavanResponse<Void> refuseOneKeyUnlock(Account account, long gameId, String deviceId) {
        return plain(ApiUrls.oneKeyCodeRefuseUrl, account, gameId, "deviceId", deviceId);
    }
}
