/*
 * Drives one-tap phone-number login through the GenAuthnHelper SDK and reports the outcome through
 * AuthCallback. attach reads the app id and key from AdConfig and sets up the helper, listeners
 * and auth-page theme. It then either asks for phone info first or goes straight to the login
 * request. Both requests share tokenListener, which dismisses the loading dialog and dispatches on
 * request code 1000 or 1001. A parsed phone-info result always leads on to the login request. The
 * login result ends in onSuccess with the token, in onError, or only in a log, and tracking events
 * record each step.
 */
package com.evdavan.sdk.ui.auth;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cmic.gen.sdk.auth.GenAuthnHelper;
import com.cmic.gen.sdk.auth.GenTokenListener;
import com.cmic.gen.sdk.view.GenAuthThemeConfig;
import com.cmic.gen.sdk.view.GenBackPressedListener;
import com.cmic.gen.sdk.view.GenCheckBoxListener;
import com.cmic.gen.sdk.view.GenLoginClickListener;
import com.cmic.gen.sdk.view.GenLoginPageInListener;
import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.bean.AdConfig;
import com.evdavan.sdk.bean.AuthResult;
import com.evdavan.sdk.bean.RawResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.net.GsonHelper;
import com.evdavan.sdk.ui.ActivityStack;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ResourceUtil;
import com.evdavan.sdk.util.ToastUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 一键登录处理者
 */
public class OneKeyAuthHandler extends BaseAuthHandler {
    /**
     * Set in initAuthHelper; the token listener and the quit calls use it, so attach must reach
     * initAuthHelper before any request.
     */
    private GenAuthnHelper authHelper;
    /**
     * Scene value passed to CommonParams.getParams for every tracking event this handler sends.
     */
    private int authScene = 101;
    /**
     * Both come from AdConfig in attach and stay null if the config is missing, in which case no
     * request is made.
     */
    private String appId;
    private String appKey;
    /**
     * Kept as a builder so requestLoginAuth can add the custom content view and rebuild the config
     * before each login request.
     */
    private GenAuthThemeConfig.Builder themeBuilder;


