/*
 * Holds every endpoint URL the SDK calls as static strings, each made by appending a path to one
 * of three bases: currentDomain for the core user, message, QR, open API and security lock
 * endpoints, passportDomain for the two SSO endpoints, and forumUrl for legacyApiUrl. Class
 * initialization sets currentDomain to the first default domain and runs buildUrls, so every core
 * field has a value before any other class can read it. initSyncInfo can later replace the core
 * and passport hosts from SDKInfoSyncAPI config. resetDomain moves to the next entry in domains.
 * Both paths end in a rebuild, so the URL fields follow the new host. Other classes read the
 * fields directly, so each field holds whichever host was current at the last rebuild that touched
 * it.
 */
package com.evdavan.sdk.net;

import android.content.Context;

import com.evdavan.sdk.util.Logger;
import com.wpsdk.sdkinfosync.SDKInfoSyncAPI;

public class ApiUrls {

    /**
     * Base for legacyApiUrl only; neither the domain setters nor buildUrls touch it, so changing
     * it after class initialization does not change legacyApiUrl.
     */
    public static String forumUrl = "http://bbs.gamesdk.example";
    /**
     * Host for loginDataUrl and ssoLoginUrl only; setPassportDomains overwrites it with the first
     * configured entry, and no rotation applies to it.
     */
    public static String passportDomain = "https://passport.gameportal.example";
    // 服务器地址
    public static String[] domains = new String[]{"https://user.gamesdk.example", "https://user.gameportal.example", "https://sapi.gamesdk.example"};
    // 初服配置
    public static String initConfigUrl;

    /**
     * Starts at domains[0], matching the initial domainIndex of 0, so the first nextDomain call
     * moves to domains[1]; with the three defaults, later calls give index 1, 2, then 3 % 3 = 0,
     * back to the first host.
     */
    protected static String currentDomain = domains[0];
    /**
     * Final and derived from forumUrl during class initialization, so it keeps forumUrl's initial
     * value plus this path for the life of the process, whatever the domain setters do.
     */
    protected static final String legacyApiUrl = forumUrl + "/api/gamesdk/index.php";


    // 服务条款url
    protected static String serviceTermsUrl = currentDomain + "/m/newApi/mobile/serviceTerms";


    // 获取一些基本信息
    protected static String userInfoUrl = currentDomain + "/m/newApi/getUserInfo";

    // SDK 有效验证
    protected static String sdkValidateUrl = currentDomain + "/m/newApi/sdkValidate";


    /**
     * Like every currentDomain-based initializer in this class, this value is recomputed by
     * buildUrls in the static block below. The string built there is the one that counts; a path
     * changed only in an initializer is overwritten when the class loads.
     */
    protected static String remindUrl = currentDomain + "/m/newApi/remind";
    protected static String newTipMsgUrl = currentDomain + "/m/newApi/getNewTipMsgUpdated";
    protected static String sendPhoneCaptchaUrl = currentDomain + "/m/newApi/sendPhoneCaptcha";
    protected static String sendPhoneCaptchaForGameUrl = currentDomain + "/m/newApi/sendPhoneCaptchaForGame";
    protected static String checkPhoneCaptchaUrl = currentDomain + "/m/newApi/checkPhoneCaptcha";

    // 用户认证部分
    protected static String checkEmailCaptchaUrl = currentDomain + "/m/newApi/checkEmailCaptcha";
    protected static String checkEmailCaptchaAndBindUrl = currentDomain + "/m/newApi/checkEmailCaptchaAndBind";
    protected static String checkPhoneCaptchaAndBindUrl = currentDomain + "/m/newApi/checkPhoneCaptchaAndBind";
    protected static String gameCheckPhoneCaptchaAndBindUrl = currentDomain + "/m/newApi/game/checkPhoneCaptchaAndBind";
    protected static String addContactInfoUrl = currentDomain + "/m/newApi/add/contactInfo";



