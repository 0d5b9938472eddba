/*
 * Runs one-click phone authentication through OneLoginHelper and reports the outcome to the
 * handler's callback. attach reads the app key from AdConfig, initializes OneLoginHelper, shows a
 * loading dialog only when no valid pre-fetched token exists, then calls requestToken with a theme
 * config and a listener. The listener records the auth page Activity in onAuthActivityCreate,
 * tracks button clicks, and in onResult parses the JSON into a VerificationResponse, then routes
 * it to success, close or failure. Each path logs an EventTracker event built from CommonParams.
 * notifyAuthSuccess, notifyAuthClosed and onLoginButtonClick read the listener's activityRef,
 * which only onAuthActivityCreate assigns.
 */
package com.evdavan.sdk.ui.auth;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;

import com.geetest.onelogin.OneLoginHelper;
import com.geetest.onelogin.config.OneLoginThemeConfig;
import com.geetest.onelogin.listener.AbstractOneLoginListener;
import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.bean.AdConfig;
import com.evdavan.sdk.bean.RawResult;
import com.evdavan.sdk.bean.VerificationResponse;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.net.GsonHelper;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ResourceUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * One-click phone auth through OneLoginHelper. Success reaches callback as a RawResult, a closed
 * page calls onCancel, and every other outcome calls onError.
 */
public class OneClickAuthHandler extends BaseAuthHandler {

    // Auth type value reported for one-click authentication
    private static int authType = 103;

    /**
     * The base attach runs first, so activityRef and appContext are set before they are used here
     * and in buildThemeConfig.
     */
    @Override
    public void attach(Activity activity) {
        super.attach(activity);
        Logger.i("YMOneAuthHandler", "authorize start");
        AdConfig adConfig = EvdavanConfig.getInstance().getAdConfig(activity);
        // Without an AdConfig, the callback gets -2 and the method returns before OneLoginHelper
        // is touched, so no auth page opens.
        if (adConfig != null) {
            initOneLogin(activity, adConfig.getAppKey());
        } else {
            if (callback != null) {
                callback.onError(-2, "一键认证参数未配置");
            }
            return;
        }
        // A loading dialog is shown only when isPreGetTokenResultValidate is false.
        // onAuthActivityCreate later hides it with dismissLoadingDialog.
        if (!OneLoginHelper.with().isPreGetTokenResultValidate()) {
            showLoadingDialog(ResourceUtil.getString(appContext, "lib_getting_info"));
        }
        // The listener holds a reference to this handler, so its callbacks reach this handler's
        // callback and dialogs.
        OneLoginHelper.with().requestToken(buildThemeConfig(), new OneClickAuthListener(this));
    }

    /**
     * Initialization happens on every attach, with logging enabled. The builder chain must run
     * init before register.
     */
    private void initOneLogin(Activity activity, String appKey) {
        OneLoginHelper.with()
                .setLogEnable(true)
                .init(activity, appKey)
                .setRequestTimeout(8000, 8000)
                .register(null);
    }