    /**
     * Shared by requestPhoneInfo and requestLoginAuth; the request code passed with each call
     * selects the branch below.
     */
    private final GenTokenListener tokenListener = new GenTokenListener() {
        @Override
        public void onGetTokenComplete(int requestCode, JSONObject jobj) {
            // Dismissed first so the loading dialog shown after either request closes whatever the
            // outcome, including an unknown request code.
            dismissLoadingDialog();
            Logger.info("OneKeyAuthHandler", "onGetTokenComplete: SDKRequestCode = " + requestCode);
            switch (requestCode) {
                case 1000://获取手机信息
                    processGetPhoneInfo(jobj);
                    break;
                case 1001://一键登录鉴权
                    processLoginAuth(jobj);
                    break;
                default:
                    Logger.error("OneKeyAuthHandler", "onGetTokenComplete: invalid request code: " + requestCode);
                    break;
            }
        }

        private void processGetPhoneInfo(JSONObject jobj) {
            AuthResult authResult = null;
            if (jobj != null) {//SDK接口返回的信息
                Logger.debug("OneKeyAuthHandler", "processGetPhoneInfo: jObj = " + jobj);
                authResult = GsonHelper.fromJson(jobj.toString(), AuthResult.class);
            }
            // A missing or unparsable response ends here, with no login request and no callback.
            if (authResult == null) {
                return;
            }
            if (authResult.getResultCode() == 103000) {
                // Success needs code 103000 and the text "true" in any one of desc, result string
                // or result description; for example, code 103000 with desc "false" but result
                // string "true" counts as success.
                if ("true".equals(authResult.getDesc())
                        || "true".equals(authResult.getResultString())
                        || "true".equals(authResult.getResultDesc())) {
                    // 成功
                    HashMap<String, String> params = CommonParams.getParams(appContext, authScene);
                    EventTracker.getInstance().track(appContext, "OneClickAuthGetTicketSuccess", params);
                    Logger.info("OneKeyAuthHandler", "processGetPhoneInfo:  success: " + authResult.getTraceId());
                } else {
                    // 失败
                    HashMap<String, String> params = CommonParams.getParams(appContext, authScene);
                    // Same failure event and fields as the non-103000 branch below; only the log
                    // level differs.
                    params.put("failreason", buildFailReason(authResult));
                    params.put("errorCode", String.valueOf(authResult.getResultCode()));
                    EventTracker.getInstance().track(appContext, "OneClickAuthGetTicketFailed", params);
                    Logger.info("OneKeyAuthHandler", "processGetPhoneInfo: fail: " + authResult.getTraceId());
                }
            } else {
                // 失败
                HashMap<String, String> params = CommonParams.getParams(appContext, authScene);
                params.put("failreason", buildFailReason(authResult));
                params.put("errorCode", String.valueOf(authResult.getResultCode()));
                EventTracker.getInstance().track(appContext, "OneClickAuthGetTicketFailed", params);
                Logger.warn("OneKeyAuthHandler", "processGetPhoneInfo: fail: " + authResult.getResultCode() + " -- " + authResult.getDesc());
            }
            // Whether phone info succeeded or failed, the flow continues to the login page.
            requestLoginAuth();
        }

        private void processLoginAuth(JSONObject jobj) {
            AuthResult authResult = null;
            if (jobj != null) {//SDK接口返回的信息
                Logger.debug("OneKeyAuthHandler", "processLoginAuth: jObj received");
                authResult = GsonHelper.fromJson(jobj.toString(), AuthResult.class);
            }
            // Unlike the phone-info path, a missing login response is reported to the callback
            // with code -2.
            if (authResult == null) {
                if (callback != null) {
                    callback.onError(-2, "授权信息为空");
                }
                return;
            }
            if (authResult.getResultCode() == 103000) {
                if (!TextUtils.isEmpty(authResult.getToken())) {
                    HashMap<String, String> params = CommonParams.getParams(appContext, authScene);
                    params.put("authType", String.valueOf(authResult.getAuthType()));//授权登录类型
                    params.put("authTypeDes", String.valueOf(authResult.getAuthTypeDes()));//授权类型描述
                    EventTracker.getInstance().track(appContext, "OneClickThirdAuthSuccess", params);
                    String token = authResult.getToken();

                    // The token reaches the caller in RawResult.message with status 101.
                    if (callback != null) {
                        RawResult result = new RawResult();
                        result.message = token;
                        result.status = 101;
                        callback.onSuccess(result);
                    }

                    // Runs after the callback: closes the SDK page and finishes the top activity.
                    quitAuthPage(appContext);
                    Logger.info("OneKeyAuthHandler", "processLoginAuth: success token received");
                } else {
                    // An empty token is reported as an error, but the auth page is left open.
                    if (callback != null) {
                        callback.onError(-2, "Token为空");
                    }
                    Logger.warn("OneKeyAuthHandler", "processLoginAuth: fail token is null");
                }
            } else if (authResult.getResultCode() == 200020) {
                Logger.warn("OneKeyAuthHandler", "processLoginAuth: activity close: ");
            } else {
                Logger.warn("OneKeyAuthHandler", "processLoginAuth: result desc: " + authResult.getResultDesc());

                HashMap<String, String> params = CommonParams.getParams(appContext, authScene);
                params.put("errorCode", String.valueOf(authResult.getResultCode()));
                params.put("authType", String.valueOf(authResult.getAuthType()));//授权登录类型
                params.put("authTypeDes", authResult.getAuthTypeDes());//授权类型描述
                params.put("failreason", buildFailReason(authResult));
                EventTracker.getInstance().track(appContext, "OneClickThirdAuthFailed", params);
                if (callback != null) {
                    callback.onError(authResult.getResultCode(), authResult.getDesc());
                }
                // Only the SDK's auth activity is closed here, not the top activity that
                // quitAuthPage would also finish.
                authHelper.quitAuthActivity();
                Logger.warn("OneKeyAuthHandler", "processLoginAuth: result code: " + authResult.getResultCode());
            }
        }
    };

    /**
     * Joins the non-empty parts, adding an underscore after desc and after result description but
     * not after the result string. For example, desc "A", empty result description and result
     * string "B" give "A_B", while desc "A", result description "C" and empty result string give
     * "A_C_".
     */
    private String buildFailReason(AuthResult authResult) {
        String descStr = authResult.getDesc();
        String returnDesc = TextUtils.isEmpty(descStr) ? "" : (descStr + "_");
        String resultDesc = authResult.getResultDesc();
        String returnResultDesc = TextUtils.isEmpty(resultDesc) ? "" : (resultDesc + "_");
        String resultStr = authResult.getResultString();
        String returnResultStr = TextUtils.isEmpty(resultStr) ? "" : (resultStr);
        return returnDesc + returnResultDesc + returnResultStr;
    }