    protected static String onlineDevicesUrl = currentDomain + "/m/newApi/getOnLineDevices";
    protected static String offlineOneDeviceUrl = currentDomain + "/m/newApi/offLineOneDevice";
    protected static String checkUserIdentificationUrl = currentDomain + "/m/newApi/checkUserIdentification";
    protected static String getUserIdentificationUrl = currentDomain + "/m/newApi/getUserIdentification";
    protected static String sendEmailCaptchaUrl = currentDomain + "/m/newApi/sendEmailCaptcha";
    protected static String activeGameUrl = currentDomain + "/m/newApi/activeGame";
    protected static String changeNickNameUrl = currentDomain + "/m/newApi/changeNickName";


    protected static String uploadHeadImgUrl = currentDomain + "/m/newApi/uploadHeadImg";

    protected static String checkPhoneCaptchaWithOutLoginUrl = currentDomain + "/m/newApi/checkPhoneCaptchaWithOutLogin";
    protected static String sendPhoneCaptchaWithOutLoginUrl = currentDomain + "/m/newApi/sendPhoneCaptchaWithOutLogin";
    protected static String updatePwdByPhoneUrl = currentDomain + "/m/newApi/updatePwdByPhone";
    protected static String updatePwdByEmailUrl = currentDomain + "/m/newApi/updatePwdByEmail";

    protected static String sendEmailCaptchaWithOutLoginUrl = currentDomain + "/m/newApi/sendEmailCaptchaWithOutLogin";
    protected static String checkEmailCaptchaWithOutLoginUrl = currentDomain + "/m/newApi/checkEmailCaptchaWithOutLogin";


    protected static String checkRegisterUsernameUrl = currentDomain + "/m/newApi/checkRegisterUsername";


    protected static String whetherSetPasswordUrl = currentDomain + "/m/newApi/query/whetherSetPassword";

    protected static String areaCodeListUrl = currentDomain + "/m/newApi/areaCode/list";

    protected static String addTForSinaUrl = currentDomain + "/m/newApi/addTForSina";

    protected static String createNewPasswordUrl = currentDomain + "/m/newApi/createNewPassword";

    protected static String allMsgUrl = currentDomain + "/m/newApi/getAllMsg";
    protected static String latestMsgUrl = currentDomain + "/m/newApi/getLatestMsg";

    protected static String webViewUrl = currentDomain + "/m/newThird/getWebViewUrl";
    protected static String showUserInfoUrl = currentDomain + "/m/friends/showUserInfo";

    protected static String pmListsUrl = currentDomain + "/m/pm/getPmLists";
    protected static String hasNewPmUrl = currentDomain + "/m/pm/hasNewPm";
    protected static String getPmUrl = currentDomain + "/m/pm/getPm";
    protected static String listMessagesUrl = currentDomain + "/m/pm/getListMessages";
    protected static String startPmUrl = currentDomain + "/m/pm/startPm";
    protected static String sendPmUrl = currentDomain + "/m/pm/sendPm";
    protected static String listMembersUrl = currentDomain + "/m/pm/getListMembers";
    protected static String deleteAllMsgUrl = currentDomain + "/m/pm/deleteAllMsg";
    protected static String quitPmListUrl = currentDomain + "/m/pm/quitPmList";
    protected static String modifySubjectUrl = currentDomain + "/m/pm/modifySubject";
    protected static String addMemberUrl = currentDomain + "/m/pm/addMember";
    protected static String sendMediaPmUrl = currentDomain + "/m/pm/sendMediaPm";
    protected static String startMediaPmUrl = currentDomain + "/m/pm/startMediaPm";
    protected static String pmMultiBytesUrl = currentDomain + "/m/pm/getPmMultiBytes1";


    protected static String toKefuUrl = currentDomain + "/m/toKefu";

    protected static String closeAccountUrl = currentDomain + "/m/newApi/kefu/closeAccount";
    protected static String sdkCheckQrUrl = currentDomain + "/qr/sdkCheckQR";
    protected static String sdkBindLoginQrUrl = currentDomain + "/qrLogin/sdkBindLoginQR";
    protected static String generateQrUrl = currentDomain + "/qrLogin/generateQR";
    protected static String getUrlQrcodeUrl = currentDomain + "/qr/getUrlQrcode";

    protected static String keyAccountQueryUrl = currentDomain + "/m/newApi/kefu/keyAccount/query";

