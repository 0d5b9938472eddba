package com.evdavan.sdk.net;

import android.content.Context;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.FaceTicketData;
import com.evdavan.sdk.bean.FaceTicketResult;
import com.evdavan.sdk.bean.RebindTimesInfo;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.bean.TFacialInitInfo;
import com.evdavan.sdk.bean.UserAuthResult;
import com.evdavan.sdk.bean.UserAuthResult2;
import com.pwrd.google.gson.reflect.TypeToken;

/**
 * Synchronous calls of the /openApi family: login in its forms, face and identity checks,
 * rebinding and password reset. Login answers carry the Account (code 0) or a partial one
 * (12102, 12104).
 */
public class AccountApi extends ApiClient {

    private static final TypeToken<StandardBaseResult<Account>> ACCOUNT = new TypeToken<StandardBaseResult<Account>>() {};

    public AccountApi(Context context) {
        super(context);
    }

    public StandardBaseResult<Object> verifyToken(String userId, String token) {
        return post(openSdkValidateUrl, form(null, "userId", userId, "token", token));
    }

    public StandardBaseResult<Account> loginByUsername(String username, String password) {
        return post(secureLoginUrl, form(null, "account", username, "password", password), ACCOUNT);
    }

    /**
     * QQ login with the QQ access token and its expiry.
     */
    public StandardBaseResult<Account> loginByThirdToken(String accessToken, String expires) {
        return post(qqLoginUrl, form(null, "accessToken", accessToken, "expires", expires), ACCOUNT);
    }

    /**
     * Weibo login with the Weibo access token and its expiry.
     */
    public StandardBaseResult<Account> loginByPhoneCode(String accessToken, String expires) {
        return post(weiboLoginUrl, form(null, "accessToken", accessToken, "expires", expires), ACCOUNT);
    }

    /**
     * WeChat login with the WeChat auth code.
     */
    public StandardBaseResult<Account> loginByPhoneToken(String code) {
        return post(weixinLoginUrl, form(null, "code", code), ACCOUNT);
    }

    /**
     * One-key login with the carrier's token.
     */
    public StandardBaseResult<Account> loginByShortToken(String carrierToken) {
        return post(fastSmsLoginUrl, form(null, "carrierToken", carrierToken), ACCOUNT);
    }

    /**
     * Login by a code sent to a phone or an e-mail address; a new phone registers.
     */
    public StandardBaseResult<Account> loginByAuthCode(String account, String countryId, String code, int codeType) {
        return post(smsLoginUrl, form(null, "account", account, "countryId", countryId, "code", code,
                "type", String.valueOf(codeType)), ACCOUNT);
    }

    /**
     * Login with a passport auth code and the passport user id.
     */
    public StandardBaseResult<Account> loginByUserId(String authCode, long passportUserId) {
        return post(pwLoginUrl, form(null, "authCode", authCode, "passportUserId", String.valueOf(passportUserId)),
                ACCOUNT);
    }

    /**
     * Sets a new password with the code mailed to the address, and logs in.
     */
    public StandardBaseResult<Account> loginByTicket(String email, String code, String newPassword) {
        return post(setNewPwdByEmailUrl, form(null, "email", email, "code", code, "newPassword", newPassword), ACCOUNT);
    }

    public StandardBaseResult<FaceTicketResult> getFacialSession(long userId, String ticket) {
        return post(facialInitUrl, form(null, "userId", String.valueOf(userId), "ticket", ticket),
                new TypeToken<StandardBaseResult<FaceTicketResult>>() {});
    }

    public StandardBaseResult<Account> verifyFace(long userId, String token, String facialTicket, String faceId,
                                                  String imageType, byte[] imageData) {
        return upload(facialCheckUrl, form(null, "userId", String.valueOf(userId), "token", token,
                "facialTicket", facialTicket, "faceId", faceId), imageType, "face.jpg", imageData, ACCOUNT);
    }

    public StandardBaseResult<Account> commitCardInfo(String userId, String token, String idNumber, String realName,
                                                      String countryId) {
        return post(validateUserIdentificationOpenUrl, form(null, "userId", userId, "token", token,
                "idNumber", idNumber, "realName", realName, "countryId", countryId), ACCOUNT);
    }

    /**
     * The auth channels offered to the current account.
     */
    public StandardBaseResult<UserAuthResult2> getUserInfo() {
        return post(authInitConfigUrl, form(currentAccount()), new TypeToken<StandardBaseResult<UserAuthResult2>>() {});
    }

    /**
     * Hands the carrier's one-key result to the server.
     */
    public StandardBaseResult<Void> submitAuth(Account account, String message, String data, String status,
                                               String extInfo) {
        return post(oneKeyMobileUrl, form(account, "message", message, "data", data, "status", status,
                "extInfo", extInfo));
    }

    public StandardBaseResult<UserAuthResult> getUserAuthResult(Account account, String authKey) {
        return post(authQueryResultUrl, form(account, "authKey", authKey),
                new TypeToken<StandardBaseResult<UserAuthResult>>() {});
    }

    public StandardBaseResult<FaceTicketData> getAccountDetail(Account account) {
        return post(wmFacialInitUrl, form(account), new TypeToken<StandardBaseResult<FaceTicketData>>() {});
    }

    /**
     * Face image for the identity check opened by getAccountDetail.
     */
    public StandardBaseResult<Void> uploadAvatar(Account account, String facialTicket, String imageName, String field,
                                                 byte[] image, String extInfo) {
        return upload(wmFacialCheckUrl, form(account, "facialTicket", facialTicket, "extInfo", extInfo), field,
                imageName, image, null);
    }

    public StandardBaseResult<TFacialInitInfo> getAccountStatus(Account account) {
        return post(tFacialInitUrl, form(account), new TypeToken<StandardBaseResult<TFacialInitInfo>>() {});
    }

    /**
     * Reports the finished face check of the session that getAccountStatus opened.
     */
    public StandardBaseResult<Void> bindAccount(Account account, TFacialInitInfo info, String extInfo) {
        return post(tFacialCheckUrl, form(account, "faceId", info.faceId, "orderNo", info.orderNo,
                "nonce", info.nonce, "extInfo", extInfo));
    }

    public StandardBaseResult<RebindTimesInfo> getRebindTimes(Account account) {
        return post(cellphoneRebindTimesUrl, form(account), new TypeToken<StandardBaseResult<RebindTimesInfo>>() {});
    }

    public StandardBaseResult<?> verifyBindPhone(Account account, String authCode, String phone, String areaId) {
        return changePhone(String.valueOf(account.getUserId()), account.getToken(), areaId, phone, authCode);
    }

    public StandardBaseResult<?> resetPasswordByEmail(Account account, String newPassword, String code) {
        return post(updatePwdByEmailUrl, form(account, "newPassword", newPassword, "code", code), ACCOUNT);
    }

    public StandardBaseResult<?> resetPasswordByPhone(Account account, String newPassword, int type, String code) {
        return post(updatePwdByPhoneUrl, form(account, "newPassword", newPassword, "type", String.valueOf(type),
                "code", code), ACCOUNT);
    }
}