    @Override
    public void attach(Activity activity) {
        // Stores the activity and application context first, since every later step uses
        // appContext.
        super.attach(activity);

        Logger.info("OneKeyAuthHandler", "authorize start");
        AdConfig config = EvdavanConfig.getInstance().getAdConfig(activity);
        // Without config the handler stops before creating the helper, and the error only reaches
        // a callback that was set before attach.
        if (config == null) {
            if (callback != null) {
                callback.onError(-2, "一键认证参数未配置");
            }
            return;
        }
        appId = config.getAppId();
        appKey = config.getAppKey();

        initAuthHelper();

        // Read after initAuthHelper because it queries authHelper; a failed read yields 0, which
        // goes straight to login.
        int type = getNetworkType();
        Logger.info("OneKeyAuthHandler", "authorize: " + type);
        if (type != 1) {//为1时先获取手机号信息，其他直接一键登录
            requestLoginAuth();
        } else {
            requestPhoneInfo();
        }
    }


    private void initAuthHelper() {
        // SDK debug logging follows this app's Logger setting.
        GenAuthnHelper.setDebugMode(Logger.isDebugMode());
        authHelper = GenAuthnHelper.getInstance(appContext);
        //设置超时时间
        authHelper.setOverTime(4000L);
        // Fires when the auth page opens; the loading dialog is closed here as well as in
        // tokenListener, whichever comes first.
        authHelper.setPageInListener(new GenLoginPageInListener() {
            @Override
            public void onLoginPageInComplete(String resultCode, JSONObject jobj) {
                //200087 一键登录拉起授权页成功
                Logger.info("OneKeyAuthHandler", "onLoginPageInComplete: resultCode = " + resultCode);
                dismissLoadingDialog();
                // Only this code records the open event; any other code just closes the dialog.
                if ("200087".equals(resultCode)) {
                    HashMap<String, String> params = CommonParams.getParams(appContext, authScene);
                    EventTracker.getInstance().track(appContext, "openOneClickAuthView", params);
                    Logger.debug("OneKeyAuthHandler", "page in: " + (jobj != null ? jobj.toString() : "null"));
                }
            }
        });
        // Builds the base theme now; requestLoginAuth later adds the content view and layout
        // offsets before setting it again.
        initThemeConfig();
        Logger.info("OneKeyAuthHandler", "sdk version : quick_login_android_5.9.6");
    }

    private void initThemeConfig() {
        String address = ResourceUtil.getString(appContext, "lib_sign_in_to_agree");
        themeBuilder = new GenAuthThemeConfig.Builder()
                .setNumberSize(24, false)
                .setNumberColor(ResourceUtil.getColor(appContext, "evdavan_login_text_color"))
                //登录按钮
                .setLogBtnText(ResourceUtil.getString(appContext, "lib_one_key_auth_phone"), ResourceUtil.getColor(appContext, "evdavan_login_btn_text_color"), 15, false)
                .setLogBtnImgPath("evdavan_btn_fast_login_bg")
                .setGenBackPressedListener(new GenBackPressedListener() {
                    @Override
                    public void onBackPressed() {
                        // Back press only reports a cancel; unlike the close button, it does not
                        // call quitAuthPage.
                        Logger.info("OneKeyAuthHandler", "onBackPressed: ");
                        if (callback != null) {
                            callback.onCancel();
                        }
                    }
                })

                .setLogBtnClickListener(new GenLoginClickListener() {
                    @Override
                    public void onLoginClickStart(Context context, JSONObject jsonObject) {
                        Logger.info("OneKeyAuthHandler", "onLoginClickStart: " + jsonObject);
                        // Uses the page's own context, because BaseAuthHandler shows this dialog
                        // only on an Activity; it is separate from the attached activity's dialog.
                        showAuthLoadingDialog(context, ResourceUtil.getString(appContext, "lib_login_tips"));
                    }

                    @Override
                    public void onLoginClickComplete(Context context, JSONObject jsonObject) {
                        // Closes the dialog from onLoginClickStart before recording the button
                        // click.
                        dismissAuthLoadingDialog();
                        HashMap<String, String> params = CommonParams.getParams(appContext, authScene);
                        EventTracker.getInstance().track(appContext, "clickOneClickAuthButton", params);
                        Logger.info("OneKeyAuthHandler", "onLoginClickComplete: " + jsonObject);
                    }

                })


                .setPrivacyAlignment(address + "$$运营商条款$$、星河游戏用户协议和星河游戏个人信息保护政策",
                        "星河游戏用户协议", "https://www.game-studio.example/safestatic/contract.html",
                        "星河游戏个人信息保护政策", "https://www.game-studio.example/safestatic/privacy.html",
                        "", "", "", "")

                .setCheckTipText("")

                .setGenCheckBoxListener(new GenCheckBoxListener() {
                    @Override
                    public void onLoginClick(Context context, JSONObject jsonObject) {
                        // Shows the check-terms toast and tracks both the click and the refusal
                        // with the same params map.
                        ToastUtil.show(context, ResourceUtil.getString(appContext, "lib_please_check_terms"));
                        HashMap<String, String> params = CommonParams.getParams(appContext, authScene);
                        EventTracker.getInstance().track(appContext, "clickOneClickAuthButton", params);
                        EventTracker.getInstance().track(appContext, "disagreeOneClickAuthContract", params);
                    }
                })

                //登录页隐私协议文字颜色
                .setPrivacyText(11, ResourceUtil.getColor(appContext, "evdavan_login_privacy_text_color"), ResourceUtil.getColor(appContext, "evdavan_login_privacy_link_text_color"), false, false)
                .setCheckBoxLocation(0)
                .setCheckBoxImgPath("evdavan_agree_privacy_checked", "evdavan_agree_privacy_normal", 13, 13);
        authHelper.setAuthThemeConfig(themeBuilder.build());

    }