    /**
     * Declared without an initializer, like every public field from here down, so these stay null
     * until buildUrls runs in the static block; class initialization finishes that before any
     * outside read returns.
     */
    public static String sendPhoneCaptchaFromGameUrl;
    public static String validatePhoneCaptchaUrl;

    /**
     * Built from passportDomain, not currentDomain, so nextDomain and resetDomain never change
     * them; only buildPassportUrls refreshes these two.
     */
    public static String loginDataUrl = passportDomain + "/sso/api/getLoginData";
    public static String ssoLoginUrl = passportDomain + "/sso/api/login";


    public static String androidCheckChargeQrUrl;

    public static String openSdkValidateUrl;

    //安全登录
    public static String secureLoginUrl;

    //短信登录
    public static String smsLoginUrl;
    //微博登录
    public static String weiboLoginUrl;
    //qq登录
    public static String qqLoginUrl;
    //微信登录
    public static String weixinLoginUrl;
    //快速短信登录
    public static String fastSmsLoginUrl;
    public static String pwLoginUrl;
    //Taptap登录
    public static String taptapLoginUrl;



    public static String validateUserIdentificationOpenUrl;
    public static String facialInitUrl;
    public static String facialCheckUrl;
    public static String openUpdatePwdByEmailUrl;

    public static String bindWmPassportUrl;
    public static String queryWmPassportUrl;
    public static String unbindWmPassportUrl;


    public static String deleteContactInfoUrl;

    //初始化配置
    public static String authInitConfigUrl;

    //一键登录
    public static String oneKeyMobileUrl;

    //人脸识别接口
    public static String wmFacialInitUrl;
    public static String wmFacialCheckUrl;

    public static String tFacialInitUrl;
    public static String tFacialCheckUrl;


    public static String authQueryResultUrl;
    public static String authGenerateQrUrl;

    public static String resetPwdByEmailUrl;
    public static String setNewPwdByEmailUrl;
    public static String setNewPwdByPhoneUrl;

    public static String selfFreezeCheckUrl;
    public static String selfFreezeDoUrl;



    public static String locksInfoQueryUrl;
    public static String authDeviceAddUrl;
    public static String authDeviceValidateUrl;
    public static String userLockOperateUrl;
    public static String authorizationCodeOperateUrl;
    public static String subLockOperateUrl;
    public static String oneKeyCodeInitUrl;
    public static String oneKeyCodeQueryUrl;
    public static String standardTimeQueryUrl;
    public static String oneKeyCodeRefuseUrl;
    public static String unlockUrl;



    public static String cellphoneRebindTimesUrl;
    public static String cellphoneRebindDoUrl;

    static {
        // Fills the fields that have no initializer and recomputes the rest from currentDomain.
        // This block comes before the declarations of domainIndex and lock, so it must not call
        // nextDomain: its synchronized (lock) would throw NullPointerException on the still-null
        // lock.
        buildUrls();
    }

    /**
     * Reads the coreDomain and passportDomain arrays from the evdavanSdk group of SDKInfoSyncAPI's
     * config file and installs them in that order. If the passport read throws after the core read
     * succeeded, the new core domains stay in effect with the old passport host. Null or empty
     * arrays are ignored by both setters, which leaves the earlier values.
     */
    public static void initSyncInfo(Context mContext) {
        try {
            setDomains(SDKInfoSyncAPI.ConfigFile.getSDKParamArray(mContext, "evdavanSdk", "coreDomain"));
            setPassportDomains(SDKInfoSyncAPI.ConfigFile.getSDKParamArray(mContext, "evdavanSdk", "passportDomain"));
        }catch (Throwable e) {
            // Catching Throwable keeps any config failure, including errors raised inside the sync
            // library, from reaching the caller; the URLs then keep their built-in or previously
            // set hosts.
            Logger.error("GameSDK", "initSyncInfoConfig error" + e.getMessage());
        }
    }


    /**
     * Replaces the rotation list and restarts it. domainIndex is set to -1 so the following
     * nextDomain increments it to 0 and selects strings[0]. buildUrls then rewrites every core URL
     * for that host. A null or empty array leaves domains, currentDomain and all URLs unchanged.
     * The array is stored by reference, so later changes the caller makes to it affect future
     * rotations.
     */
    public static void setDomains(String[] strings) {
        if (strings != null && strings.length > 0) {
            domains = strings;
            domainIndex = -1;
            nextDomain();
            buildUrls();
        }
    }

