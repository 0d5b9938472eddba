/*
 * Builds, signs and sends the SDK's HTTP requests and turns their answers into result objects.
 * Each public method gathers its fields with form and hands them to post, upload, forum or bytes.
 * All of these reach send, which adds the common fields and the MD5 sign through sign, opens an
 * HttpURLConnection configured from HttpRequest, and returns the raw body of a 200 answer. call
 * parses that body with GsonHelper against a TypeToken, or falls back to a fresh empty result
 * object. AccountApi extends this class with the /openApi calls, and
 * ForumManager.refreshForumAccount relies on getForumAccount.
 */
package com.evdavan.sdk.net;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evdavan.pay.bean.QrLoginResult;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.ActivityWmPassport;
import com.evdavan.sdk.bean.CellphoneVisibility;
import com.evdavan.sdk.bean.CountryCode;
import com.evdavan.sdk.bean.ForumAccount;
import com.evdavan.sdk.bean.ForumBaseResult;
import com.evdavan.sdk.bean.ForumComment;
import com.evdavan.sdk.bean.ForumInformation;
import com.evdavan.sdk.bean.Friend;
import com.evdavan.sdk.bean.GameQrCode;
import com.evdavan.sdk.bean.ImageUploadResult;
import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.bean.MessageTypeCollect;
import com.evdavan.sdk.bean.OnlineDevice;
import com.evdavan.sdk.bean.OrderInfo;
import com.evdavan.sdk.bean.PersonCollectionList;
import com.evdavan.sdk.bean.PwdStatus;
import com.evdavan.sdk.bean.QrCodeInfo;
import com.evdavan.sdk.bean.ServerConfig;
import com.evdavan.sdk.bean.ServiceInfo;
import com.evdavan.sdk.bean.Session;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.bean.SystemSession;
import com.evdavan.sdk.bean.ThemeDetail;
import com.evdavan.sdk.bean.ThemeList;
import com.evdavan.sdk.bean.ThemeTypeList;
import com.evdavan.sdk.bean.UserIdentification;
import com.evdavan.sdk.bean.WebViewUrl;
import com.evdavan.sdk.util.CryptoUtil;
import com.evdavan.sdk.util.IoUtils;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.StringUtils;
import com.pwrd.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Synchronous calls to the account server and the forum; run them on a worker thread. Every call
 * carries the app id, channel, SDK version and time, signed with the app key. A failed exchange
 * gives a result with code -1, never null.
 */
public class ApiClient extends ApiUrls {

    /**
     * send compares its method argument against GET only, so POST and any other value both go out
     * as an HTTP POST.
     */
    public static final short GET = 0;
    public static final short POST = 1;

    /**
     * Sent as sdkVersion on every signed request, so it also takes part in every sign hash.
     */
    private static final String SDK_VERSION = "4.268.0";
    /**
     * Untyped answer shape: the payload is parsed as Object, so it holds whatever the JSON parser
     * builds for untyped JSON, not a caller's concrete type.
     */
    private static final TypeToken<StandardBaseResult<Object>> PLAIN = new TypeToken<StandardBaseResult<Object>>() {};

    /**
     * Kept as the application context, so a client held by a worker thread does not keep an
     * Activity alive; it stays null when the constructor gets null.
     */
    protected final Context context;
    /**
     * Receives upload percentages on the main thread; only sends that carry file data report
     * progress.
     */
    private ImageLoader.OnResultListener progressListener;

