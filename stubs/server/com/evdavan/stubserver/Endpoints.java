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
 * The stand-in server's endpoints (docs: gaps/net-db-manager.md §6), each computed from the request
 * and the server's state. Parameter names are the ones net/ApiClient, net/AccountApi,
 * net/passport/PassportRequest and network/SecurityLockApi send.
 */
class Endpoints {

    private final StubServer s;

    /** Accounts of the third-party logins, by platform and the third party's token. */
    final Map<String, Acc> thirdAccounts = new HashMap<>();
    /** Passport accounts: name → password, and their ids. */
    final Map<String, String> passportPasswords = new HashMap<>();
    final Map<String, Long> passportIds = new HashMap<>();
    final Map<String, Long> passportAuthCodes = new HashMap<>();
    final Set<String> activationCodes = new HashSet<>(Arrays.asList("ACTIVATE-1"));
    final Map<String, Map<String, Object>> qrCodes = new HashMap<>();
    final Map<String, Map<String, Object>> loginStates = new HashMap<>();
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
    }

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

    Map<String, Object> identification(Acc a) {
        return a.realName == null ? null : map("button", 0, "status", 1, "realName", a.realName, "idNumber", a.idNumber);
    }

    Map<String, Object> accountJson(Acc a, String token) {
        int score = 20 + (a.phone != null ? 30 : 0) + (a.email != null ? 20 : 0) + (a.realName != null ? 30 : 0);
        return map("userId", a.userId, "token", token, "ticket", a.ticket, "userName", a.userName, "nick", a.nick,
                "avatar", a.avatar, "email", a.email, "showEmail", maskEmail(a.email), "phone", a.phone,
                "showCellphone", maskPhone(a.phone), "showContactInfo", maskPhone(a.contactPhone),
                "secureScore", String.valueOf(score), "platform", a.platform, "activeState", a.activeState,
                "hasBindEmailOrPhone", a.phone != null || a.email != null, "hasPwd", a.password != null,
                "newLogin", a.newLogin, "oversea", false, "identification", identification(a));
    }

    /** A new token (and online device) for the account. */
    Object login(Acc a) throws Fail {
        if (a.frozen) {
            throw new Fail(1, "this account is frozen");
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

    private Acc named(String name) throws Fail {
        Acc a = s.findAccount(name);
        if (a == null) {
            throw new Fail(1, "account does not exist");
        }
        return a;
    }

    // ------------------------------------------------------------------ configuration, names

    private void configAndNames() {
        on("/m/newApi/initConfig", r -> {
            Map<String, Object> config = map("qq_app_id", "1100000001", "weixin_app_id", "wx0000000001",
                    "weibo_app_key", "2000000001", "bbsSwitch", 1, "clientLogSwitch", 0,
                    "loginOptionConfig", Arrays.asList(1, 2, 3), "realNameStatus", 0, "realNameTips", "",
                    "imei", 0, "serviceTerms", map("body", s.url() + "/web/terms", "tips", "terms"),
                    "wmOauth2ClientId", 7, "oneKeySmsLogin", map(), "taptap_client_id", "",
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
        for (String path : new String[]{"/web/terms", "/web/qq", "/web/sina", "/web/pw", "/m/toKefu",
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
        on("/openApi/sms/fast/login", r -> third((short) 0, r.get("carrierToken")));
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
            return accountJson(a, r.get("token"));
        });
        on("/m/newApi/kefu/keyAccount/query", r -> {
            s.auth(r);
            return map("roleServiceLevel", "vip".equals(r.get("value")) ? 1 : 0, "wechatNumberReportUrl", s.url() + "/web/qq");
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
        a.realName = name;
        a.idNumber = id.substring(0, 4) + "**********" + id.substring(14);
        return identification(a);
    }

    private void bindPhone(Acc a, Req r) throws Fail {
        String phone = r.get("phone");
        s.checkCode(phone, r.get("code"));
        Acc other = s.findAccount(phone);
        if (other != null && other != a) {
            throw new Fail(12101, "this phone number already has an account");
        }
        a.phone = phone;
        a.countryId = r.get("countryId");
    }

    // ------------------------------------------------------------------ codes with login, binding

    private void codesWithLogin() {
        StubServer.Handler sendPhone = r -> {
            Acc a = s.auth(r);
            String to = r.get("phone");
            if (to == null) {
                to = "6".equals(r.get("type")) ? a.contactPhone : a.phone;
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
            s.checkCode(r.get("phone") != null ? r.get("phone") : a.phone, r.get("code"));
            return null;
        };
        on("/m/newApi/checkPhoneCaptcha", checkPhone);
        on("/m/newApi/validatePhoneCaptcha", checkPhone);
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
        on("/sso/api/getLoginData", r -> map("needCaptcha", false,
                "encryptKey", StubServer.base64(s.passportKeys.getPublic().getEncoded()),
                "captchaAppId", "captcha-1", "url", s.url() + "/web/pw", "ticket", s.newToken()));
        on("/sso/api/login", r -> {
            String name = r.get("account");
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
                throw new Fail(1, "wrong passport account or password");
            }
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

    // ------------------------------------------------------------------ QR codes

    /** A QR code a PC shows for login (type 0); returns its value. */
    String addLoginQr() {
        String value = "qr-" + s.newToken();
        qrCodes.put(value, map("qrType", 0, "gameName", "Stand-in Game", "pcAppId", StubServer.APP_ID));
        return value;
    }

    private void qr() {
        on("/qrLogin/generateQR", r -> {
            String value = addLoginQr();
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
        sessions.get(sessionId).messages.add(m);
        return m;
    }

    private Map<String, Object> sessionJson(Session session, Acc me) {
        Acc other = s.accounts.get(session.a == me.userId ? session.b : session.a);
        List<Map<String, Object>> list = session.messages;
        return map("sessionId", session.id, "toUserName", other.nick, "toUserHead", other.avatar, "sessionType", 1,
                "subject", "", "isGameSale", false, "isHasNewMessage", false,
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
            s.auth(r);
            return map("time", System.currentTimeMillis() / 1000, "showInterval", 5, "updateInterval", 60,
                    "msgList", new ArrayList<>());
        });
        on("/m/newApi/getAllMsg", r -> {
            s.auth(r);
            return new ArrayList<>();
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
            message(me, session.id, r.get("text"), 1);
            return sessionJson(session, me);
        });
        on("/m/pm/sendPm", r -> {
            Acc me = s.auth(r);
            return message(me, session(me, r, false).id, r.get("text"), 1);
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
            return threadList(found);
        });
        forumAction("themeTypes", r -> map("types", Arrays.asList(map("typeid", 1, "typename", "Talk"))));
        StubServer.Handler publish = r -> {
            Acc a = s.auth(r);
            if (r.get("title") == null || r.get("content") == null) {
                throw new Fail(1, "title and content are required");
            }
            int tid = threads.size() + 1;
            lastDateline = Math.max(System.currentTimeMillis() / 1000, lastDateline + 1);
            Map<String, Object> t = map("tid", tid, "fid", r.getInt("fid", 1), "subject", r.get("title"),
                    "dbdateline", lastDateline, "author", a.nick, "authorid", a.userId, "avatar", a.avatar,
                    "replies", 0, "views", 0, "displayorder", 0, "heats", 0, "digest", 0, "closed", 0);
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
            s.auth(r);
            Map<String, Object> t = thread(Integer.parseInt(r.get("tid")));
            List<Object> posts = (List<Object>) t.get("posts");
            return map("appfid", 1, "fid", 1, "fname", "General", "subject", t.get("subject"), "is_favoutite", 0,
                    "ppp", 20, "postlist", posts.subList(1, posts.size()), "postwonderful", new ArrayList<>(),
                    "owner", posts.get(0));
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
            return map("userid", f.userId, "nickname", f.nick, "avatar_url", f.avatar, "group_title", "member",
                    "reg_time", "", "online_time", "", "last_visit_time", "", "last_post_time", "", "credits", 0,
                    "extcredits", new ArrayList<>());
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