    /**
     * Uses only strings[0]; any further entries are ignored. Only loginDataUrl and ssoLoginUrl are
     * rebuilt.
     */
    public static void setPassportDomains(String[] strings) {
        if ((strings != null) && (strings.length > 0)) {
            passportDomain = strings[0];
            buildPassportUrls();
        }

    }

    /**
     * Declared after the static block, so this initializer runs after the block's buildUrls. The
     * value counts rotations and is reduced modulo domains.length only when nextDomain picks a
     * host.
     */
    private static int domainIndex = 0;
    /**
     * Makes the increment and host pick in nextDomain one step, so two concurrent calls get
     * distinct domainIndex values instead of both reading the same one.
     */
    private static final Object lock = new Object();

    // 轮换到下一个域名
    public static void nextDomain() {
        synchronized (lock) {
            // Only currentDomain changes here. The URL fields keep the old host until buildUrls
            // runs, which is why setDomains and resetDomain call it right after nextDomain.
            domainIndex = domainIndex + 1;
            // The modulo keeps the pick inside the array: with three domains and domainIndex 4,
            // currIndex is 1, the second host.
            int currIndex = domainIndex % (domains.length);

            currentDomain = domains[currIndex];

            Logger.debug("DownloadParams", "HOST = " + currentDomain + "CurrentDomainIndex " + domainIndex);
        }
    }

    /**
     * Advances to the next entry in domains and rebuilds every core URL. The method holds the
     * ApiUrls class monitor, so two resetDomain calls cannot interleave their rotate and rebuild
     * steps.
     */
    public synchronized static void resetDomain() {
        nextDomain();
        buildUrls();
    }