    public ApiClient(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    // ---------------------------------------------------------------- transport

    /**
     * userId and token of the account (when given), then the name/value pairs.
     */
    protected Map<String, String> form(Account account, String... pairs) {
        // A fresh map each call, because sign and send add entries to it; HashMap also accepts the
        // null values that optional fields pass.
        Map<String, String> params = new HashMap<>();
        if (account != null) {
            params.put("userId", String.valueOf(account.getUserId()));
            params.put("token", account.getToken());
        }
        // Pairs are read two at a time and a trailing odd name is dropped, so ("a","1","b") yields
        // only a=1. A later duplicate name overwrites an earlier one, including the userId or
        // token taken from the account.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        return params;
    }

    protected Account currentAccount() {
        // Depends on CorePlatform's login state; when nobody is logged in it may give null, and
        // form then adds no userId or token.
        return CorePlatform.getInstance().getCurrentAccount(context);
    }

    /**
     * Adds the common parameters and the sign: MD5 of the non-empty pairs sorted by name, written
     * "k=v&", followed by the app key.
     */
    private void sign(Map<String, String> params) {
        CorePlatform platform = CorePlatform.getInstance();
        // The common fields are put after the caller's pairs, so a caller field with one of these
        // names is replaced rather than sent.
        params.put("appId", String.valueOf(platform.getAppId(context)));
        params.put("channelId", String.valueOf(platform.getAppType(context)));
        params.put("sdkVersion", SDK_VERSION);
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        StringBuilder text = new StringBuilder();
        // A TreeMap copy orders the keys by String.compareTo, which makes the hash independent of
        // HashMap order. For userId=5 and token=t the text becomes
        // appId=..&channelId=..&sdkVersion=4.268.0&timestamp=..&token=t&userId=5& followed by the
        // app key.
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            // Values that StringUtils.isEmptyValue rejects are left out of the hashed text, so
            // optional fields passed as null do not alter the sign.
            if (!StringUtils.isEmptyValue(e.getValue())) {
                text.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        text.append(platform.getAppKey(context));
        // sign is stored only after the text is built, so it is not part of its own hash.
        params.put("sign", CryptoUtil.md5(text.toString()));
    }

    /**
     * Sends the request, with a file part when data is given, and returns the body of a 200
     * answer, else null. A host that cannot be reached switches the core host for the next call.
     */
    protected byte[] send(String url, short method, Map<String, String> params,
                          String fileField, String fileName, byte[] data) {
        // Signing happens first, so the encoded query and multipart parts below already contain
        // appId, timestamp and sign.
        sign(params);
        HttpRequest request = new HttpRequest(context, url, method, params);
        HttpURLConnection conn = null;
        try {
            String query = request.encodeParams();
            String target = request.getUrl();
            // A GET carries its fields in the address; a "?" already in the URL makes the query
            // join with "&" instead.
            if (method == GET && !TextUtils.isEmpty(query)) {
                target += (target.contains("?") ? "&" : "?") + query;
            }
            URL u = new URL(target);
            // Connects through HttpRequest's proxy when it supplies one, otherwise directly.
            conn = (HttpURLConnection) (request.getProxy() != null ? u.openConnection(request.getProxy()) : u.openConnection());
            conn.setConnectTimeout(request.getConnectTimeout());
            conn.setReadTimeout(request.getReadTimeout());
            conn.setRequestProperty("User-Agent", request.getUserAgent());
            if (!TextUtils.isEmpty(request.getCookie())) {
                conn.setRequestProperty("Cookie", request.getCookie());
            }
            if (request.getHeaders() != null) {
                for (Map.Entry<String, String> e : request.getHeaders().entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            if (method != GET) {
                byte[] body;
                // Without file data the url-encoded query itself becomes the POST body; with data
                // the fields become multipart parts beside the file.
                if (data == null) {
                    body = query.getBytes("UTF-8");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                } else {
                    // The boundary comes from the clock, so it differs between calls but is not
                    // checked against the content.
                    String boundary = "----evdavan" + System.currentTimeMillis();
                    body = multipart(boundary, request.getParams(), fileField, fileName, data);
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                }
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // The body is fully built beforehand, so its exact length is declared and
                // HttpURLConnection streams it without chunked encoding or internal buffering.
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                // Writes in 8192-byte chunks so an upload can report progress between chunks.
                for (int off = 0; off < body.length; off += 8192) {
                    out.write(body, off, Math.min(8192, body.length - off));
                    if (data != null) {
                        // The long multiplier keeps 100 × length from overflowing int for bodies
                        // over about 21 MB. For a 20000-byte body the reports are 40 (8192), 81
                        // (16384) and 100 (20000).
                        reportProgress((int) (100L * Math.min(off + 8192, body.length) / body.length));
                    }
                }
                out.close();
            }
            // Any status other than 200, redirects included, yields null, which callers turn into
            // their failure result.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.warn("ApiClient", url + " answered " + conn.getResponseCode());
                return null;
            }
            // readAndClose closes the stream before the finally block disconnects.
            return readAndClose(conn.getInputStream());
        } catch (UnknownHostException | ConnectException | SocketTimeoutException e) {
            Logger.warn("ApiClient", url + " unreachable: " + e);
            // Only requests under the current core host trigger resetDomain, so a failing absolute
            // address elsewhere does not move the core host.
            if (url.startsWith(currentDomain)) {
                resetDomain();
            }
            return null;
        } catch (IOException e) {
            Logger.warn("ApiClient", url + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static byte[] multipart(String boundary, Map<String, String> params, String fileField,
                                    String fileName, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Every non-empty field gets its own form-data part, separated by CRLF lines as
        // multipart/form-data requires. Their order follows the map and has no effect on the
        // server-side sign, which covers values rather than order.
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!StringUtils.isEmptyValue(e.getValue())) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                        + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
            }
        }
        // The file part always declares application/octet-stream, whatever the file name suggests.
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\""
                + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
        out.write(data);
        // The closing delimiter ends with "--"; without it the server would not see the end of the
        // multipart body.
        out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        return out.toByteArray();
    }

    private void reportProgress(final int percent) {
        // Reads the field once, so a later setProgressListener(null) cannot null out the listener
        // a queued runnable uses.
        final ImageLoader.OnResultListener listener = progressListener;
        if (listener != null) {
            // Each update is posted to the main looper, so onProgress runs on the UI thread and
            // may arrive after the request has returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(percent);
                }
            });
        }
    }

    /**
     * The parsed answer, or failure when there was none or it could not be read.
     */
    protected <R> R call(String url, Map<String, String> params, String fileField, String fileName, byte[] data,
                         TypeToken<R> type, R failure) {
        // Always a POST; GET requests use send directly through bytes instead.
        byte[] body = send(url, POST, params, fileField, fileName, data);
        if (body != null) {
            try {
                // The body is decoded as UTF-8 JSON; a parser result of null and a thrown
                // exception both fall through to failure.
                R result = GsonHelper.fromJsonType(new String(body, "UTF-8"), type);
                if (result != null) {
                    return result;
                }
            } catch (Exception e) {
                Logger.warn("ApiClient", url + " unreadable: " + e);
            }
        }
        // failure is a new object from the caller, so each failed call gets its own result
        // instance.
        return failure;
    }