    /**
     * Returns null when the handler's Activity has been released. Otherwise it builds a
     * dialog-style auth page from drawable and color resource names and the privacy clause texts.
     */
    private OneLoginThemeConfig buildThemeConfig() {
        if (activityRef.get() == null) {
            return null;
        }
        return new OneLoginThemeConfig.Builder()
                .setDialogTheme(true, 340, 450, 0, 0, false, true)
                .setAuthBGImgPath("evdavan_layout_ym_auth_bg")
                .setAuthNavReturnImgView("evdavan_ic_title_close", 20, 20, false, 295, 25)
                .setLogoImgView("evdavan_logo_328_66", 164, 33, false, 55, 0, 0)
                .setSlogan(false)
                .setNumberView(ResourceUtil.getColor(appContext, "evdavan_login_text_color"), 24, 87, 0, 0)
                .setSwitchView("切换账号", ResourceUtil.getColor(appContext, "evdavan_login_text_color"), 14, true, 165, 0, 0)
                .setLogBtnLayout("evdavan_btn_fast_login_bg", "evdavan_btn_fast_login_unchecked_bg", 280, 35, 144, 0, 0)
                .setLogBtnTextView(ResourceUtil.getString(appContext, "lib_one_key_auth_phone"), ResourceUtil.getColor(appContext, "evdavan_login_btn_text_color"), 15)
                .setLogBtnLoadingView("", 20, 20, 12)
                .setPrivacyLayout(256, 214, 0, 0, true)
                .setPrivacyUnCheckedToastText(ResourceUtil.getString(appContext, "lib_please_check_terms"))
                .setPrivacyClauseView(ResourceUtil.getColor(appContext, "evdavan_login_privacy_text_color"), ResourceUtil.getColor(appContext, "evdavan_login_privacy_link_text_color"), 11)
                .setPrivacyClauseViewTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.defaultFromStyle(Typeface.NORMAL))
                .setPrivacyClauseTextStrings("已阅读并同意", "", "", "", "和", "示例游戏用户协议", "https://www.sample-games.example/safestatic/contract.html", "", "和", "示例游戏个人信息保护政策", "https://www.sample-games.example/safestatic/privacy.html", "")
                .setPrivacyAddFrenchQuotes(true)
                .setPrivacyTextGravity(Gravity.TOP | Gravity.START)
                .setPrivacyLineSpacing(0.8f, 1.0f)
                .setPrivacyCheckBox("evdavan_agree_privacy_normal", "evdavan_agree_privacy_checked", false, 13, 13)
                .build();
    }

    /**
     * Maps the result of getOperatorType to a display name. The values 1, 2 and 3 each select a
     * name, and 0 or any other value keeps the default.
     */
    public static String getOperatorName(Context context) {
        int operatorType = getOperatorType(context);
        String operatorName = "未知";
        switch (operatorType) {
            case 3:
                operatorName = "中国电信";
                break;
            case 2:
                operatorName = "中国联通";
                break;
            case 1:
                operatorName = "中国移动";
                break;
            default:
                break;
        }
        Logger.i("YMOneAuthHandler", "operatorName is " + operatorName);
        return operatorName;
    }

    /**
     * Returns 0 when reading network info fails, or when operatorType is missing or not numeric,
     * because any exception is caught. For example, an operatorType of "2" gives 2.
     */
    public static int getOperatorType(Context context) {
        int operatorType = 0;
        try {
            JSONObject obj = OneLoginHelper.with().getCurrentNetworkInfo(context);
            Logger.i("YMOneAuthHandler", "getOperator: " + obj.toString());
            operatorType = Integer.parseInt(obj.getString("operatorType"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return operatorType;
    }

    /**
     * Static nested class with an explicit owner reference, so it reaches the handler only through
     * owner. Its own activityRef stays null until onAuthActivityCreate runs.
     */
    private static class OneClickAuthListener extends AbstractOneLoginListener {

        /**
         * Holds the auth page Activity that OneLoginHelper opens, which is separate from
         * owner.activityRef. A weak reference lets that page be collected after it closes.
         */
        private WeakReference<Activity> activityRef;
        private OneClickAuthHandler owner;

        public OneClickAuthListener(OneClickAuthHandler owner) {
            this.owner = owner;
        }

        @Override
        public void onResult(JSONObject obj) {
            Logger.i("YMOneAuthHandler", "取号结果为：" + obj.toString());
            // The auth loading dialog is hidden before any branch runs, so success, close and
            // failure all leave it dismissed.
            owner.dismissAuthLoadingDialog();
            VerificationResponse response = GsonHelper.fromJson(obj.toString(), VerificationResponse.class);
            if (response.status == 200) {
                // The callback is notified first, and only then is the auth page closed through
                // OneLoginHelper.
                notifyAuthSuccess(response);
                OneLoginHelper.with().dismissAuthActivity();
            } else {
                String res = response.errorCode;
                // These two codes count as the user closing the page and go to onCancel. -20303 is
                // logged but still reported as a failure.
                if (res.equals("-20301")
                        || res.equals("-20302")) {
                    notifyAuthClosed();
                    Logger.w("YMOneAuthHandler", "用户点击返回键关闭了授权页面");
                } else {
                    if (res.equals("-20303")) {
                        Logger.w("YMOneAuthHandler", "用户点击切换账号");
                    }
                    Logger.i("YMOneAuthHandler", "onResult: authFailed " + obj);
                    notifyAuthFailed(obj.toString());
                }
            }
        }

        /**
         * Repacks the token into message and the processId into data, with status 103, so the
         * callback receives a RawResult.
         */
        private void notifyAuthSuccess(VerificationResponse response) {
            Activity activity = activityRef.get();
            HashMap<String, String> commonParams = CommonParams.getParams(activity, authType);
            EventTracker.getInstance().track(activity, "OneClickThirdAuthSuccess", commonParams);

            if (owner.callback != null) {
                RawResult rawResult = new RawResult();
                rawResult.status = 103;
                rawResult.message = response.token;
                rawResult.data = response.processId;
                owner.callback.onSuccess(rawResult);
            }
        }

        private void notifyAuthFailed(String message) {
            // This method reads owner.activityRef, whereas the success and close paths read the
            // listener's own activityRef.
            Activity activity = owner.activityRef.get();
            HashMap<String, String> commonParams = CommonParams.getParams(activity, authType);
            commonParams.put("failreason", message);
            EventTracker.getInstance().track(activity, "OneClickThirdAuthFailed", commonParams);

            // This calls dismissLoadingDialog, while onResult has already called
            // dismissAuthLoadingDialog, so both kinds of dialog end up hidden on failure.
            owner.dismissLoadingDialog();
            if (owner.callback != null) {
                // The JSON string is parsed again to get the error fields. A non-numeric errorCode
                // leaves -1. For example, "-20303" becomes -20303, and "abc" gives -1. retMsg
                // stays empty when metadata is absent.
                VerificationResponse response = GsonHelper.fromJson(message, VerificationResponse.class);
                int errorCode = -1;
                try {
                    errorCode = Integer.parseInt(response.errorCode);
                } catch (Exception e) {
                    Logger.w("YMOneAuthHandler", "parseInt errorCode", e);
                }

                String retMsg = "";
                if (response.metadata != null) {
                    retMsg = response.metadata.errorData;
                }
                owner.callback.onError(errorCode, retMsg);
            }
        }

        private void notifyAuthClosed() {
            Activity activity = activityRef.get();
            // Uses getParams() with no arguments, so the close event carries no auth type, unlike
            // the other events.
            HashMap<String, String> commonParams = CommonParams.getParams();
            EventTracker.getInstance().track(activity, "closeOneClickAuthView", commonParams);
            if (owner.callback != null) {
                owner.callback.onCancel();
            }
        }

        /**
         * Runs when the auth page appears. It tracks the page opening, hides the pre-token loading
         * dialog, and stores the page for later events.
         */
        @Override
        public void onAuthActivityCreate(Activity activity) {
            Logger.w("YMOneAuthHandler", "当前弹起授权页面:" + activity.getClass().getSimpleName());
            HashMap<String, String> commonParams = CommonParams.getParams(activity, authType);
            EventTracker.getInstance().track(activity, "openOneClickAuthView", commonParams);

            owner.dismissLoadingDialog();

            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onLoginButtonClick() {
            Logger.w("YMOneAuthHandler", "当前点击了登录按钮");
            Activity activity = activityRef.get();
            // The click is ignored without tracking when the stored page has already been
            // collected.
            if (activity == null) {
                return;
            }
            HashMap<String, String> commonParams = CommonParams.getParams(activity, authType);
            EventTracker.getInstance().track(activity, "clickOneClickAuthButton", commonParams);
            // The login loading dialog is shown only when the privacy box is checked. Otherwise
            // only the disagree event is tracked.
            if (OneLoginHelper.with().isPrivacyChecked()) {
                owner.showAuthLoadingDialog(activity, ResourceUtil.getString(activity, "lib_login_tips"));
            } else {
                EventTracker.getInstance().track(activity, "disagreeOneClickAuthContract", commonParams);
            }
        }
    }

}
