package com.evdavan.stubserver;

import com.evdavan.stubserver.StubServer.Acc;
import com.evdavan.stubserver.StubServer.Fail;
import com.evdavan.stubserver.StubServer.Page;
import com.evdavan.stubserver.StubServer.Req;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static com.evdavan.stubserver.StubServer.map;

/**
 * The stand-in server's endpoints, each computed from the request and the server's state.
 * Parameter names are the ones net/ApiClient, net/AccountApi, net/passport/PassportRequest and
 * network/SecurityLockApi send.
 */
class Endpoints {

    private final StubServer s;

    /** Accounts of the third-party logins, by platform and the third party's token. */
    final Map<String, Acc> thirdAccounts = new HashMap<>();
    /** Passport accounts: name → password, and their ids. */
    final Map<String, String> passportPasswords = new HashMap<>();
    final Map<String, Long> passportIds = new HashMap<>();
    final Map<String, Long> passportAuthCodes = new HashMap<>();
    /** After a wrong password the passport asks for the slider captcha; its tickets → ecCode once solved. */
    final Set<String> captchaNeeded = new HashSet<>();
    final Map<String, String> captchaTickets = new HashMap<>();
    final Set<String> activationCodes = new HashSet<>(Arrays.asList("ACTIVATE-1"));
    final Map<String, Map<String, Object>> qrCodes = new HashMap<>();
    final Map<String, Map<String, Object>> loginStates = new HashMap<>();
    /** The login QR code generateQR gave last (the one a device shows for others to scan). */
    String shownLoginQr;
    /** Orders stay unpaid (status 0) until a test marks them paid. */
    final Map<Long, Map<String, Object>> orders = new HashMap<>();
    final Map<Long, Session> sessions = new LinkedHashMap<>();
    final Map<Long, Map<String, Object>> messages = new HashMap<>();
    final Map<String, Lock> locks = new HashMap<>();

    static class Session {
        long id;
        long a;
        long b;
        final List<Map<String, Object>> messages = new ArrayList<>();
        /** Users who have not fetched the newest messages yet. */
        final Set<Long> unread = new HashSet<>();
        /** A game-sale conversation (the trade's buyer and seller). */
        boolean gameSale;
    }

    /** System messages by user: sessionType (1, 2 or 3) and sessionTitle beside the message fields. */
    final Map<Long, List<Map<String, Object>>> systemMessages = new HashMap<>();

    /** One account's security lock in one game. */
    static class Lock {
        int lockSwitch;
        int subState;
        int subType;
        String authorizationCode;
        String otpKey;
        String oneKeyCode;
        final Set<String> devices = new HashSet<>();
    }

    Endpoints(StubServer server) {
        this.s = server;
    }

    private void on(String path, StubServer.Handler handler) {
        s.handlers.put(path, handler);
    }

    void register() {
        configAndNames();
        logins();
        accountSettings();
        codesWithLogin();
        passport();
        qr();
        userAuth();
        messaging();
        securityLock();
        forum();
    }

    // ------------------------------------------------------------------ JSON of an account