    protected <T> StandardBaseResult<T> post(String url, Map<String, String> params,
                                             TypeToken<StandardBaseResult<T>> type) {
        // A new default StandardBaseResult serves as the failure value whenever there is no body
        // or it cannot be parsed.
        return call(url, params, null, null, null, type, new StandardBaseResult<T>());
    }

    @SuppressWarnings("unchecked")
    protected <T> StandardBaseResult<T> post(String url, Map<String, String> params) {
        // Parses against PLAIN and casts through a wildcard, so the declared T is not checked. A
        // caller that needs a typed payload uses the three-argument overload.
        return (StandardBaseResult<T>) (StandardBaseResult<?>) post(url, params, PLAIN);
    }

    @SuppressWarnings("unchecked")
    protected <T> StandardBaseResult<T> upload(String url, Map<String, String> params, String field,
                                               String fileName, byte[] data, TypeToken<StandardBaseResult<T>> type) {
        // A missing file, for example when readFile failed, returns an empty result at once
        // without opening a connection.
        if (data == null) {
            return new StandardBaseResult<T>();
        }
        // A null type falls back to PLAIN through a raw cast, as uploadAvatar in AccountApi uses
        // it.
        return call(url, params, field, fileName, data, type == null ? (TypeToken) PLAIN : type,
                new StandardBaseResult<T>());
    }