    /**
     * Recomputes every currentDomain-based URL from the current host, including initConfigUrl and
     * the public open API, auth, security lock and rebind fields. A new endpoint must be assigned
     * here, not only in a field initializer, or it keeps the first host after setDomains or
     * resetDomain.
     */
    private static void buildUrls() {
        // Assigned only here, because its declaration has no initializer.
        initConfigUrl = currentDomain + "/m/newApi/initConfig";
        serviceTermsUrl = currentDomain + "/m/newApi/mobile/serviceTerms";

        userInfoUrl = currentDomain + "/m/newApi/getUserInfo";

        sdkValidateUrl = currentDomain + "/m/newApi/sdkValidate";

        remindUrl = currentDomain + "/m/newApi/remind";
        newTipMsgUrl = currentDomain + "/m/newApi/getNewTipMsgUpdated";
        sendPhoneCaptchaUrl = currentDomain + "/m/newApi/sendPhoneCaptcha";
        sendPhoneCaptchaForGameUrl=currentDomain + "/m/newApi/sendPhoneCaptchaForGame";
        checkPhoneCaptchaUrl = currentDomain + "/m/newApi/checkPhoneCaptcha";

        checkEmailCaptchaUrl = currentDomain + "/m/newApi/checkEmailCaptcha";
        checkEmailCaptchaAndBindUrl = currentDomain + "/m/newApi/checkEmailCaptchaAndBind";
        checkPhoneCaptchaAndBindUrl = currentDomain + "/m/newApi/checkPhoneCaptchaAndBind";

        onlineDevicesUrl = currentDomain + "/m/newApi/getOnLineDevices";
        offlineOneDeviceUrl = currentDomain + "/m/newApi/offLineOneDevice";
        checkUserIdentificationUrl = currentDomain + "/m/newApi/checkUserIdentification";
        getUserIdentificationUrl = currentDomain + "/m/newApi/getUserIdentification";
        sendEmailCaptchaUrl = currentDomain + "/m/newApi/sendEmailCaptcha";
        activeGameUrl = currentDomain + "/m/newApi/activeGame";
        changeNickNameUrl = currentDomain + "/m/newApi/changeNickName";
        uploadHeadImgUrl = currentDomain + "/m/newApi/uploadHeadImg";


        checkPhoneCaptchaWithOutLoginUrl = currentDomain + "/m/newApi/checkPhoneCaptchaWithOutLogin";

        sendPhoneCaptchaWithOutLoginUrl = currentDomain + "/m/newApi/sendPhoneCaptchaWithOutLogin";

        updatePwdByPhoneUrl = currentDomain + "/m/newApi/updatePwdByPhone";

        updatePwdByEmailUrl = currentDomain + "/m/newApi/updatePwdByEmail";

        sendEmailCaptchaWithOutLoginUrl = currentDomain + "/m/newApi/sendEmailCaptchaWithOutLogin";

        checkEmailCaptchaWithOutLoginUrl = currentDomain + "/m/newApi/checkEmailCaptchaWithOutLogin";


        checkRegisterUsernameUrl = currentDomain + "/m/newApi/checkRegisterUsername";


        whetherSetPasswordUrl = currentDomain + "/m/newApi/query/whetherSetPassword";
        areaCodeListUrl = currentDomain + "/m/newApi/areaCode/list";
        addTForSinaUrl = currentDomain + "/m/newApi/addTForSina";
        createNewPasswordUrl = currentDomain + "/m/newApi/createNewPassword";

        allMsgUrl = currentDomain + "/m/newApi/getAllMsg";
        latestMsgUrl = currentDomain + "/m/newApi/getLatestMsg";


        webViewUrl = currentDomain + "/m/newThird/getWebViewUrl";
        showUserInfoUrl = currentDomain + "/m/friends/showUserInfo";



        pmListsUrl = currentDomain + "/m/pm/getPmLists";
        hasNewPmUrl = currentDomain + "/m/pm/hasNewPm";
        getPmUrl = currentDomain + "/m/pm/getPm";
        listMessagesUrl = currentDomain + "/m/pm/getListMessages";
        startPmUrl = currentDomain + "/m/pm/startPm";
        sendPmUrl = currentDomain + "/m/pm/sendPm";
        listMembersUrl = currentDomain + "/m/pm/getListMembers";
        deleteAllMsgUrl = currentDomain + "/m/pm/deleteAllMsg";
        quitPmListUrl = currentDomain + "/m/pm/quitPmList";
        modifySubjectUrl = currentDomain + "/m/pm/modifySubject";
        addMemberUrl = currentDomain + "/m/pm/addMember";
        sendMediaPmUrl = currentDomain + "/m/pm/sendMediaPm";
        startMediaPmUrl = currentDomain + "/m/pm/startMediaPm";
        pmMultiBytesUrl = currentDomain + "/m/pm/getPmMultiBytes1";

        toKefuUrl = currentDomain + "/m/toKefu";
        closeAccountUrl = currentDomain + "/m/newApi/kefu/closeAccount";

        sdkCheckQrUrl = currentDomain + "/qr/sdkCheckQR";
        sdkBindLoginQrUrl = currentDomain + "/qrLogin/sdkBindLoginQR";
        generateQrUrl = currentDomain + "/qrLogin/generateQR";
        getUrlQrcodeUrl = currentDomain + "/qr/getUrlQrcode";


        keyAccountQueryUrl = currentDomain + "/m/newApi/kefu/keyAccount/query";



        gameCheckPhoneCaptchaAndBindUrl = currentDomain + "/m/newApi/game/checkPhoneCaptchaAndBind";
        addContactInfoUrl = currentDomain + "/m/newApi/add/contactInfo";

		// From here down every field is declared public with no initializer, so this method is the
		// only place that gives these fields a value.
		sendPhoneCaptchaFromGameUrl = currentDomain + "/m/newApi/sendPhoneCaptchaFromGame";
		validatePhoneCaptchaUrl = currentDomain + "/m/newApi/validatePhoneCaptcha";

        androidCheckChargeQrUrl = currentDomain + "/qrCharge/androidCheckChargeQR";

        // Open API, auth and security lock paths sit directly under the host rather than under /m.
        // They still use currentDomain, so setPassportDomains does not move them.
        openSdkValidateUrl = currentDomain + "/openApi/sdkValidate";

        secureLoginUrl = currentDomain + "/openApi/secureLogin";
        smsLoginUrl = currentDomain + "/openApi/sms/new/login";
        weiboLoginUrl = currentDomain + "/openApi/third/weiboNativeLogin";
        qqLoginUrl = currentDomain + "/openApi/third/qqNativeLogin";
        weixinLoginUrl = currentDomain + "/openApi/third/weixinNativeLogin";
        fastSmsLoginUrl = currentDomain + "/openApi/sms/fast/login";

        pwLoginUrl = currentDomain + "/openApi/third/pwNativeLogin";
        taptapLoginUrl = currentDomain + "/openApi/third/taptapLogin";

        validateUserIdentificationOpenUrl = currentDomain + "/openApi/validateUserIdentification";


        facialInitUrl = currentDomain + "/openApi/facial/init";
        facialCheckUrl = currentDomain + "/openApi/facial/check";
        openUpdatePwdByEmailUrl = currentDomain + "/openApi/updatePwdByEmail";
        bindWmPassportUrl = currentDomain + "/m/newThird/activityWmPassport/bind";
        queryWmPassportUrl = currentDomain + "/m/newThird/activityWmPassport/query";
        unbindWmPassportUrl = currentDomain + "/m/newThird/activityWmPassport/unbind";


        deleteContactInfoUrl = currentDomain + "/m/newApi/del/contactInfo";

        //初始化配置
        authInitConfigUrl = currentDomain + "/openApi/auth/initConfig";
        //一键登录
        oneKeyMobileUrl = currentDomain + "/openApi/auth/mobile/oneKey";

        //人脸识别接口
        wmFacialInitUrl = currentDomain + "/openApi/auth/identity/wmFacial/init";
        wmFacialCheckUrl = currentDomain + "/openApi/auth/identity/wmFacial/check";

        tFacialInitUrl = currentDomain + "/openApi/auth/identity/tFacial/init";
        tFacialCheckUrl = currentDomain + "/openApi/auth/identity/tFacial/check";

        authQueryResultUrl = currentDomain + "/openApi/auth/queryResult";
        authGenerateQrUrl = currentDomain + "/openApi/auth/generateQR";

        resetPwdByEmailUrl = currentDomain + "/openApi/resetPwdByEmail";
        setNewPwdByEmailUrl = currentDomain + "/openApi/setNewPwdByEmail";
        setNewPwdByPhoneUrl = currentDomain + "/openApi/setNewPwdByPhone";


        selfFreezeCheckUrl = currentDomain + "/openApi/selfFreeze/check";
        selfFreezeDoUrl = currentDomain + "/openApi/selfFreeze/do";


        locksInfoQueryUrl = currentDomain + "/securityLock/locksInfo/query";
        authDeviceAddUrl = currentDomain + "/securityLock/authDevice/add";
        userLockOperateUrl = currentDomain + "/securityLock/userLock/operate";
        subLockOperateUrl = currentDomain + "/securityLock/subLock/operate";
        authorizationCodeOperateUrl = currentDomain + "/securityLock/authorizationCode/operate";
        authDeviceValidateUrl = currentDomain + "/securityLock/authDevice/validate";

        oneKeyCodeInitUrl = currentDomain + "/securityLock/oneKeyCode/init";
        oneKeyCodeQueryUrl = currentDomain + "/securityLock/oneKeyCode/query";
        standardTimeQueryUrl = currentDomain + "/securityLock/standardTime/query";
        unlockUrl = currentDomain + "/securityLock/unlock";

        oneKeyCodeRefuseUrl = currentDomain + "/securityLock/oneKeyCode/refuse";

        cellphoneRebindTimesUrl = currentDomain + "/openApi/cellphoneRebind/times";
        cellphoneRebindDoUrl = currentDomain + "/openApi/cellphoneRebind/do";

    }


    /**
     * A direct assignment to the public passportDomain needs a call here before loginDataUrl and
     * ssoLoginUrl use the new host; setPassportDomains already makes this call.
     */
    public static void buildPassportUrls() {
        loginDataUrl = passportDomain + "/sso/api/getLoginData";
        ssoLoginUrl = passportDomain + "/sso/api/login";
    }

}