    private static String maskPhone(String phone) {
        return phone == null || phone.length() < 7 ? phone : phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    private static String maskEmail(String email) {
        return email == null ? null : email.charAt(0) + "***" + email.substring(email.indexOf('@'));
    }

    /** Identity numbers by the account that gave them first; a second account with one waits for review. */
    final Map<String, Long> idOwners = new HashMap<>();
    final Set<Long> underReview = new HashSet<>();

    Map<String, Object> identification(Acc a) {
        int status = underReview.contains(a.userId) ? 2 : 1;
        return a.realName == null ? null : map("button", status == 2 ? 2 : 0, "status", status,
                "realName", a.realName, "idNumber", a.idNumber);
    }

    Map<String, Object> accountJson(Acc a, String token) {
        int score = 20 + (a.phone != null ? 30 : 0) + (a.email != null ? 20 : 0) + (a.realName != null ? 30 : 0);
        return map("userId", a.userId, "token", token, "ticket", a.ticket, "userName", a.userName, "nick", a.nick,
                "avatar", a.avatar, "email", a.email, "showEmail", maskEmail(a.email), "phone", a.phone,
                "showCellphone", maskPhone(a.phone), "showContactInfo", maskPhone(a.contactPhone),
                "secureScore", String.valueOf(score), "platform", a.platform, "activeState", a.activeState,
                "hasBindEmailOrPhone", a.phone != null || a.email != null, "hasPwd", a.password != null,
                "newLogin", a.newLogin, "oversea", false, "identification", identification(a),
                "isGMAccount", a.gmAccount, "setThirdCellphone", a.bindPhoneRequired && a.phone == null);
    }

    /** A new token (and online device) for the account. */
    Object login(Acc a) throws Fail {
        if (a.frozen) {
            throw new Fail(1, "this account is frozen");
        }
        if (a.realNameRequired && a.realName == null) {
            a.ticket = s.newToken();
            throw new Fail(12102, "real-name verification is required", map("userId", a.userId, "ticket", a.ticket));
        }
        if (a.termsChanged) {
            throw new Fail(12103, "The terms of service have changed. Read them at " + CHANGED_TERMS
                    + " before you go on.");
        }
        if (a.faceRequired) {
            // the message is the face-check terms page; the ticket stands for the token until the check passes
            a.ticket = s.newToken();
            String facialTicket = s.newToken();
            facialTickets.put(facialTicket, a.userId);
            throw new Fail(12104, s.url() + "/web/terms", map("userId", a.userId, "ticket", a.ticket,
                    "facialTicket", facialTicket));
        }
        String token = s.newToken();
        s.tokens.put(token, a.userId);
        a.devices.add(map("deviceId", "device-" + token.substring(0, 8), "deviceName", "Android phone",
                "osType", 2, "sessionId", token));
        Map<String, Object> json = accountJson(a, token);
        a.newLogin = false;
        return json;
    }

    private Object third(short platform, String key) throws Fail {
        if (key == null || key.isEmpty()) {
            throw new Fail(1, "third-party authorization failed");
        }
        Acc a = thirdAccounts.get(platform + ":" + key);
        if (a == null) {
            a = s.newAccount(null, platform);
            thirdAccounts.put(platform + ":" + key, a);
        }
        return login(a);
    }

    /** The account whose login stopped for a check and gave it this ticket, else 10004. */
    private Acc ticketHolder(String userId, String ticket) throws Fail {
        Acc a = userId == null ? null : s.accounts.get(Long.parseLong(userId));
        if (a == null || ticket == null || !ticket.equals(a.ticket)) {
            throw new Fail(10004, "login expired, please log in again");
        }
        return a;
    }

    private Acc named(String name) throws Fail {
        Acc a = s.findAccount(name);
        if (a == null) {
            throw new Fail(1, "account does not exist");
        }
        return a;
    }

    // ------------------------------------------------------------------ configuration, names

    /** The changed terms the 12103 message names: https, ending in "index" as the terms page looks for. */
    static final String CHANGED_TERMS = "https://static.games.example/www/terms/index";

    /** The terms before login: a short text, entity-escaped HTML as the terms page reads it, linking the server's page. */
    private String terms() {
        return "&lt;p&gt;Welcome! Please read our &lt;a href=&quot;" + s.url() + "/web/terms&quot;&gt;User Agreement"
                + "&lt;/a&gt; before you play.&lt;/p&gt;";
    }

    private void configAndNames() {
        on("/m/newApi/initConfig", r -> {
            Map<String, Object> config = map("qq_app_id", "1100000001", "weixin_app_id", "wx0000000001",
                    "weibo_app_key", "2000000001", "bbsSwitch", s.bbsSwitch, "clientLogSwitch", 0,
                    "loginOptionConfig", Arrays.asList(1, 2, 3), "realNameStatus", 0, "realNameTips", "",
                    "imei", 0, "serviceTerms", map("body", terms(), "tips", "&lt;p&gt;We need these terms to serve you.&lt;/p&gt;"),
                    "wmOauth2ClientId", 7, "oneKeySmsLogin", map("appId", "300000000001", "appKey", "carrier-app-key",
                        "oneClickParam", "one-click", "oneKeyParam", "one-key"), "taptap_client_id", "",
                    "activityWmPassportSwitch", 1);
            config.putAll(s.appConfig);
            return config;
        });
        on("/m/newThird/getWebViewUrl", r -> {
            String web = s.url() + "/web/";
            return map("qqUrl", web + "qq", "qqLoginRedi", web + "qq/login", "qqBindRedi", web + "qq/bind",
                    "qqCompRedi", web + "qq/done", "sinaUrl", web + "sina", "sinaLoginRedi", web + "sina/login",
                    "sinaBindRedi", web + "sina/bind", "sinaCompRedi", web + "sina/done", "pwUrl", web + "pw",
                    "pwLoginRedi", web + "pw/login", "pwCompRedi", web + "pw/done");
        });
        on("/m/newApi/areaCode/list", r -> Arrays.asList(map("countryId", "1", "code", "86", "country", "中国大陆"),
                map("countryId", "2", "code", "852", "country", "中国香港")));
        on("/m/newApi/checkRegisterUsername", r -> {
            if (s.findAccount(r.get("account")) != null) {
                throw new Fail(10008, "this account is already registered");
            }
            return null;
        });
        on("/m/newApi/query/whetherSetPassword", r -> {
            Acc a = s.findAccount(r.get("account"));
            return map("havePwd", a != null && a.password != null);
        });
        on("/m/newApi/sendPhoneCaptchaWithOutLogin", r -> {
            s.sendCode(r.get("phone"), r.get("type"));
            return null;
        });
        on("/m/newApi/sendEmailCaptchaWithOutLogin", r -> {
            s.sendCode(r.get("email"), "email");
            return null;
        });
        on("/openApi/resetPwdByEmail", r -> {
            s.sendCode(named(r.get("email")).email, "resetPwd");
            return null;
        });
        Page page = new Page("<html><body>stand-in page</body></html>");
        for (String path : new String[]{"/web/terms", "/web/vip", "/web/qq", "/web/sina", "/web/pw", "/m/toKefu",
                "/m/newApi/kefu/closeAccount"}) {
            on(path, r -> page);
        }
        on("/files/", r -> s.files.get(r.path));
    }

    // ------------------------------------------------------------------ logins and tokens

    private void logins() {
        on("/openApi/secureLogin", r -> {
            Acc a = named(r.get("account"));
            if (a.password == null || !a.password.equals(r.get("password"))) {
                throw new Fail(1, "wrong account or password");
            }
            return login(a);
        });
        on("/openApi/sms/new/login", r -> {
            String name = r.get("account");
            s.checkCode(name, r.get("code"));
            Acc a = s.findAccount(name);
            if (a == null) {
                a = s.newAccount(name, (short) 0);
                a.countryId = r.get("countryId");
            }
            return login(a);
        });
        on("/openApi/third/qqNativeLogin", r -> third((short) 1, r.get("accessToken")));
        on("/openApi/third/weiboNativeLogin", r -> third((short) 2, r.get("accessToken")));
        on("/openApi/third/weixinNativeLogin", r -> third((short) 13, r.get("code")));
        on("/openApi/sms/fast/login", r -> {
            // The carrier's token stands for the SIM's phone number, whose account it logs in.
            String token = r.get("carrierToken");
            if (token != null && !token.isEmpty() && !thirdAccounts.containsKey("0:" + token)) {
                String phone = String.format("139%08d", Math.abs(token.hashCode() % 100000000));
                Acc a = s.findAccount(phone);
                thirdAccounts.put("0:" + token, a != null ? a : s.newAccount(phone, (short) 0));
            }
            return third((short) 0, token);
        });
        on("/openApi/third/pwNativeLogin", r -> {
            Long id = passportAuthCodes.remove(r.get("authCode"));
            if (id == null || !String.valueOf(id).equals(r.get("passportUserId"))) {
                throw new Fail(1, "passport authorization failed");
            }
            return third((short) 3, String.valueOf(id));
        });
        on("/openApi/setNewPwdByEmail", r -> {
            Acc a = named(r.get("email"));
            s.checkCode(a.email, r.get("code"));
            a.password = r.get("newPassword");
            return login(a);
        });
        on("/openApi/sdkValidate", r -> {
            String id = r.get("userId");
            if (id == null || !s.accounts.containsKey(Long.parseLong(id))) {
                throw new Fail(10091, "account does not exist");
            }
            s.auth(r);
            return null;
        });
        on("/m/newApi/sdkValidate", r -> {
            s.auth(r);
            return null;
        });
        on("/m/newApi/getUserInfo", r -> accountJson(s.auth(r), r.get("token")));
        on("/openApi/facial/init", r -> {
            Acc a = ticketHolder(r.get("userId"), r.get("ticket"));
            String facialTicket = s.newToken();
            facialTickets.put(facialTicket, a.userId);
            return map("facialTicket", facialTicket);
        });
        on("/openApi/facial/check", r -> {
            Acc a = ticketHolder(r.get("userId"), r.get("token"));
            Long owner = facialTickets.remove(r.get("facialTicket"));
            if (owner == null || owner != a.userId || r.file == null || r.file.length == 0) {
                throw new Fail(1, "the face check failed");
            }
            a.faceRequired = false;
            return login(a);
        });
    }

    // ------------------------------------------------------------------ account settings

    private void accountSettings() {
        on("/m/newApi/activeGame", r -> {
            Acc a = s.auth(r);
            if (!activationCodes.remove(r.get("activationCode"))) {
                throw new Fail(1, "invalid activation code");
            }
            a.activeState = true;
            return null;
        });
        on("/m/newApi/createNewPassword", r -> {
            s.auth(r).password = r.get("password");
            return null;
        });
        on("/m/newApi/changeNickName", r -> {
            Acc a = s.auth(r);
            String nick = r.get("nickname");
            if (nick == null || nick.trim().isEmpty()) {
                throw new Fail(1, "nickname must not be empty");
            }
            a.nick = nick;
            return null;
        });
        on("/m/newApi/uploadHeadImg", r -> {
            Acc a = s.auth(r);
            if (r.file == null) {
                throw new Fail(1, "no image");
            }
            String path = "/files/" + (s.nextId++) + "-" + r.fileName;
            s.files.put(path, r.file);
            s.handlers.put(path, s.handlers.get("/files/"));
            a.avatar = s.url() + path;
            return a.avatar;
        });
        on("/m/newApi/getOnLineDevices", r -> {
            // the asking device first
            List<Map<String, Object>> list = new ArrayList<>(s.auth(r).devices);
            list.sort((a, b) -> Boolean.compare(!r.get("token").equals(a.get("sessionId")),
                    !r.get("token").equals(b.get("sessionId"))));
            return list;
        });
        on("/m/newApi/offLineOneDevice", r -> {
            Acc a = s.auth(r);
            for (Map<String, Object> d : a.devices) {
                if (d.get("deviceId").equals(r.get("deviceId"))) {
                    a.devices.remove(d);
                    s.tokens.remove(d.get("sessionId"));
                    return null;
                }
            }
            throw new Fail(1, "no such device");
        });
        on("/m/newApi/checkUserIdentification", r -> identify(s.auth(r), r));
        on("/openApi/validateUserIdentification", r -> {
            Acc a = s.accounts.get(Long.parseLong(r.get("userId")));
            String token = r.get("token");
            if (a == null || token == null || !(token.equals(a.ticket) || a.userId == s.tokens.getOrDefault(token, 0L))) {
                throw new Fail(10004, "login expired, please log in again");
            }
            identify(a, r);
            // at login the ticket stands for the token the login could not give yet
            return token.equals(a.ticket) ? login(a) : accountJson(a, token);
        });
        on("/m/newApi/kefu/keyAccount/query", r -> {
            Acc a = s.auth(r);
            return map("roleServiceLevel", a.serviceLevel, "wechatNumberReportUrl", s.url() + "/web/vip?userId=" + a.userId);
        });
        on("/openApi/cellphoneRebind/times", r -> map("maxTimes", 3, "usedTimes", s.auth(r).rebindUsed));
        on("/openApi/cellphoneRebind/do", r -> {
            Acc a = s.auth(r);
            if (a.rebindUsed >= 3) {
                throw new Fail(1, "no phone changes left");
            }
            bindPhone(a, r);
            a.rebindUsed++;
            return map("showCellphone", maskPhone(a.phone));
        });
        on("/m/newApi/updatePwdByEmail", r -> {
            Acc a = s.auth(r);
            s.checkCode(a.email, r.get("code"));
            a.password = r.get("newPassword");
            return accountJson(a, r.get("token"));
        });
        on("/m/newApi/updatePwdByPhone", r -> {
            Acc a = s.auth(r);
            s.checkCode(a.phone, r.get("code"));
            a.password = r.get("newPassword");
            return accountJson(a, r.get("token"));
        });
    }

    private Map<String, Object> identify(Acc a, Req r) throws Fail {
        String id = r.get("idNumber");
        String name = r.get("realName");
        if (id == null || !id.matches("\\d{17}[\\dXx]") || name == null || name.isEmpty()) {
            throw new Fail(1, "the name or id number is not valid");
        }
        try {
            // the birth date in the number must be a real past date, else the review fails
            if (LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE).isAfter(LocalDate.now())) {
                throw new DateTimeException(id);
            }
        } catch (DateTimeException e) {
            return map("button", 1, "status", 3, "realName", name, "idNumber", null);
        }
        String key = id.toUpperCase();
        if (idOwners.containsKey(key) && idOwners.get(key) != a.userId) {
            underReview.add(a.userId);
        } else {
            idOwners.put(key, a.userId);
        }
        a.realName = name;
        a.idNumber = id.substring(0, 4) + "**********" + id.substring(14);
        return identification(a);
    }