    protected static byte[] readFile(String path) {
        // An empty path returns null without touching the file system, which upload then turns
        // into an immediate failure.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            return readAndClose(new FileInputStream(path));
        } catch (IOException e) {
            Logger.warn("ApiClient", "cannot read " + path + ": " + e);
            return null;
        }
    }

    private static byte[] readAndClose(InputStream in) throws IOException {
        try {
            return IoUtils.readBytes(in);
        } finally {
            in.close();
        }
    }

    /**
     * Wraps a binary body that is not JSON; code 0 is set only when send produced a 200 body,
     * otherwise the result keeps its default values.
     */
    private StandardBaseResult<byte[]> bytes(byte[] body) {
        StandardBaseResult<byte[]> result = new StandardBaseResult<>();
        if (body != null) {
            result.setCode(0);
            result.setResult(body);
        }
        return result;
    }

    private <T> ForumBaseResult<T> forum(TypeToken<ForumBaseResult<T>> type, String action, String... pairs) {
        // Forum calls always carry the current account's userId and token through form.
        Map<String, String> params = form(currentAccount(), pairs);
        // action is put after the pairs, so a pair named action cannot change which forum action
        // runs.
        params.put("action", action);
        // Every forum action goes to the one legacyApiUrl endpoint and differs only in the action
        // field.
        return call(legacyApiUrl, params, null, null, null, type, new ForumBaseResult<T>());
    }

    /**
     * Forum answers whose payload nobody reads are parsed as Object.
     */
    private static final TypeToken<ForumBaseResult<Object>> FORUM_PLAIN = new TypeToken<ForumBaseResult<Object>>() {};

    private static String join(List<Integer> ids) {
        // Joins ids with commas, so [3, 7] becomes "3,7" and an empty list becomes an empty
        // string; a null list stays null.
        return ids == null ? null : TextUtils.join(",", ids);
    }

    public void setProgressListener(ImageLoader.OnResultListener listener) {
        // Affects only later uploads made through this instance; other ApiClient instances keep
        // their own listener.
        this.progressListener = listener;
    }

    // ---------------------------------------------------------------- account and settings

    public StandardBaseResult<Account> getAccountInfo(String userId, String token) {
        // Takes userId and token as strings rather than an Account, so it also works before an
        // Account object exists.
        return post(userInfoUrl, form(null, "userId", userId, "token", token),
                new TypeToken<StandardBaseResult<Account>>() {});
    }

    public StandardBaseResult<Account> refreshAccountInfo(String userId, String token) {
        // Sends exactly the same request as getAccountInfo.
        return getAccountInfo(userId, token);
    }

    public StandardBaseResult<Object> verifyAccount(Account account) {
        // Sends only the account's userId and token plus the common fields.
        return post(sdkValidateUrl, form(account));
    }

    public StandardBaseResult activateGame(Account account, String activationCode) {
        return post(activeGameUrl, form(account, "activationCode", activationCode));
    }

    public StandardBaseResult setPassword(Account account, String password) {
        return post(createNewPasswordUrl, form(account, "password", password));
    }

    public StandardBaseResult<Object> updateNickname(Account account, String nickname, String token) {
        // The user id comes from the account, but the token is the one passed in, not
        // account.getToken().
        return post(changeNickNameUrl, form(null, "userId", String.valueOf(account.getUserId()), "token", token,
                "nickname", nickname));
    }

    public StandardBaseResult<String> uploadAvatar(Account account, String avatarPath) {
        // new File(avatarPath).getName() is evaluated before readFile, so a null path throws
        // NullPointerException instead of returning an empty result.
        return upload(uploadHeadImgUrl, form(account), "image", new File(avatarPath).getName(), readFile(avatarPath),
                new TypeToken<StandardBaseResult<String>>() {});
    }

    public StandardBaseResult getOnlineDevices(Account account) {
        // The declared return is raw, but the payload is parsed as a list of OnlineDevice.
        return post(onlineDevicesUrl, form(account), new TypeToken<StandardBaseResult<ArrayList<OnlineDevice>>>() {});
    }

    public StandardBaseResult forceDeviceOffline(Account account, String deviceId) {
        return post(offlineOneDeviceUrl, form(account, "deviceId", deviceId));
    }

    public StandardBaseResult<UserIdentification> submitRealName(String userId, String token, String idType,
                                                                 String idNumber, String realName, boolean confirm) {
        // confirm is sent as "true" or "false".
        return post(checkUserIdentificationUrl, form(null, "userId", userId, "token", token, "idType", idType,
                "idNumber", idNumber, "realName", realName, "confirm", String.valueOf(confirm)),
                new TypeToken<StandardBaseResult<UserIdentification>>() {});
    }

    /**
     * Builds the page address only; no I/O.
     */
    public String getCloseAccountUrl(String userId, String token, int appId, int channelId, int serverId,
                                     String roleId) {
        // Uri.Builder percent-encodes every value, and nothing is signed, unlike the requests sent
        // through send.
        return Uri.parse(closeAccountUrl).buildUpon().appendQueryParameter("userId", userId)
                .appendQueryParameter("token", token).appendQueryParameter("appId", String.valueOf(appId))
                .appendQueryParameter("channelId", String.valueOf(channelId))
                .appendQueryParameter("serverId", String.valueOf(serverId))
                .appendQueryParameter("roleId", roleId).build().toString();
    }

    /**
     * Builds the page address only; no I/O.
     */
    public String buildCustomerServiceUrl(String userId, String token, String roleId, String roleName, int serverId,
                                          String serverName) {
        // Same approach as getCloseAccountUrl: an encoded query with no common fields and no sign.
        return Uri.parse(toKefuUrl).buildUpon().appendQueryParameter("userId", userId)
                .appendQueryParameter("token", token).appendQueryParameter("roleId", roleId)
                .appendQueryParameter("roleName", roleName).appendQueryParameter("serverId", String.valueOf(serverId))
                .appendQueryParameter("serverName", serverName).build().toString();
    }

    public StandardBaseResult<ServiceInfo> queryServiceInfo(int type, String value) {
        // Uses the logged-in account from CorePlatform rather than one passed in.
        return post(keyAccountQueryUrl, form(currentAccount(), "type", String.valueOf(type), "value", value),
                new TypeToken<StandardBaseResult<ServiceInfo>>() {});
    }

    // ---------------------------------------------------------------- configuration

    public StandardBaseResult<ServerConfig> getServerConfig() {
        // form(null) means only the common fields and the sign are sent.
        return post(initConfigUrl, form(null), new TypeToken<StandardBaseResult<ServerConfig>>() {});
    }

    public StandardBaseResult<WebViewUrl> getWebViewUrl() {
        return post(webViewUrl, form(null), new TypeToken<StandardBaseResult<WebViewUrl>>() {});
    }

    public StandardBaseResult<ArrayList<CountryCode>> getCountryCodes() {
        // Its list is the kind that CacheManager reads back from AppPreferences.
        return post(areaCodeListUrl, form(null), new TypeToken<StandardBaseResult<ArrayList<CountryCode>>>() {});
    }

    // ---------------------------------------------------------------- account names (0 free, 10008 registered)

    public StandardBaseResult<Object> checkUserName(String name) {
        // Answer codes follow the section header; the aliases below send this same request.
        return post(checkRegisterUsernameUrl, form(null, "account", name));
    }

    public StandardBaseResult<?> checkAccountAvailable(String phoneOrEmail) {
        // Same request as checkUserName.
        return checkUserName(phoneOrEmail);
    }

    public StandardBaseResult checkAccount(String contact) {
        // Same request as checkUserName.
        return checkUserName(contact);
    }

    public StandardBaseResult checkEmail(String email) {
        // Same request as checkUserName.
        return checkUserName(email);
    }

    public StandardBaseResult<PwdStatus> checkAccountExists(String account) {
        // The payload reports the account's password status through PwdStatus.
        return post(whetherSetPasswordUrl, form(null, "account", account),
                new TypeToken<StandardBaseResult<PwdStatus>>() {});
    }

    // ---------------------------------------------------------------- codes without login

    public StandardBaseResult<?> requestAuthCode(String countryId, String phone, int type) {
        // The type value is passed through unchanged and decides which code the server sends.
        return post(sendPhoneCaptchaWithOutLoginUrl, form(null, "countryId", countryId, "phone", phone,
                "type", String.valueOf(type)));
    }

    public StandardBaseResult sendCaptcha(String areaCode, String phone, int type) {
        // Same request as requestAuthCode, with areaCode sent as countryId.
        return requestAuthCode(areaCode, phone, type);
    }

    public StandardBaseResult sendSmsCode(String phone, int type) {
        // Sends no countryId.
        return requestAuthCode(null, phone, type);
    }

    public StandardBaseResult<?> sendSmsCode(String phone, String verifyCode) {
        // Same endpoint as requestAuthCode but with verifyCode and without type or countryId.
        return post(sendPhoneCaptchaWithOutLoginUrl, form(null, "phone", phone, "verifyCode", verifyCode));
    }

    public StandardBaseResult<?> sendEmailCode(String email, String verifyCode) {
        // Two-argument form; the one-argument sendEmailCode overload goes to the password reset
        // endpoint instead.
        return post(sendEmailCaptchaWithOutLoginUrl, form(null, "email", email, "verifyCode", verifyCode));
    }

    public StandardBaseResult<?> requestEmailCode(String email) {
        // Sends no verifyCode.
        return sendEmailCode(email, null);
    }

    public StandardBaseResult sendEmailCaptcha(String email) {
        // Same request as requestEmailCode.
        return sendEmailCode(email, null);
    }

    public StandardBaseResult sendFindPasswordEmail(String email) {
        // Only the address is sent; AccountApi.loginByTicket later uses the mailed code.
        return post(resetPwdByEmailUrl, form(null, "email", email));
    }

    public StandardBaseResult<?> sendEmailCode(String email) {
        // Despite sharing the name with the two-argument overload, this one sends the password
        // reset mail.
        return sendFindPasswordEmail(email);
    }

    // ---------------------------------------------------------------- codes with login

    /**
     * Without a phone the code goes to the account's bound phone.
     */
    public StandardBaseResult<?> sendPhoneAuthCode(Account account, String countryId, String phone, int type) {
        // The account decides whose code this is; phone and countryId may be null.
        return post(sendPhoneCaptchaUrl, form(account, "countryId", countryId, "phone", phone,
                "type", String.valueOf(type)));
    }

    public StandardBaseResult<?> sendAuthCode(Account account, String phone, int type) {
        // Same request as sendPhoneAuthCode without a country.
        return sendPhoneAuthCode(account, null, phone, type);
    }

    public StandardBaseResult sendSmsAuthCode(Account account, String phone, int type) {
        // Same request as sendPhoneAuthCode without a country.
        return sendPhoneAuthCode(account, null, phone, type);
    }

    public StandardBaseResult<?> sendSmsCode(Account account, String phone, int type) {
        // Same request as sendPhoneAuthCode without a country.
        return sendPhoneAuthCode(account, null, phone, type);
    }

    public StandardBaseResult<?> sendBoundPhoneAuthCode(Account account) {
        // Fixed type 8 with neither phone nor country.
        return sendPhoneAuthCode(account, null, null, 8);
    }

    public StandardBaseResult<Void> sendContactCaptcha(Account account) {
        // Fixed type 6; the wildcard result is cast to Void unchecked.
        return (StandardBaseResult<Void>) sendPhoneAuthCode(account, null, null, 6);
    }

    public StandardBaseResult<?> sendPhoneCaptcha(String userId, String token, String countryCode, String cellphone,
                                                  int type) {
        // A separate endpoint that takes userId and token as strings instead of an Account.
        return post(sendPhoneCaptchaForGameUrl, form(null, "userId", userId, "token", token, "countryId", countryCode,
                "phone", cellphone, "type", String.valueOf(type)));
    }

    public StandardBaseResult<?> sendEmailAuthCode(Account account, String email) {
        // Logged-in counterpart of sendEmailCode(email, verifyCode).
        return post(sendEmailCaptchaUrl, form(account, "email", email));
    }

    public StandardBaseResult<?> sendEmailCode(Account account, String email) {
        // Same request as sendEmailAuthCode.
        return sendEmailAuthCode(account, email);
    }

    public StandardBaseResult<?> sendVoiceCode(Account account, String phone, int type) {
        // A third phone-code endpoint, without a country field.
        return post(sendPhoneCaptchaFromGameUrl, form(account, "phone", phone, "type", String.valueOf(type)));
    }

    // ---------------------------------------------------------------- checking codes

    public StandardBaseResult<?> checkPhoneAuthCode(Account account, String areaId, String phone, String authCode,
                                                    int type) {
        // Checks the code and binds in one step; the answer is parsed as CellphoneVisibility.
        return post(checkPhoneCaptchaAndBindUrl, form(account, "countryId", areaId, "phone", phone, "code", authCode,
                "type", String.valueOf(type)), new TypeToken<StandardBaseResult<CellphoneVisibility>>() {});
    }

    public StandardBaseResult<?> bindPhone(String userId, String token, String countryCode, String cellphone,
                                           String captchaKey, String authCode) {
        // Carries captchaKey together with the code.
        return post(gameCheckPhoneCaptchaAndBindUrl, form(null, "userId", userId, "token", token,
                "countryId", countryCode, "phone", cellphone, "captchaKey", captchaKey, "code", authCode));
    }

    public StandardBaseResult<?> verifyAuthCode(Account account, String phone, String authCode, int type) {
        // Checks a code without binding anything.
        return post(checkPhoneCaptchaUrl, form(account, "phone", phone, "code", authCode, "type", String.valueOf(type)));
    }

    public StandardBaseResult<?> checkPhoneCaptcha(Account account, String cellphone, String captcha) {
        // Fixed type 0.
        return verifyAuthCode(account, cellphone, captcha, 0);
    }

    public StandardBaseResult<?> verifyBoundPhone(Account account, String authCode, int type) {
        // No phone is sent, so the check is against the account's bound phone.
        return verifyAuthCode(account, null, authCode, type);
    }

    public StandardBaseResult<?> verifyAuthCode(Account account, String phone, String authCode, int type,
                                                String voice, String smsToken) {
        // Six-argument form that posts to a different endpoint than the four-argument
        // verifyAuthCode.
        return post(validatePhoneCaptchaUrl, form(account, "phone", phone, "code", authCode,
                "type", String.valueOf(type), "voice", voice, "smsToken", smsToken));
    }

    public StandardBaseResult<?> checkEmailAuthCode(Account account, String email, String authCode) {
        // Checks the mailed code and binds the address in one step.
        return post(checkEmailCaptchaAndBindUrl, form(account, "email", email, "code", authCode));
    }

    public StandardBaseResult<?> changePhone(String userId, String token, String countryCode, String cellphone,
                                             String authCode) {
        // AccountApi.verifyBindPhone calls this with the account's id and token; the answer is
        // parsed as CellphoneVisibility.
        return post(cellphoneRebindDoUrl, form(null, "userId", userId, "token", token, "countryId", countryCode,
                "phone", cellphone, "code", authCode), new TypeToken<StandardBaseResult<CellphoneVisibility>>() {});
    }

    public StandardBaseResult<Void> bindContactInfo(Account account, String areaCode, String cellphone,
                                                    String authCode) {
        // The areaCode parameter is sent under the name countryId.
        return post(addContactInfoUrl, form(account, "countryId", areaCode, "phone", cellphone, "code", authCode));
    }

    public StandardBaseResult<?> bindContactPhone(Account account, String areaId, String phone, String authCode) {
        // Same request as bindContactInfo.
        return bindContactInfo(account, areaId, phone, authCode);
    }

    /**
     * Unlinks the current account's contact phone.
     */
    public StandardBaseResult<Void> fetchBindStatus() {
        // Uses the logged-in account from CorePlatform.
        return post(deleteContactInfoUrl, form(currentAccount()));
    }

    // ---------------------------------------------------------------- passport link (current account)

    public StandardBaseResult<ActivityWmPassport> requestPassport(String authCode, String passportUserId) {
        // Links a passport to the logged-in account with its auth code and passport user id.
        return post(bindWmPassportUrl, form(currentAccount(), "authCode", authCode, "passportUserId", passportUserId),
                new TypeToken<StandardBaseResult<ActivityWmPassport>>() {});
    }

    public StandardBaseResult<ActivityWmPassport> fetchPassport() {
        // Reads the logged-in account's passport link.
        return post(queryWmPassportUrl, form(currentAccount()),
                new TypeToken<StandardBaseResult<ActivityWmPassport>>() {});
    }

    public StandardBaseResult<Void> fetchPassportAction() {
        // Removes the logged-in account's passport link.
        return post(unbindWmPassportUrl, form(currentAccount()));
    }

    // ---------------------------------------------------------------- QR codes

    public StandardBaseResult<GameQrCode> getGameQrCode() {
        // The QR value in the answer is what getQrCodeImage turns into a picture.
        return post(generateQrUrl, form(null), new TypeToken<StandardBaseResult<GameQrCode>>() {});
    }

    public StandardBaseResult<byte[]> getQrCodeImage(String qrValue, int height, int width) {
        // A signed GET whose raw image body is wrapped by bytes instead of being parsed as JSON.
        return bytes(send(getUrlQrcodeUrl, GET, form(null, "qrValue", qrValue, "height", String.valueOf(height),
                "width", String.valueOf(width)), null, null, null));
    }

    public StandardBaseResult<?> scanQrCode(Account account, String qrCode) {
        // The answer is parsed as QrCodeInfo even though the declared return is a wildcard.
        return post(sdkCheckQrUrl, form(account, "qrCode", qrCode), new TypeToken<StandardBaseResult<QrCodeInfo>>() {});
    }

    public StandardBaseResult<Object> pcLogin(Account account, String qrValue) {
        // Confirms a PC login for the scanned qrValue.
        return post(sdkBindLoginQrUrl, form(account, "qrValue", qrValue));
    }

    public StandardBaseResult<OrderInfo> getOrderInfo(long orderId) {
        // Uses the logged-in account from CorePlatform.
        return post(androidCheckChargeQrUrl, form(currentAccount(), "orderId", String.valueOf(orderId)),
                new TypeToken<StandardBaseResult<OrderInfo>>() {});
    }

    /**
     * What the PC's login QR code has come to (waiting, scanned, confirmed with a ticket and token).
     */
    public StandardBaseResult<QrLoginResult> queryQrLoginState(String qrValue) {
        // The address is built from currentDomain at call time, so it follows a switch made by
        // resetDomain.
        return post(currentDomain + "/qrLogin/queryQR", form(null, "qrValue", qrValue),
                new TypeToken<StandardBaseResult<QrLoginResult>>() {});
    }

    // ---------------------------------------------------------------- pay orders

    /**
     * Creates an order; the map carries the payer's userId and token with the order fields.
     */
    public StandardBaseResult<OrderInfo> createOrder(Map<String, String> order) {
        // Copies the map, because sign and send add fields to it; the caller's order map stays
        // unchanged.
        return post(currentDomain + "/pay/createOrder", new HashMap<>(order),
                new TypeToken<StandardBaseResult<OrderInfo>>() {});
    }

    public StandardBaseResult<OrderInfo> queryOrder(long orderId) {
        // Built from currentDomain at call time like createOrder.
        return post(currentDomain + "/pay/queryOrder", form(currentAccount(), "orderId", String.valueOf(orderId)),
                new TypeToken<StandardBaseResult<OrderInfo>>() {});
    }

    // ---------------------------------------------------------------- messages

    public StandardBaseResult fetchMessageTips(Account account, long updateTime) {
        // updateTime limits the tips to those after that time.
        return post(newTipMsgUrl, form(account, "updateTime", String.valueOf(updateTime)),
                new TypeToken<StandardBaseResult<MessageTypeCollect>>() {});
    }

    public StandardBaseResult<?> fetchSystemMessages(Account account, long lastSubId, long lastCusId, long lastRewId) {
        // Three separate cursors, one for each kind of system message.
        return post(allMsgUrl, form(account, "lastSubId", String.valueOf(lastSubId),
                "lastCusId", String.valueOf(lastCusId), "lastRewId", String.valueOf(lastRewId)),
                new TypeToken<StandardBaseResult<List<SystemSession>>>() {});
    }

    public StandardBaseResult fetchSessionList(Account account) {
        // The payload is a list of Session.
        return post(pmListsUrl, form(account), new TypeToken<StandardBaseResult<List<Session>>>() {});
    }

    public StandardBaseResult<Session> getSession(Account account, String toUserId) {
        // toUserId names the other user of the conversation.
        return post(getPmUrl, form(account, "toUserId", toUserId), new TypeToken<StandardBaseResult<Session>>() {});
    }

    public StandardBaseResult<Session> getSessionWithUser(Account account, String toUserId) {
        // Same request as getSession.
        return getSession(account, toUserId);
    }

    public StandardBaseResult<List<Message>> fetchMessages(Account account, long time, long sessionId, int count) {
        // time and count page through one session's messages.
        return post(listMessagesUrl, form(account, "time", String.valueOf(time), "sessionId", String.valueOf(sessionId),
                "count", String.valueOf(count)), new TypeToken<StandardBaseResult<List<Message>>>() {});
    }

    public StandardBaseResult<List<Message>> getMessages(Account account, long time, long sessionId, int count) {
        // Same request as fetchMessages.
        return fetchMessages(account, time, sessionId, count);
    }

    public StandardBaseResult<?> sendMessageToUser(Account account, String toUserId, String text) {
        // Starts a conversation with a user; the answer is the Session.
        return post(startPmUrl, form(account, "toUserId", toUserId, "text", text),
                new TypeToken<StandardBaseResult<Session>>() {});
    }

    public StandardBaseResult<?> sendTextToUser(Account account, String toUserId, String text) {
        // Same request as sendMessageToUser.
        return sendMessageToUser(account, toUserId, text);
    }

    public StandardBaseResult<?> sendMessage(Account account, long sessionId, String text) {
        // Sends into an existing session; the answer is the new Message.
        return post(sendPmUrl, form(account, "sessionId", String.valueOf(sessionId), "text", text),
                new TypeToken<StandardBaseResult<Message>>() {});
    }

    public StandardBaseResult<?> sendTextToSession(Account account, long sessionId, String text) {
        // Same request as sendMessage.
        return sendMessage(account, sessionId, text);
    }

    public StandardBaseResult sendImageToUser(Account account, String toUserId, String filePath, Message message) {
        // The file name is taken before the read, so a null path throws; an unreadable file
        // returns an empty result without any request.
        return upload(startMediaPmUrl, form(account, "toUserId", toUserId), "image", new File(filePath).getName(),
                readFile(filePath), new TypeToken<StandardBaseResult<Session>>() {});
    }

    public StandardBaseResult sendImageToSession(Account account, long sessionId, String filePath, int mediaType,
                                                 int contentType) {
        // The image goes in the "image" part next to the media and content types.
        return upload(sendMediaPmUrl, form(account, "sessionId", String.valueOf(sessionId),
                "mediaType", String.valueOf(mediaType), "contentType", String.valueOf(contentType)), "image",
                new File(filePath).getName(), readFile(filePath), new TypeToken<StandardBaseResult<Message>>() {});
    }

    public StandardBaseResult fetchImage(Account account, Message message, boolean scale) {
        // Fetches a message's binary content through a signed POST; scale is sent as "true" or
        // "false".
        return bytes(send(pmMultiBytesUrl, POST, form(account, "messageId", String.valueOf(message.getMessageId()),
                "scale", String.valueOf(scale)), null, null, null));
    }

    /**
     * Plain GET of an absolute address; null when it fails.
     */
    public byte[] downloadImage(String url) {
        HttpURLConnection conn = null;
        try {
            // Opens the address as given, without sign, HttpRequest settings, proxy or User-Agent.
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Fixed ten-second connect and read timeouts.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return readAndClose(conn.getInputStream());
        } catch (IOException e) {
            Logger.warn("ApiClient", "download " + url + " failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public StandardBaseResult<?> getFriendInfo(Account account, long userId) {
        // The user id is sent as friendId.
        return post(showUserInfoUrl, form(account, "friendId", String.valueOf(userId)),
                new TypeToken<StandardBaseResult<Friend>>() {});
    }

    // ---------------------------------------------------------------- forum (legacyApiUrl, current account)

    public ForumBaseResult<ForumAccount> getForumAccount() {
        // ForumManager.refreshForumAccount caches this payload when the code is 0.
        return forum(new TypeToken<ForumBaseResult<ForumAccount>>() {}, "forumAccount");
    }

    public ForumBaseResult getThemeList(int fid, int typeId, int orderType, boolean digest, long lastTime) {
        // lastTime pages the list; digest is sent as "true" or "false".
        return forum(new TypeToken<ForumBaseResult<ThemeList>>() {}, "themeList", "fid", String.valueOf(fid),
                "typeId", String.valueOf(typeId), "orderType", String.valueOf(orderType),
                "digest", String.valueOf(digest), "lastTime", String.valueOf(lastTime));
    }

    public ForumBaseResult getForumInformation(long uid) {
        // uid selects the profile.
        return forum(new TypeToken<ForumBaseResult<ForumInformation>>() {}, "forumInformation",
                "uid", String.valueOf(uid));
    }

    public ForumBaseResult getThemeDetail(int themeId, int page, boolean orderDesc, boolean onlyAuthor, String openid,
                                          ForumComment lastReply) {
        // lastPid is sent only when a last reply is given, otherwise it is null.
        return forum(new TypeToken<ForumBaseResult<ThemeDetail>>() {}, "themeDetail", "tid", String.valueOf(themeId),
                "page", String.valueOf(page), "orderDesc", String.valueOf(orderDesc),
                "onlyAuthor", String.valueOf(onlyAuthor), "openid", openid,
                "lastPid", lastReply == null ? null : String.valueOf(lastReply.getPostId()));
    }

    public ForumBaseResult collectTheme(int themeId) {
        // Payload parsed as Object.
        return forum(FORUM_PLAIN, "collect", "tid", String.valueOf(themeId));
    }

    public ForumBaseResult replyTheme(int themeId, String content, int replyToId, ArrayList<Integer> attachIds) {
        // attachIds are joined as ids with commas.
        return forum(new TypeToken<ForumBaseResult<ForumComment>>() {}, "reply", "tid", String.valueOf(themeId), "content", content,
                "replyTo", String.valueOf(replyToId), "aids", join(attachIds));
    }

    public ForumBaseResult<ImageUploadResult> uploadImage(String filePath) {
        // Built by hand because forum() has no file part; the action is put the same way.
        Map<String, String> params = form(currentAccount());
        params.put("action", "uploadImage");
        byte[] data = readFile(filePath);
        // An unreadable file returns an empty result without any request.
        if (data == null) {
            return new ForumBaseResult<>();
        }
        return call(legacyApiUrl, params, "image", new File(filePath).getName(), data,
                new TypeToken<ForumBaseResult<ImageUploadResult>>() {}, new ForumBaseResult<ImageUploadResult>());
    }

    public ForumBaseResult praise(String themeId, String replyId) {
        // Ids are passed as strings unchanged.
        return forum(FORUM_PLAIN, "praise", "tid", themeId, "pid", replyId);
    }

    public ForumBaseResult getThemeTypes(int forumId) {
        // Lists the theme types of the forum.
        return forum(new TypeToken<ForumBaseResult<ThemeTypeList>>() {}, "themeTypes", "fid", String.valueOf(forumId));
    }

    public ForumBaseResult publishThemeWithType(int forumId, int typeId, String title, String content,
                                                ArrayList<Integer> attachIds) {
        // Same publish action as publishTheme but with typeId.
        return forum(FORUM_PLAIN, "publish", "fid", String.valueOf(forumId), "typeId", String.valueOf(typeId),
                "title", title, "content", content, "aids", join(attachIds));
    }

    public ForumBaseResult publishTheme(int forumId, String title, String content, ArrayList<Integer> attachIds) {
        // Omits typeId entirely.
        return forum(FORUM_PLAIN, "publish", "fid", String.valueOf(forumId), "title", title, "content", content,
                "aids", join(attachIds));
    }

    public ForumBaseResult getCollectionList(int cursor, int count) {
        // Cursor paging for the user's collections.
        return forum(new TypeToken<ForumBaseResult<PersonCollectionList>>() {}, "collections",
                "cursor", String.valueOf(cursor), "count", String.valueOf(count));
    }

    public ForumBaseResult deleteCollection(int themeId) {
        // Removes one collected theme.
        return forum(FORUM_PLAIN, "deleteCollection", "tid", String.valueOf(themeId));
    }

    public ForumBaseResult getUserThemes(int page, int type) {
        // type is passed through unchanged.
        return forum(new TypeToken<ForumBaseResult<ThemeList>>() {}, "userThemes", "page", String.valueOf(page),
                "type", String.valueOf(type));
    }

    public ForumBaseResult searchThemes(String keyword, int page, int count) {
        // The keyword is sent as given.
        return forum(new TypeToken<ForumBaseResult<ThemeList>>() {}, "search", "keyword", keyword,
                "page", String.valueOf(page), "count", String.valueOf(count));
    }
}