    private View createAuthView() {
        // The inflation context falls back from the top activity to the platform context to the
        // application context, taking the first that is non-null.
        Context currentContext = ActivityStack.getInstance().getTopContext();
        if (currentContext == null) {
            currentContext = CorePlatform.getInstance().getContext();
        }
        if (currentContext == null) {
            currentContext = appContext;
        }
        View oneKeyView = LayoutInflater.from(currentContext).inflate(ResourceUtil.getLayout(appContext, "lib_auth_one_key_layout"), null);
        // Inflating with a null parent leaves the root without layout params, so full-size params
        // are set explicitly.
        oneKeyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView ivClose = oneKeyView.findViewById(ResourceUtil.getId(appContext, "login_close"));
        // The close button tracks with default params rather than authScene params, then reports a
        // cancel and closes the page through quitAuthPage.
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //自定义按钮点击事件
                EventTracker.getInstance().track(view.getContext(), "closeOneClickAuthView", CommonParams.getDefaultParams());
                if (callback != null) {
                    callback.onCancel();
                }
                quitAuthPage(appContext);
            }
        });
        return oneKeyView;
    }


    private void requestPhoneInfo() {
        // The loading dialog is shown after the call returns and is closed by tokenListener.
        authHelper.getPhoneInfo(appId, appKey, tokenListener, 1000);
        showLoadingDialog(ResourceUtil.getString(appContext, "lib_getting_info"));
    }

    private void requestLoginAuth() {
        // A fresh custom view is built for each login request, and the theme is rebuilt so the SDK
        // page picks it up before loginAuth starts.
        setupAuthView();
        authHelper.setAuthThemeConfig(themeBuilder.build());
        authHelper.loginAuth(appId, appKey, tokenListener, 1001);
        showLoadingDialog(ResourceUtil.getString(appContext, "lib_getting_info"));
    }

    private void setupAuthView() {
        View oneKeyView = createAuthView();
        themeBuilder.setAuthContentView(oneKeyView)
                .setNumFieldOffsetY(135)
                .setLogBtnOffsetY(192)
                .setLogBtnMargin(31, 31)
                .setPrivacyMargin(31, 31)
                .setPrivacyOffsetY(262)
                .setAuthPageWindowMode(340, 450);


    }


    private int getNetworkType() {
        int type = 0;
        try {
            // getString throws if the key is missing and parseInt throws on non-numeric text;
            // either way type stays 0.
            type = Integer.parseInt(authHelper.getNetworkType(appContext).getString("networktype"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return type;
    }


    public static void quitAuthPage(Context context) {
        // Needs only a context: closes the SDK auth activity through the application-context
        // helper, then finishes whatever activity ActivityStack reports on top if it is not
        // already finishing.
        GenAuthnHelper.getInstance(context.getApplicationContext()).quitAuthActivity();
        Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