    private void bindPhone(Acc a, Req r) throws Fail {
        String phone = r.get("phone");
        Acc other = s.findAccount(phone);
        if (other != null && other != a && r.get("code") != null && r.get("code").equals(s.codes.get(phone))) {
            // the code stays valid: the client links the number as contact phone with it
            throw new Fail(12101, "this phone number already has an account");
        }
        s.checkCode(phone, r.get("code"));
        a.phone = phone;
        a.countryId = r.get("countryId");
    }

    // ------------------------------------------------------------------ codes with login, binding

    private void codesWithLogin() {
        StubServer.Handler sendPhone = r -> {
            Acc a = s.auth(r);
            String to = r.get("phone");
            if (to == null) {
                // 6 (verify the bound phone): the phone, else the contact phone the client shows
                to = "6".equals(r.get("type")) && a.phone == null ? a.contactPhone : a.phone;
            }
            s.sendCode(to, r.get("type"));
            return null;
        };
        on("/m/newApi/sendPhoneCaptcha", sendPhone);
        on("/m/newApi/sendPhoneCaptchaForGame", sendPhone);
        on("/m/newApi/sendPhoneCaptchaFromGame", sendPhone);
        on("/m/newApi/sendEmailCaptcha", r -> {
            s.auth(r);
            s.sendCode(r.get("email"), "email");
            return null;
        });
        StubServer.Handler checkPhone = r -> {
            Acc a = s.auth(r);
            s.checkCode(r.get("phone") != null ? r.get("phone") : a.phone != null ? a.phone : a.contactPhone, r.get("code"));
            return null;
        };
        on("/m/newApi/checkPhoneCaptcha", checkPhone);
        on("/m/newApi/validatePhoneCaptcha", r -> {
            checkPhone.handle(r);
            // a voice code the game asked for (its token) verifies the player's phone
            passAuth(s.auth(r), r.get("smsToken"));
            return null;
        });
        StubServer.Handler bind = r -> {
            Acc a = s.auth(r);
            bindPhone(a, r);
            return map("showCellphone", maskPhone(a.phone));
        };
        on("/m/newApi/checkPhoneCaptchaAndBind", bind);
        on("/m/newApi/game/checkPhoneCaptchaAndBind", bind);
        on("/m/newApi/checkEmailCaptchaAndBind", r -> {
            Acc a = s.auth(r);
            s.checkCode(r.get("email"), r.get("code"));
            Acc other = s.findAccount(r.get("email"));
            if (other != null && other != a) {
                throw new Fail(10008, "this address is already registered");
            }
            a.email = r.get("email");
            return null;
        });
        on("/m/newApi/add/contactInfo", r -> {
            Acc a = s.auth(r);
            s.checkCode(r.get("phone"), r.get("code"));
            a.contactPhone = r.get("phone");
            return null;
        });
        on("/m/newApi/del/contactInfo", r -> {
            s.auth(r).contactPhone = null;
            return null;
        });
    }

    // ------------------------------------------------------------------ passport server and link

    /** Registers a passport account (for tests); returns its id. */
    long addPassport(String name, String password) {
        passportPasswords.put(name, password);
        passportIds.put(name, 900000L + passportIds.size() + 1);
        return passportIds.get(name);
    }

    private void passport() {
        on("/sso/api/getLoginData", r -> {
            String ticket = s.newToken();
            captchaTickets.put(ticket, null);
            return map("needCaptcha", captchaNeeded.contains(r.get("account")),
                    "encryptKey", StubServer.base64(s.passportKeys.getPublic().getEncoded()),
                    "captchaAppId", "captcha-1", "url", s.url() + "/web/pw", "ticket", ticket);
        });
        on("/sso/api/login", r -> {
            String name = r.get("account");
            if (captchaNeeded.contains(name)) {
                // "ticket;ecCode" of a slider solved for a ticket this server gave out
                String[] t = String.valueOf(r.get("ticket")).split(";");
                String ecCode = t.length == 2 ? captchaTickets.remove(t[0]) : null;
                if (ecCode == null || !ecCode.equals(t[1])) {
                    throw new Fail(1, "please complete the captcha");
                }
            }
            String password;
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, s.passportKeys.getPrivate());
                password = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(r.get("password"))),
                        StandardCharsets.UTF_8);
            } catch (Exception e) {
                password = null;
            }
            if (password == null || !password.equals(passportPasswords.get(name))) {
                captchaNeeded.add(name);
                throw new Fail(1, "wrong passport account or password");
            }
            captchaNeeded.remove(name);
            String authCode = s.newToken();
            passportAuthCodes.put(authCode, passportIds.get(name));
            return map("userId", passportIds.get(name), "authCode", authCode);
        });
        on("/m/newThird/activityWmPassport/bind", r -> {
            Acc a = s.auth(r);
            Long id = passportAuthCodes.remove(r.get("authCode"));
            if (id == null || !String.valueOf(id).equals(r.get("passportUserId"))) {
                throw new Fail(1, "passport authorization failed");
            }
            a.wmUid = String.valueOf(id);
            for (Map.Entry<String, Long> e : passportIds.entrySet()) {
                if (e.getValue().equals(id)) {
                    a.wmAccount = e.getKey();
                }
            }
            return map("wmAccount", a.wmAccount, "wmUid", a.wmUid);
        });
        on("/m/newThird/activityWmPassport/query", r -> {
            Acc a = s.auth(r);
            return a.wmUid == null ? null : map("wmAccount", a.wmAccount, "wmUid", a.wmUid);
        });
        on("/m/newThird/activityWmPassport/unbind", r -> {
            Acc a = s.auth(r);
            a.wmUid = null;
            a.wmAccount = null;
            return null;
        });
    }

    // ------------------------------------------------------------------ extra verification for the game

    /** Verifications passed, by the token the game started them with, and whose they are. */
    final Map<String, Map<String, Object>> authResults = new HashMap<>();
    final Map<String, Long> authOwners = new HashMap<>();
    final Map<String, Long> facialTickets = new HashMap<>();

    private void passAuth(Acc a, String gameToken) {
        if (gameToken != null) {
            authResults.put(gameToken, map("status", 1, "token", s.newToken()));
            authOwners.put(gameToken, a.userId);
        }
    }

    private void userAuth() {
        on("/openApi/auth/initConfig", r -> {
            s.auth(r);
            return map("userAuthTypes", map("mobile", Arrays.asList(map("code", 103), map("code", 101), map("code", 102)),
                    "identity", Arrays.asList(map("code", 201))));
        });
        on("/openApi/auth/mobile/oneKey", r -> {
            Acc a = s.auth(r);
            // the stand-in carriers' token names the SIM's number
            if (a.phone == null || !a.phone.equals(r.get("message"))) {
                throw new Fail(1, "the SIM's number is not the bound phone");
            }
            passAuth(a, r.get("extInfo"));
            return null;
        });
        on("/openApi/auth/identity/wmFacial/init", r -> {
            Acc a = s.auth(r);
            if (a.realName == null) {
                throw new Fail(9001, "real-name verification is not done");
            }
            String ticket = s.newToken();
            facialTickets.put(ticket, a.userId);
            return map("facialTicket", ticket);
        });
        on("/openApi/auth/identity/wmFacial/check", r -> {
            Acc a = s.auth(r);
            Long owner = facialTickets.remove(r.get("facialTicket"));
            if (owner == null || owner != a.userId || r.file == null || r.file.length == 0) {
                throw new Fail(1, "the face check failed");
            }
            passAuth(a, r.get("extInfo"));
            return null;
        });
        on("/openApi/auth/queryResult", r -> {
            Acc a = s.auth(r);
            String key = r.get("authKey");
            return Long.valueOf(a.userId).equals(authOwners.get(key)) ? authResults.get(key) : map("status", 0);
        });
    }

    // ------------------------------------------------------------------ QR codes

    /** A QR code a PC shows for login (type 0); returns its value. */
    String addLoginQr() {
        return addQr(0);
    }

    /**
     * A QR code a PC shows (its text, the PC login URL): 0 login, 1 charge (a new unpaid order), 2 user auth.
     */
    String addQr(int type) {
        String value = "https://user.evdavan.com/qr/qrCheck?qrValue=qr-" + s.newToken();
        Map<String, Object> info = map("qrType", type, "gameName", "Stand-in Game", "pcAppId", StubServer.APP_ID);
        if (type == 1) {
            long id = s.nextId++;
            orders.put(id, map("orderId", id, "payInfo", "order_no=" + id, "status", 0));
            info.put("orderId", id);
        } else if (type == 2) {
            info.put("userAuthUrl", s.url() + "/web/auth");
            info.put("userAuthResult", map("status", 1, "token", s.newToken()));
        }
        qrCodes.put(value, info);
        return value;
    }

    private void qr() {
        on("/qrLogin/generateQR", r -> {
            String value = addLoginQr();
            shownLoginQr = value;
            return map("qrValue", value, "gameName", "Stand-in Game");
        });
        on("/qr/getUrlQrcode", r -> {
            BufferedImage image = new BufferedImage(r.getInt("width", 100), r.getInt("height", 100),
                    BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new Fail(1, e.toString());
            }
            return out.toByteArray();
        });
        on("/qr/sdkCheckQR", r -> {
            s.auth(r);
            Map<String, Object> info = qrCodes.get(r.get("qrCode"));
            if (info == null) {
                throw new Fail(102, "the QR code has expired");
            }
            loginStates.put(r.get("qrCode"), map("status", 1));
            return info;
        });
        on("/qrLogin/sdkBindLoginQR", r -> {
            Acc a = s.auth(r);
            if (qrCodes.remove(r.get("qrValue")) == null) {
                throw new Fail(102, "the QR code has expired");
            }
            Map<String, Object> login = (Map<String, Object>) login(a);
            loginStates.put(r.get("qrValue"), map("status", 2, "appPlatform", a.platform,
                    "appId", Integer.parseInt(StubServer.APP_ID), "ticket", String.valueOf(a.userId),
                    "token", login.get("token")));
            return null;
        });
        on("/qrLogin/queryQR", r -> {
            String value = r.get("qrValue");
            if (loginStates.containsKey(value)) {
                return loginStates.get(value);
            }
            if (!qrCodes.containsKey(value)) {
                throw new Fail(102, "the QR code has expired");
            }
            return map("status", 0);
        });
        on("/qrCharge/androidCheckChargeQR", r -> map("orderId", Long.parseLong(r.get("orderId"))));
        on("/pay/createOrder", r -> {
            s.auth(r);
            long id = s.nextId++;
            Map<String, Object> order = map("orderId", id, "payInfo", "order_no=" + id + "&total=" + r.get("price"),
                    "status", 0);
            order.put("request", new HashMap<>(r.p));
            orders.put(id, order);
            return order;
        });
        on("/pay/queryOrder", r -> {
            s.auth(r);
            Map<String, Object> order = orders.get(Long.parseLong(r.get("orderId")));
            if (order == null) {
                throw new Fail(1, "no such order");
            }
            return order;
        });
    }

    // ------------------------------------------------------------------ messages

    private Map<String, Object> message(Acc from, long sessionId, String content, int type) {
        long id = s.nextId++;
        Map<String, Object> m = map("messageId", id, "sessionId", sessionId, "content", content,
                "nickname", from.nick, "userId", from.userId, "avatar", from.avatar, "messageType", type,
                "createTime", System.currentTimeMillis());
        messages.put(id, m);
        Session session = sessions.get(sessionId);
        session.messages.add(m);
        session.unread.add(session.a == from.userId ? session.b : session.a);
        return m;
    }

    /** A message from one user to another, as if sent from the other's device. */
    long sendPm(long from, long to, String text) {
        Session session = null;
        for (Session each : sessions.values()) {
            if ((each.a == from && each.b == to) || (each.a == to && each.b == from)) {
                session = each;
            }
        }
        if (session == null) {
            session = new Session();
            session.id = s.nextId++;
            session.a = from;
            session.b = to;
            sessions.put(session.id, session);
        }
        message(s.accounts.get(from), session.id, text, 0);
        return session.id;
    }

    private Map<String, Object> sessionJson(Session session, Acc me) {
        Acc other = s.accounts.get(session.a == me.userId ? session.b : session.a);
        List<Map<String, Object>> list = session.messages;
        return map("sessionId", session.id, "toUserName", other.nick, "toUserHead", other.avatar, "sessionType", 1,
                "subject", "", "isGameSale", session.gameSale, "isHasNewMessage", session.unread.contains(me.userId),
                "lastMessage", list.isEmpty() ? null : list.get(list.size() - 1));
    }

    private Session session(Acc me, Req r, boolean create) throws Fail {
        if (r.get("sessionId") != null) {
            Session session = sessions.get(Long.parseLong(r.get("sessionId")));
            if (session == null || (session.a != me.userId && session.b != me.userId)) {
                throw new Fail(1, "no such conversation");
            }
            return session;
        }
        long to = Long.parseLong(r.get("toUserId"));
        if (!s.accounts.containsKey(to)) {
            throw new Fail(10002, "userid not exist");
        }
        for (Session session : sessions.values()) {
            if ((session.a == me.userId && session.b == to) || (session.b == me.userId && session.a == to)) {
                return session;
            }
        }
        if (!create) {
            return null;
        }
        Session session = new Session();
        session.id = s.nextId++;
        session.a = me.userId;
        session.b = to;
        sessions.put(session.id, session);
        return session;
    }

    private String storeImage(Req r) throws Fail {
        if (r.file == null) {
            throw new Fail(1, "no image");
        }
        String path = "/files/" + (s.nextId++) + "-" + r.fileName;
        s.files.put(path, r.file);
        s.handlers.put(path, s.handlers.get("/files/"));
        return path;
    }

    private void messaging() {
        on("/m/newApi/getNewTipMsgUpdated", r -> {
            Acc me = s.auth(r);
            // the tips not older than the client's last update time
            long since = Long.parseLong(r.get("updateTime"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> tip : s.tips.getOrDefault(me.userId, new ArrayList<>())) {
                if ((Long) tip.get("time") >= since) {
                    list.add(tip);
                }
            }
            return map("time", System.currentTimeMillis() / 1000, "showInterval", 5, "updateInterval", 60,
                    "msgList", list);
        });
        on("/m/newApi/getAllMsg", r -> {
            Acc me = s.auth(r);
            // one session per kind (2 lastSubId, 1 lastCusId, 3 lastRewId), with the messages after the client's last
            long[] last = {0, Long.parseLong(r.get("lastCusId")), Long.parseLong(r.get("lastSubId")),
                    Long.parseLong(r.get("lastRewId"))};
            Map<Integer, Map<String, Object>> byKind = new LinkedHashMap<>();
            for (Map<String, Object> m : systemMessages.getOrDefault(me.userId, new ArrayList<>())) {
                int kind = (Integer) m.get("sessionType");
                if ((Long) m.get("messageId") > last[kind]) {
                    Map<String, Object> session = byKind.computeIfAbsent(kind, k -> map("sessionId", (long) k,
                            "sessionType", k, "sessionTitle", m.get("sessionTitle"), "isHasNewMessage", true,
                            "sysMessageList", new ArrayList<>()));
                    ((List<Object>) session.get("sysMessageList")).add(map("messageId", m.get("messageId"),
                            "sessionId", (long) kind, "type", m.get("type"), "content", m.get("content"),
                            "createTime", m.get("createTime"), "isRead", false));
                }
            }
            return new ArrayList<>(byKind.values());
        });
        on("/m/friends/showUserInfo", r -> {
            s.auth(r);
            Acc f = s.accounts.get(Long.parseLong(r.get("friendId")));
            if (f == null) {
                throw new Fail(10002, "userid not exist");
            }
            return map("userId", f.userId, "nickname", f.nick, "headImg", f.avatar, "isFriends", false,
                    "userGames", Arrays.asList(map("name", "Stand-in Game", "icon", s.url() + "/web/icon")),
                    "friendSource", 0, "sourceText", "");
        });
        on("/m/pm/getPmLists", r -> {
            Acc me = s.auth(r);
            List<Object> list = new ArrayList<>();
            for (Session session : sessions.values()) {
                if (session.a == me.userId || session.b == me.userId) {
                    list.add(sessionJson(session, me));
                }
            }
            return list;
        });
        on("/m/pm/getPm", r -> {
            Acc me = s.auth(r);
            Session session = session(me, r, false);
            return session == null ? null : sessionJson(session, me);
        });
        on("/m/pm/getListMessages", r -> {
            Acc me = s.auth(r);
            Session session = session(me, r, false);
            session.unread.remove(me.userId);
            long after = Long.parseLong(r.get("time"));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> m : session.messages) {
                if ((Long) m.get("createTime") > after) {
                    list.add(m);
                }
            }
            int count = r.getInt("count", 20);
            if (list.isEmpty()) {
                throw new Fail(11101, "");
            }
            return list.subList(Math.max(0, list.size() - count), list.size());
        });
        on("/m/pm/startPm", r -> {
            Acc me = s.auth(r);
            Session session = session(me, r, true);
            message(me, session.id, r.get("text"), 0);
            return sessionJson(session, me);
        });
        on("/m/pm/sendPm", r -> {
            Acc me = s.auth(r);
            return message(me, session(me, r, false).id, r.get("text"), 0);
        });
        on("/m/pm/startMediaPm", r -> {
            Acc me = s.auth(r);
            Session session = session(me, r, true);
            message(me, session.id, storeImage(r), 2);
            return sessionJson(session, me);
        });
        on("/m/pm/sendMediaPm", r -> {
            Acc me = s.auth(r);
            return message(me, session(me, r, false).id, storeImage(r), 2);
        });
        on("/m/pm/getPmMultiBytes1", r -> {
            s.auth(r);
            Map<String, Object> m = messages.get(Long.parseLong(r.get("messageId")));
            if (m == null || !Integer.valueOf(2).equals(m.get("messageType"))) {
                throw new Fail(1, "no such image");
            }
            return s.files.get((String) m.get("content"));
        });
    }

    // ------------------------------------------------------------------ self-freeze, security lock

    private Lock lock(Acc a, Req r) {
        String key = a.userId + "/" + r.get("gameId");
        Lock lock = locks.get(key);
        if (lock == null) {
            lock = new Lock();
            lock.authorizationCode = s.newCode();
            lock.otpKey = s.newToken();
            locks.put(key, lock);
        }
        return lock;
    }

    /** AES/ECB/PKCS5Padding with the app key's last 16 characters, Base64: as util/CryptoUtil reads it. */
    static String encrypt(String text) {
        try {
            String key = StubServer.APP_KEY.substring(StubServer.APP_KEY.length() - 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return StubServer.base64(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** 6-digit TOTP over the key string's bytes, HMAC-SHA256, 30 s steps, as lite/LiteCommon makes it. */
    static String totp(String key, long seconds) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA256"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(seconds / 30).array());
            int o = h[h.length - 1] & 0xf;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format("%06d", bin % 1000000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void securityLock() {
        on("/openApi/selfFreeze/check", r -> {
            if (s.auth(r).frozen) {
                throw new Fail(1, "this account is already frozen");
            }
            return null;
        });
        on("/openApi/selfFreeze/do", r -> {
            Acc a = s.auth(r);
            a.frozen = true;
            s.revokeTokens(a.userId);
            // code 0 with the message the game is handed
            throw new Fail(0, "account frozen for " + r.get("day") + " days");
        });
        on("/securityLock/locksInfo/query", r -> {
            Lock lock = lock(s.auth(r), r);
            return map("authorizationCode", encrypt(lock.authorizationCode), "lockSwitch", lock.lockSwitch);
        });
        on("/securityLock/authDevice/add", r -> {
            Lock lock = lock(s.auth(r), r);
            if (!lock.authorizationCode.equals(r.get("code"))) {
                throw new Fail(1, "wrong authorization code");
            }
            lock.devices.add(r.get("token"));
            return map("otpKey", encrypt(lock.otpKey));
        });
        on("/securityLock/authDevice/validate", r -> {
            if (!lock(s.auth(r), r).devices.contains(r.get("token"))) {
                throw new Fail(1, "this device is not authorized");
            }
            return null;
        });
        on("/securityLock/userLock/operate", r -> {
            lock(s.auth(r), r).lockSwitch = r.getInt("switchStatus", 0);
            return null;
        });
        on("/securityLock/subLock/operate", r -> {
            Lock lock = lock(s.auth(r), r);
            lock.subState = r.getInt("state", 0);
            lock.subType = r.getInt("type", 0);
            return null;
        });
        on("/securityLock/authorizationCode/operate", r -> {
            Lock lock = lock(s.auth(r), r);
            String op = r.get("operateType");
            if ("close".equals(op)) {
                lock.lockSwitch = 0;
            } else if ("modify".equals(op)) {
                lock.subState = r.getInt("state", 0);
                lock.subType = r.getInt("type", 0);
            } else if ("reset".equals(op)) {
                lock.authorizationCode = s.newCode();
            } else {
                throw new Fail(1, "unknown operation");
            }
            return map("authorizationCode", encrypt(lock.authorizationCode));
        });
        on("/securityLock/oneKeyCode/init", r -> {
            Acc a = s.auth(r);
            for (Map.Entry<String, Lock> e : locks.entrySet()) {
                if (e.getKey().startsWith(a.userId + "/")) {
                    e.getValue().oneKeyCode = s.newCode();
                }
            }
            return null;
        });
        on("/securityLock/oneKeyCode/query", r -> {
            Lock lock = lock(s.auth(r), r);
            if (lock.oneKeyCode == null) {
                throw new Fail(1, "no one-key unlock request");
            }
            return map("oneKeyUnlockCode", encrypt(lock.oneKeyCode));
        });
        on("/securityLock/standardTime/query", r -> map("otpKey", encrypt(lock(s.auth(r), r).otpKey)));
        on("/securityLock/unlock", r -> {
            Lock lock = lock(s.auth(r), r);
            String code = r.get("code");
            boolean ok;
            if (r.getInt("type", 0) == 2) {
                ok = code != null && code.equals(lock.oneKeyCode);
            } else {
                long now = System.currentTimeMillis() / 1000;
                ok = code != null && (code.equals(totp(lock.otpKey, now)) || code.equals(totp(lock.otpKey, now - 30))
                        || code.equals(totp(lock.otpKey, now + 30)));
            }
            if (!ok) {
                throw new Fail(1, "wrong unlock code");
            }
            lock.oneKeyCode = null;
            return map("unlockState", 1);
        });
        on("/securityLock/oneKeyCode/refuse", r -> {
            lock(s.auth(r), r).oneKeyCode = null;
            return null;
        });
    }

    // ------------------------------------------------------------------ forum (one path, "action")

    final List<Map<String, Object>> threads = new ArrayList<>();
    final Map<Long, List<Integer>> favourites = new HashMap<>();
    /** Uploaded forum images by attachment id: their file paths. */
    final Map<Integer, String> attachments = new HashMap<>();
    /** Thread times are seconds and the list pages by them, so each new thread gets a later one. */
    long lastDateline;

    private void forumAction(String action, StubServer.Handler handler) {
        s.forumActions.put(action, handler);
    }

    private Map<String, Object> thread(int tid) throws Fail {
        for (Map<String, Object> t : threads) {
            if (t.get("tid").equals(tid)) {
                return t;
            }
        }
        throw new Fail(1, "no such thread");
    }

    private Map<String, Object> threadList(List<Map<String, Object>> list) {
        return map("appfid", 1, "fname", "Stand-in Forum", "forumId", 1, "thread_count", list.size(),
                "today_post_count", list.size(), "post_count", list.size(), "tpp", 20, "total_count", list.size(),
                "stick_count", 0, "downoffset", 0, "thread_list", list);
    }

    private void forum() {
        forumAction("forumAccount", r -> {
            s.auth(r);
            return map("icon", "", "fid", 2, "appfid", 1, "customer_fid", 2, "updatejs", false, "updatejspath", "",
                    "subforums", Arrays.asList(map("fid", 1, "name", "General"), map("fid", 2, "name", "Customer Service")));
        });
        // orderType 1: the sticky threads of the section; else the others, 20 a page older than lastTime
        forumAction("themeList", r -> {
            s.auth(r);
            boolean sticky = r.getInt("orderType", 2) == 1;
            long before = Long.parseLong(r.p.getOrDefault("lastTime", "0"));
            List<Map<String, Object>> all = new ArrayList<>();
            List<Map<String, Object>> page = new ArrayList<>();
            int stickCount = 0;
            for (Map<String, Object> t : threads) {
                if (!t.get("fid").equals(r.getInt("fid", 1))) {
                    continue;
                }
                boolean top = !t.get("displayorder").equals(0);
                stickCount += top ? 1 : 0;
                if (top == sticky) {
                    all.add(t);
                }
            }
            for (Map<String, Object> t : all) {
                if ((before <= 0 || (Long) t.get("dbdateline") < before) && page.size() < 20) {
                    page.add(t);
                }
            }
            Map<String, Object> list = threadList(page);
            list.put("total_count", all.size());
            list.put("stick_count", stickCount);
            return list;
        });
        forumAction("userThemes", r -> {
            Acc a = s.auth(r);
            List<Map<String, Object>> mine = new ArrayList<>();
            for (Map<String, Object> t : threads) {
                if (t.get("authorid").equals(a.userId)) {
                    mine.add(t);
                }
            }
            return threadList(mine);
        });
        forumAction("search", r -> {
            s.auth(r);
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> t : threads) {
                if (String.valueOf(t.get("subject")).contains(r.get("keyword"))) {
                    found.add(t);
                }
            }
            // pages of "count" (20 when 0) from page 1
            int size = r.getInt("count", 0) > 0 ? r.getInt("count", 0) : 20;
            int from = Math.min(found.size(), (r.getInt("page", 1) - 1) * size);
            Map<String, Object> list = threadList(found.subList(from, Math.min(from + size, found.size())));
            list.put("total_count", found.size());
            return list;
        });
        forumAction("themeTypes", r -> map("types", Arrays.asList(map("typeid", 1, "typename", "Talk"),
                map("typeid", 2, "typename", "Guide"))));
        StubServer.Handler publish = r -> {
            Acc a = s.auth(r);
            if (r.get("title") == null || r.get("content") == null) {
                throw new Fail(1, "title and content are required");
            }
            int tid = threads.size() + 1;
            lastDateline = Math.max(System.currentTimeMillis() / 1000, lastDateline + 1);
            Map<String, Object> t = map("tid", tid, "fid", r.getInt("fid", 1), "subject", r.get("title"),
                    "dbdateline", lastDateline, "author", a.nick, "authorid", a.userId, "avatar", a.avatar,
                    "replies", 0, "views", 0, "displayorder", 0, "heats", 0, "digest", 0, "closed", 0,
                    "typeid", r.getInt("typeId", 0));
            Map<String, Object> owner = post(a, r.get("title"), r.get("content"), r.get("aids"));
            owner.put("thread_type", map("displayorder", 0, "digest", 0, "heats", 0, "closed", 0));
            t.put("posts", new ArrayList<>(Arrays.asList(owner)));
            threads.add(0, t);
            return null;
        };
        forumAction("publish", publish);
        forumAction("reply", r -> {
            Acc a = s.auth(r);
            Map<String, Object> t = thread(Integer.parseInt(r.get("tid")));
            Map<String, Object> reply = post(a, "", r.get("content"), r.get("aids"));
            ((List<Object>) t.get("posts")).add(reply);
            t.put("replies", (Integer) t.get("replies") + 1);
            return reply;
        });
        forumAction("themeDetail", r -> {
            Acc a = s.auth(r);
            int tid = Integer.parseInt(r.get("tid"));
            Map<String, Object> t = thread(tid);
            List<Map<String, Object>> posts = (List<Map<String, Object>>) t.get("posts");
            Map<String, Object> owner = new LinkedHashMap<>(posts.get(0));
            owner.put("views", t.get("views"));
            owner.put("replies", t.get("replies"));
            // ThemeDetailFragment's flags: orderDesc false shows the newest first, onlyAuthor false the author only
            List<Map<String, Object>> replies = new ArrayList<>();
            for (Map<String, Object> p : posts.subList(1, posts.size())) {
                if (!"false".equals(r.get("onlyAuthor")) || p.get("authorid").equals(owner.get("authorid"))) {
                    replies.add("false".equals(r.get("orderDesc")) ? 0 : replies.size(), p);
                }
            }
            // pages of 10 after the last reply shown (lastPid)
            int from = 0;
            for (int i = 0; i < replies.size(); i++) {
                if (replies.get(i).get("pid").toString().equals(r.get("lastPid"))) {
                    from = i + 1;
                }
            }
            boolean collected = favourites.getOrDefault(a.userId, new ArrayList<>()).contains(tid);
            return map("appfid", 1, "fid", t.get("fid"), "fname", t.get("fid").equals(2) ? "Customer Service" : "General", "subject", t.get("subject"),
                    "is_favoutite", collected ? 1 : 0, "ppp", 10,
                    "postlist", replies.subList(from, Math.min(from + 10, replies.size())),
                    "postwonderful", new ArrayList<>(), "owner", owner);
        });
        forumAction("praise", r -> {
            s.auth(r);
            for (Map<String, Object> p : (List<Map<String, Object>>) thread(Integer.parseInt(r.get("tid"))).get("posts")) {
                if (p.get("pid").toString().equals(r.get("pid"))) {
                    if (p.get("is_praise").equals(1)) {
                        throw new Fail(1, "already praised");
                    }
                    p.put("is_praise", 1);
                    p.put("praise", (Integer) p.get("praise") + 1);
                    return null;
                }
            }
            throw new Fail(1, "no such reply");
        });
        forumAction("collect", r -> {
            Acc a = s.auth(r);
            thread(Integer.parseInt(r.get("tid")));
            favourites.computeIfAbsent(a.userId, k -> new ArrayList<>()).add(Integer.parseInt(r.get("tid")));
            return null;
        });
        forumAction("deleteCollection", r -> {
            Acc a = s.auth(r);
            favourites.getOrDefault(a.userId, new ArrayList<>()).remove(Integer.valueOf(r.get("tid")));
            return null;
        });
        forumAction("collections", r -> {
            Acc a = s.auth(r);
            List<Object> list = new ArrayList<>();
            for (Integer tid : favourites.getOrDefault(a.userId, new ArrayList<>())) {
                Map<String, Object> t = new LinkedHashMap<>(thread(tid));
                t.remove("posts");
                t.put("favid", tid);
                list.add(t);
            }
            return map("total_count", list.size(), "tpp", 20, "thread_list", list);
        });
        forumAction("uploadImage", r -> {
            s.auth(r);
            int aid = (int) s.nextId++;
            attachments.put(aid, storeImage(r));
            return map("aid", aid);
        });
        forumAction("forumInformation", r -> {
            s.auth(r);
            Acc f = s.accounts.get(Long.parseLong(r.get("uid")));
            if (f == null) {
                throw new Fail(10002, "userid not exist");
            }
            // credits: 2 a thread, 1 a reply
            int started = 0;
            int replied = 0;
            for (Map<String, Object> t : threads) {
                for (Map<String, Object> p : (List<Map<String, Object>>) t.get("posts")) {
                    if (p.get("authorid").equals(f.userId)) {
                        if (p == ((List<Object>) t.get("posts")).get(0)) {
                            started++;
                        } else {
                            replied++;
                        }
                    }
                }
            }
            return map("userid", f.userId, "nickname", f.nick, "avatar_url", f.avatar, "group_title", "member",
                    "reg_time", 0, "online_time", 0, "last_visit_time", 0, "last_post_time", 0,
                    "credits", 2 * started + replied, "extcredits", Arrays.asList(map("title", "Threads", "count", started),
                            map("title", "Replies", "count", replied)));
        });
    }

    private Map<String, Object> post(Acc a, String subject, String message, String aids) {
        List<Object> files = new ArrayList<>();
        for (String aid : aids == null || aids.isEmpty() ? new String[0] : aids.split(",")) {
            // the client puts forumUrl + "/" in front
            files.add(map("aid", aid, "filename", aid + ".png", "url", attachments.get(Integer.valueOf(aid)).substring(1),
                    "isimage", "1"));
        }
        return map("pid", (int) s.nextId++, "author", a.nick, "authorid", a.userId, "avatarurl", a.avatar,
                "subject", subject, "message", message, "dbdateline", System.currentTimeMillis() / 1000,
                "praise", 0, "is_praise", 0, "attachments", files);
    }
}
