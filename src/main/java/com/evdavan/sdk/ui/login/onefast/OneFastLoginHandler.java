/*
 * Runs a one-tap phone-number login through the GenAuthnHelper auth SDK. init stores the
 * application context, reads the app id and key, configures the SDK and its theme, and registers
 * lifecycle hooks. init must run before authorize, because authorize and every callback use the
 * helper, context and theme builder it sets. authorize either fetches phone info first (request
 * code 1000) or opens the auth page directly (request code 1001); both results arrive in the
 * shared tokenListener, which closes the loading dialog, tracks events and, on a token, starts
 * OneClickLoginTask. The same lifecycle hooks add an age-rating overlay on resume and remove it on
 * pause.
 */
package com.evdavan.sdk.ui.login.onefast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmic.gen.sdk.auth.GenAuthnHelper;
import com.cmic.gen.sdk.auth.GenTokenListener;
import com.cmic.gen.sdk.view.AuthLoginCallBack;
import com.cmic.gen.sdk.view.GenAuthLoginListener;
import com.cmic.gen.sdk.view.GenAuthThemeConfig;
import com.cmic.gen.sdk.view.GenBackPressedListener;
import com.cmic.gen.sdk.view.GenCheckBoxListener;
import com.cmic.gen.sdk.view.GenLoginClickListener;
import com.cmic.gen.sdk.view.GenLoginPageInListener;
import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.SdkConfig;
import com.evdavan.sdk.bean.AuthResult;
import com.evdavan.sdk.bean.RatingInfo;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.net.GsonHelper;
import com.evdavan.sdk.ui.ActivityContainer;
import com.evdavan.sdk.ui.ActivityStack;
import com.evdavan.sdk.ui.login.ActivityFastStartAccount;
import com.evdavan.sdk.ui.login.ActivityLogin;
import com.evdavan.sdk.ui.login.ActivityStartAccount;
import com.evdavan.sdk.ui.login.page.OneClickLoginTask;
import com.evdavan.sdk.ui.view.AlertTitleDialog;
import com.evdavan.sdk.util.DensityUtil;
import com.evdavan.sdk.util.DialogFactory;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.AssetUtil;
import com.evdavan.sdk.util.ResourceUtil;
import com.evdavan.sdk.util.DrawableUtil;
import com.wpsdk.fas.ui.FaceActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 一键登录工具类
 */
public class OneFastLoginHandler {

    private final static String TAG = "OneFastLoginHandler";

    /**
     * Held weakly so the handler does not keep the init Activity alive; it is read only by
     * showGetInfoDialog, and only when loginType is 2.
     */
    private WeakReference<Activity> activityRef;

    /**
     * Application context taken in init, used for resources, event tracking and SDK calls so that
     * it outlives any single Activity.
     */
    private Context context;
    /**
     * Receives loading-state changes and the back-press dismiss; every call site checks for null,
     * so leaving it unset is allowed.
     */
    private LoginStateListener listener;
    /**
     * Assigned in initAuthSdk; authorize, fetchPhoneInfo, loginAuth and the failure path in
     * tokenListener all dereference it.
     */
    private GenAuthnHelper authnHelper;
    /**
     * The builder is kept, not only its built config, so loginAuth can swap the content view and
     * offsets on an orientation change and build again.
     */
    private GenAuthThemeConfig.Builder themeConfigBuilder;

    /**
     * LoginType
     */
    private int loginType = 0;

    /**
     * LoginDialog
     */
    private Dialog getInfoDialog;
    /**
     * Loading dialog shown between the SDK's login-click start and complete callbacks, separate
     * from getInfoDialog so each can be dismissed on its own.
     */
    private Dialog authDialog;

    /**
     * Orientation the current auth content view was built for. It starts at 0, which is neither
     * landscape nor portrait, so the first loginAuth call always builds a layout.
     */
    private int orientation;

    /**
     * Passed unchanged to both getPhoneInfo and loginAuth.
     */
    private String appId;
    private String appKey;

    // 登录页面ActivityStartAccount启动是否从启动页面标识
    private boolean fromStartPage = true;

    /**
     * Leaves loginType at 0 and fromStartPage true, which gives the close-button variant of the
     * auth view.
     */
    public OneFastLoginHandler() {

    }

    /**
     * The code handles loginType 0 (close button shown) and 2 (back button shown, "other" login
     * goes to ActivityFastStartAccount, dialogs owned by the init Activity); any other value gets
     * neither button.
     */
    public OneFastLoginHandler(int loginType, boolean fromStartPage) {
        this.loginType = loginType;
        this.fromStartPage = fromStartPage;
    }

    /**
     * One listener serves both SDK requests; the request code passed in each call comes back as
     * SDKRequestCode and selects the handler.
     */
    private final GenTokenListener tokenListener = new GenTokenListener() {

        @Override
        public void onGetTokenComplete(int SDKRequestCode, JSONObject jObj) {
            // Dismissed before routing so the loading dialog closes on every outcome, including an
            // unknown request code.
            dismissGetInfoDialog();
            Logger.info(TAG, "onGetTokenComplete: SDKRequestCode = " + SDKRequestCode);
            switch (SDKRequestCode) {
                case 1000://获取手机号码
                    handlePhoneInfo(jObj);
                    break;
                case 1001://授权页
                    handleLoginAuth(jObj);
                    break;
                default:
                    Logger.error(TAG, "onGetTokenComplete: " + "invalid request code: " + SDKRequestCode);
                    break;
            }

        }

        /**
         * 处理获取手机号回调
         */
        private void handlePhoneInfo(JSONObject jObj) {
            // A null object or a failed parse returns here before loginAuth, so the auth page is
            // never opened on this path.
            AuthResult authResult = null;
            if (jObj != null) {
                Logger.debug(TAG, "processGetPhoneInfo: jObj = " + jObj);
                authResult = GsonHelper.fromJson(jObj.toString(), AuthResult.class);
            }
            if (authResult == null) {
                return;
            }

            int resultCode = authResult.getResultCode();

            // 103000 表示成功
            if (resultCode == 103000) {
                // Even with the success code, the fetch counts as a success for tracking only when
                // one of these three text fields is "true"; otherwise the failure event is sent
                // with the combined reason.
                if ("true".equals(authResult.getDesc()) || "true".equals(authResult.getResultString()) || "true".equals(authResult.getResultDesc())) {
                    EventTracker.getInstance().track(context, "OneClickGetTicketSuccess", CommonParams.getEventParams(context));

                    Logger.info(TAG, "processGetPhoneInfo:  success: " + authResult.getTraceId());
                } else {
                    HashMap<String, String> map = CommonParams.getEventParams(context);
                    map.put("failreason", buildFailReason(authResult));
                    map.put("errorCode", String.valueOf(authResult.getResultCode()));
                    EventTracker.getInstance().track(context, "OneClickGetTicketFailed", map);

                    // 取号失败
                    Logger.info(TAG, "processGetPhoneInfo: fail: " + authResult.getTraceId());
                }
            } else {
                HashMap<String, String> map = CommonParams.getEventParams(context);
                map.put("failreason", buildFailReason(authResult));
                map.put("errorCode", String.valueOf(authResult.getResultCode()));
                EventTracker.getInstance().track(context, "OneClickGetTicketFailed", map);

                // 取号失败
                Logger.warn(TAG, "processGetPhoneInfo: fail: " + authResult.getResultCode() + " -- " + authResult.getDesc());
            }

            // Reached on both success and failure once a result parsed, so the phone-info step
            // only affects tracking and the auth page still opens.
            loginAuth();
        }

        /**
         * 处理授权回调
         */
        private void handleLoginAuth(JSONObject jObj) {
            // Handles the request-code-1001 result: a non-empty token starts the login, any other
            // outcome clears the loading state, except when the page was closed.
            AuthResult authResult = null;
            if (jObj != null) {
                Logger.debug(TAG, "processLoginAuth: jObj = " + jObj);
                authResult = GsonHelper.fromJson(jObj.toString(), AuthResult.class);
            }

            if (authResult == null) {
                // Without a parsed result there is nothing to act on, so only the loading
                // indicator is cleared.
                if (listener != null) {
                    listener.onLoadingChanged(false);
                }

                return;
            }

            int resultCode = authResult.getResultCode();
            if (resultCode == 103000) {
                String token = authResult.getToken();
                if (!TextUtils.isEmpty(token)) {
                    HashMap<String, String> map = CommonParams.getEventParams(context);
                    map.put("authType", String.valueOf(authResult.getAuthType()));
                    map.put("authTypeDes", String.valueOf(authResult.getAuthTypeDes()));
                    EventTracker.getInstance().track(context, "OneClickViewAuthSuccess", map);

                    // Login is started before the listener hears loading=true; OneClickLoginTask
                    // runs on its own once executed.
                    launchLogin(token);

                    if (listener != null) {
                        listener.onLoadingChanged(true);
                    }

                    Logger.info(TAG, "processLoginAuth: success");
                } else {
                    if (listener != null) {
                        listener.onLoadingChanged(false);
                    }
                    Logger.warn(TAG, "processLoginAuth: fail token is null");
                }
            } else if (resultCode == 200020) {
                // 授权页被关闭
                Logger.warn(TAG, "processLoginAuth: activity close: ");
            } else {
                // Any code other than success or page-closed is treated as a failure: tracked with
                // its auth type and reason, the loading state cleared, and the SDK auth page
                // closed.
                Logger.warn(TAG, "processLoginAuth: result desc: " + authResult.getResultDesc());

                HashMap<String, String> map = CommonParams.getEventParams(context);
                map.put("errorCode", String.valueOf(authResult.getResultCode()));
                map.put("authType", String.valueOf(authResult.getAuthType()));
                map.put("authTypeDes", String.valueOf(authResult.getAuthTypeDes()));
                map.put("failreason", buildFailReason(authResult));
                EventTracker.getInstance().track(context, "OneClickViewAuthFailed", map);

                if (listener != null) {
                    listener.onLoadingChanged(false);
                }

                authnHelper.quitAuthActivity();
                Logger.warn(TAG, "processLoginAuth: result code: " + authResult.getResultCode());
            }

        }
    };

    /**
     * 用取到的token唤起登录
     */
    private void launchLogin(String token) {

        // Prefers the current Activity from ActivityStack, then the platform context if it is an
        // Activity; if neither exists, the token is dropped after logging.
        Activity activity = ActivityStack.getInstance().getCurrentActivity();
        if (activity == null) {
            Context c = CorePlatform.getInstance().getContext();
            if (c instanceof Activity) {
                activity = (Activity) c;
            }
        }

        Log.i(TAG, "sdkLogin: " + activity);
        if (activity != null) {
            new OneClickLoginTask(activity, token, fromStartPage).execute();
        } else {
            Log.e(TAG, "sdkLogin: " + "activity is null");
        }
    }

    /**
     * Joins the non-empty description fields with "_". Example: desc "a", resultDesc "b",
     * resultString "" gives "a_b_"; desc "a", resultDesc "", resultString "c" gives "a_c"; all
     * empty gives "".
     */
    private String buildFailReason(AuthResult authResult) {
        String desc = authResult.getDesc();
        if (TextUtils.isEmpty(desc)) {
            desc = "";
        } else {
            desc = desc + "_";
        }
        String resultDesc = authResult.getResultDesc();
        if (TextUtils.isEmpty(resultDesc)) {
            resultDesc = "";
        } else {
            resultDesc = resultDesc + "_";
        }
        String resultString = authResult.getResultString();
        if (TextUtils.isEmpty(resultString)) {
            resultString = "";
        }
        return desc + resultDesc + resultString;
    }

    /**
     * Order matters: context and the id/key must be set before initAuthSdk, which reads context
     * and builds the theme from it.
     */
    public void init(Activity activity) {
        activityRef = new WeakReference<>(activity);

        context = activity.getApplicationContext();

        appId = SdkConfig.getInstance().getAdTitle(activity);
        appKey = SdkConfig.getInstance().getAdContent(activity);

        initAuthSdk();

        registerActivityCallbacks();
    }

    private void initAuthSdk() {
        // SDK debug logging follows the app Logger's debug flag.
        GenAuthnHelper.setDebugMode(Logger.isDebug());

        authnHelper = GenAuthnHelper.getInstance(context);
        // 设置接口请求超时时间
        authnHelper.setOverTime(4000);

        // Called when the SDK's auth page loads. The dialog is dismissed for any result code, but
        // tracking, density adaptation and button restyling happen only for the code checked
        // below.
        authnHelper.setPageInListener(new GenLoginPageInListener() {
            @Override
            public void onLoginPageInComplete(String resultCode, JSONObject jObj) {
                Logger.info(TAG, "onLoginPageInComplete: resultCode = " + resultCode);
                dismissGetInfoDialog();
                if ("200087".equals(resultCode)) {
                    // 一键登录页面加载完成
                    EventTracker.getInstance().track(context, "openOneClickLoginView", CommonParams.getEventParams(context));

                    // The button lookup and density change apply to whichever Activity is on top
                    // when the page reports it has loaded.
                    Activity activity = ActivityStack.getInstance().getTopActivity();
                    if (activity != null) {
                        DensityUtil.adaptDensity((Context) activity);

                        // 获取回调里的登录按钮对象
                        setLoginButtonBackground(activity);
                    }

                    Logger.debug(TAG, "page in: " + (jObj != null ? jObj.toString() : "null"));
                }
            }
        });

        // Runs after authnHelper is assigned, since initThemeConfig ends by pushing the built
        // config into it.
        initThemeConfig();

        Logger.info(TAG, "sdk version : quick_login_android_5.9.6");

    }

    /**
     * Sets the theme parts that do not depend on orientation; setLandscapeLayout or
     * setPortraitLayout adds the content view, offsets and window size later, before each
     * loginAuth.
     */
    private void initThemeConfig() {
        String signInAgree = ResourceUtil.getString(context, "lib_sign_in_to_agree");

        themeConfigBuilder = new GenAuthThemeConfig.Builder()
                // 设置号码栏
                .setNumberSize(24, false)
                .setNumberColor(DrawableUtil.getColor(context, "evdavan_login_text_color"))

                .setLogBtnText(ResourceUtil.getString(context, "lib_one_fast_login"), DrawableUtil.getColor(context, "evdavan_login_btn_text_color"), 15, false)
                .setLogBtnImgPath("evdavan_btn_fast_login_bg")
                .setGenBackPressedListener(new GenBackPressedListener() { //设置物理返回键监听
                    @Override
                    public void onBackPressed() {
                        // The physical back key on the auth page only notifies the listener; it
                        // does not close anything here.
                        Logger.info(TAG, "onBackPressed: ");
                        if (listener != null) {
                            listener.onDismiss();
                        }
                    }
                })
                .setLogBtnClickListener(new GenLoginClickListener() { //设置登录按钮点击回调监听
                    @Override
                    public void onLoginClickStart(Context context, JSONObject jsonObject) {
                        Logger.info(TAG, "onLoginClickStart: " + jsonObject);
                        // The qualified outer field is used because the SDK's context parameter
                        // shadows it; that parameter, not the app context, owns the dialog.
                        String msg = ResourceUtil.getString(OneFastLoginHandler.this.context, "lib_login_tips");
                        showAuthDialog(context, msg);
                    }

                    @Override
                    public void onLoginClickComplete(Context context, JSONObject jsonObject) {
                        // Closes the dialog opened in onLoginClickStart, then tracks the button
                        // click.
                        dismissAuthDialog();

                        EventTracker.getInstance().track(OneFastLoginHandler.this.context, "clickOneClickLoginButton", CommonParams.getEventParams(OneFastLoginHandler.this.context));

                        Logger.info(TAG, "onLoginClickComplete: " + jsonObject);
                    }

                })
                .setPrivacyAlignment(
                        signInAgree + "$$运营商条款$$、示例游戏用户协议和示例游戏个人信息保护政策",
                        "示例游戏用户协议",
                        "https://www.vendor.example/safestatic/contract.html",
                        "示例游戏个人信息保护政策",
                        "https://www.vendor.example/safestatic/privacy.html",
                        "", "", "", "")
                .setCheckTipText("")
                .setGenCheckBoxListener(new GenCheckBoxListener() {  //设置复选框是否选中的状态监听
                    @Override
                    public void onLoginClick(Context mContext, JSONObject object) {

                        // Both the button click and a disagree event are tracked from this
                        // checkbox callback.
                        EventTracker.getInstance().track(context, "clickOneClickLoginButton", CommonParams.getEventParams(context));
                        EventTracker.getInstance().track(context, "disagreeOneClickLoginContract", CommonParams.getEventParams(context));
                    }
                })
                .setGenAuthLoginListener(new GenAuthLoginListener() {
                    @Override
                    public void onAuthLoginListener(Context context, AuthLoginCallBack authLoginCallBack) {
                        // The SDK hands over a callback; login proceeds only if showPrivacyDialog
                        // later calls it with true.
                        showPrivacyDialog(authLoginCallBack);
                    }

                })
                // 隐私条款文字大小与颜色
                .setPrivacyText(11, DrawableUtil.getColor(context, "evdavan_login_privacy_text_color"), DrawableUtil.getColor(context, "evdavan_login_privacy_link_text_color"), false, false)
                .setCheckBoxLocation(0)
                // 自定义协议选择框背景图片
                .setCheckBoxImgPath("evdavan_agree_privacy_checked", "evdavan_agree_privacy_normal", 13, 13);

        // First config has no content view; loginAuth builds and sets the config again with the
        // orientation-specific view.
        authnHelper.setAuthThemeConfig(themeConfigBuilder.build());
    }

    /**
     * Each call adds another listener to ActivityStack; showAgeRating returns early while an
     * overlay already exists.
     */
    private void registerActivityCallbacks() {
        ActivityStack.getInstance().addLifecycleListener(new ActivityStack.LifecycleListener() {
            @Override
            public void onCreate(Activity activity) {
                Logger.info(TAG, "onCreate: " + activity);
            }

            @Override
            public void onResume(Activity activity) {
                Logger.info(TAG, "onResume: " + activity);
                // Paired with removeAgeRating on pause, so the overlay is attached only while an
                // Activity is resumed.
                showAgeRating(activity);
            }

            @Override
            public void onPause(Activity activity) {
                Logger.info(TAG, "onPause: " + activity);
                removeAgeRating();
            }

            @Override
            public void onDestroyed(Activity activity) {
                Logger.info(TAG, "onDestroyed: " + activity);
            }
        });
    }

    /**
     * 创建授权页面
     */
    private View createAuthView() {
        // 获取不到当前的Activity，改用平台Context
        Context tempContext = ActivityStack.getInstance().getCurrentActivity();
        // The inflater context falls back from the current Activity to the platform context to the
        // app context, while resource ids are always resolved with the app context.
        if (tempContext == null) {
            tempContext = CorePlatform.getInstance().getContext();
        }

        Context c = tempContext;
        // 获取不到Activity，用原生Context，Application或者Activity
        if (c == null) {
            c = this.context;
        }

        LayoutInflater inflater = LayoutInflater.from(c);

        // Inflated without a parent, so the layout params below are the only ones the view has.
        View view = inflater.inflate(ResourceUtil.getLayoutId(this.context, "lib_one_fast_auth_layout"), null);

        ((ImageView) view.findViewById(ResourceUtil.getViewId(this.context, "login_logo")))
                .setImageDrawable(DrawableUtil.getDrawable(this.context, "evdavan_logo_328_66"));

        view.setBackground(DrawableUtil.getDrawable(this.context, "evdavan_layout_bg_small_corners"));

        // 充满屏幕
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);

        TextView tvOthers = view.findViewById(ResourceUtil.getViewId(this.context, "login_other_platform"));
        tvOthers.setTextColor(DrawableUtil.getColor(this.context, "evdavan_login_other_text_color"));
        tvOthers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With loginType 2 the SDK page is closed and the top Activity finished before the
                // fast-start screen opens; other types open the start-account fragment and leave
                // the auth page in place.
                if (loginType == 2) {
                    quitAuth(context);

                    ActivityFastStartAccount.startFastLogin(context, fromStartPage, false, false, "one_fast_login");
                } else {
                    ActivityStartAccount.startFastLoginFragment(context, fromStartPage, false, false, "one_fast_login");
                }

                EventTracker.getInstance().track(context, "clickNonOneClickLoginButton", CommonParams.getEventParams(context));
            }
        });

        // Only loginType 0 shows a close button; it dispatches login code 3 to the platform and
        // finishes every Activity in the stack.
        if (loginType == 0) {
            ImageView imageClose = view.findViewById(ResourceUtil.getViewId(this.context, "login_close"));
            imageClose.setImageDrawable(DrawableUtil.getDrawable(this.context, "evdavan_ic_title_close"));
            imageClose.setVisibility(View.VISIBLE);
            imageClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CorePlatform.getInstance().dispatchLoginCode(context, 3);
                    ActivityStack.getInstance().finishAll();
                }
            });
        }

        // Only loginType 2 shows a back button, which just closes the SDK page and the top
        // Activity.
        if (loginType == 2) {
            ImageView imageView = view.findViewById(ResourceUtil.getViewId(this.context, "login_go_back"));
            imageView.setImageDrawable(DrawableUtil.getDrawable(this.context, "evdavan_ic_title_back"));
            imageView.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    quitAuth(context);
                }
            });
        }

        return view;
    }

    /**
     * 一键登录授权流程开始
     */
    public void authorize() {
        // A network type of 1 takes the phone-info step first; any other value, including 0 from a
        // failed read, goes straight to the auth page.
        int networkType = getNetworkType();
        Logger.info(TAG, "authorize: " + networkType);

        if (networkType != 1) {
            loginAuth();
        } else {
            fetchPhoneInfo();
        }
    }

    /**
     * 先取号
     */
    private void fetchPhoneInfo() {
        // The loading dialog is shown after the request starts; tokenListener dismisses it when
        // the 1000 result arrives.
        authnHelper.getPhoneInfo(appId, appKey, tokenListener, 1000);

        String msg = ResourceUtil.getString(context, "lib_getting_info");
        showGetInfoDialog(msg);
    }

    /**
     * 将授权页面显示出来
     */
    private void loginAuth() {
        // Builds or reuses the orientation-specific content view, pushes a fresh config, requests
        // the auth page with code 1001 and shows a loading dialog that tokenListener or the
        // page-in listener dismisses.
        Logger.debug(TAG, "displayLogin: application Orientation = " + context.getResources().getConfiguration().orientation);

        Context c = ActivityStack.getInstance().getCurrentActivity();
        // A FaceActivity on top is not used as the orientation source; the platform context is
        // read instead.
        if (c == null || c instanceof FaceActivity) {
            // 获取不到Activity，用原生Context，Application或者Activity
            c = CorePlatform.getInstance().getContext();
        }

        c = c == null ? this.context : c;
        int currentOrientation = c.getResources().getConfiguration().orientation;
        Logger.debug(TAG, "displayLogin: currentOrientation = " + currentOrientation);
        // The view is rebuilt only when orientation changed. Example: orientation 0 and current
        // portrait (1) builds portrait and stores 1; a second portrait call reuses that view.
        if (currentOrientation != orientation) {
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                setLandscapeLayout();
            } else {
                setPortraitLayout();
            }

            orientation = currentOrientation;
        }

        // Built on every call, so the config always carries the latest content view and offsets.
        authnHelper.setAuthThemeConfig(themeConfigBuilder.build());

        authnHelper.loginAuth(appId, appKey, tokenListener, 1001);

        String msg = ResourceUtil.getString(context, "lib_getting_info");
        showGetInfoDialog(msg);
    }

    /**
     * Inflates a new content view on each call and passes these offsets, margins and window size
     * to the SDK as they are.
     */
    private void setLandscapeLayout() {
        View view = createAuthView();
        themeConfigBuilder
                .setAuthContentView(view)
                .setNumFieldOffsetY(90)
                .setLogBtnOffsetY(140)
                .setLogBtnMargin(43, 43)
                .setPrivacyMargin(43, 43)
                .setPrivacyOffsetY(230)
                .setAuthPageWindowMode(366, 306);
    }

    /**
     * Portrait counterpart of setLandscapeLayout, with its own offsets and window size.
     */
    private void setPortraitLayout() {
        View view = createAuthView();
        themeConfigBuilder
                .setAuthContentView(view)
                .setNumFieldOffsetY(108)
                .setLogBtnOffsetY(158)
                .setLogBtnMargin(31, 31)
                .setPrivacyMargin(31, 31)
                .setPrivacyOffsetY(252)
                .setAuthPageWindowMode(310, 345);
    }

    /**
     * Any earlier dialog is closed first so at most one exists. No dialog is shown if the chosen
     * context is not an Activity or is finishing.
     */
    private void showGetInfoDialog(String message) {
        dismissGetInfoDialog();

        Context c = CorePlatform.getInstance().getContext();
        // For loginType 2 the init Activity, if still alive, owns the dialog instead of the
        // platform context.
        if (loginType == 2 && activityRef != null && activityRef.get() != null) {
            c = activityRef.get();
        }
        if (c instanceof Activity) {
            if (!((Activity) c).isFinishing()) {
                getInfoDialog = DialogFactory.createLoadingDialog(c, message, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissGetInfoDialog();
                    }
                });
                // The owner is recorded so dismissGetInfoDialog can skip dismissing once that
                // Activity is finishing.
                getInfoDialog.setOwnerActivity((Activity) c);
                getInfoDialog.show();
            }
        } else {
            Logger.warn(TAG, "showGetInfoLoadingDialog: " + "fail loginContext is " + c);
        }
    }

    /**
     * Uses the context the SDK passes with the click, so the dialog sits over the SDK's own page
     * when that is an Activity.
     */
    private void showAuthDialog(Context context, String msg) {
        dismissAuthDialog();

        if (context instanceof Activity) {
            if (!((Activity) context).isFinishing()) {
                authDialog = DialogFactory.createLoadingDialog(context, msg, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAuthDialog();
                    }
                });
                authDialog.setOwnerActivity((Activity) context);
                authDialog.show();
            }
        } else {
            Logger.warn(TAG, "showAuthLoadingDialog: " + "fail context is " + context);
        }
    }

    /**
     * The reference is cleared even when dismiss is skipped because the owner is finishing, so a
     * later show starts fresh.
     */
    private void dismissGetInfoDialog() {
        if (getInfoDialog != null && getInfoDialog.isShowing()) {
            Activity activity = getInfoDialog.getOwnerActivity();
            if (activity != null && !activity.isFinishing()) {
                getInfoDialog.dismiss();
            }
        }
        getInfoDialog = null;
    }

    /**
     * Same rule as dismissGetInfoDialog, for the login-click dialog.
     */
    private void dismissAuthDialog() {
        if (authDialog != null && authDialog.isShowing()) {
            Activity activity = authDialog.getOwnerActivity();
            if (activity != null && !activity.isFinishing()) {
                authDialog.dismiss();
            }
        }
        authDialog = null;
    }

    public void setListener(LoginStateListener listener) {
        this.listener = listener;
    }

    /**
     * Any type outside 1 to 3, including 0 from a failed read, keeps the "未知" default.
     */
    public static String getOperatorName(Context context) {
        String operatorName = "未知";
        // 1:移动 2:联通 3:电信
        switch (getOperatorType(context)) {
            case 1:
                operatorName = "中国移动";
                break;

            case 2:
                operatorName = "中国联通";
                break;

            case 3:
                operatorName = "中国电信";
                break;

            default:
                break;
        }

        Logger.info(TAG, "operatorName is " + operatorName);

        return operatorName;
    }

    /**
     * Any exception, such as a null result, a missing key or non-numeric text, leaves the result
     * at 0.
     */
    public static int getOperatorType(Context context) {
        int operatorType = 0;
        try {
            JSONObject networkInfo = GenAuthnHelper.getInstance(context).getNetworkType(context);
            Logger.info(TAG, "getOperator: " + networkInfo.toString());
            operatorType = Integer.parseInt(networkInfo.getString("operatortype"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return operatorType;
    }

    /**
     * 获取网络类型，出错时返回0
     */
    private int getNetworkType() {
        // Same parsing as getOperatorType but for the "networktype" key, read through the instance
        // helper.
        int networkType = 0;
        try {
            JSONObject networkInfo = authnHelper.getNetworkType(context);

            networkType = Integer.parseInt(networkInfo.getString("networktype"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return networkType;
    }

    /**
     * Closes the SDK auth page, then finishes the top Activity unless it is already finishing.
     */
    public static void quitAuth(Context context) {
        GenAuthnHelper.getInstance(context.getApplicationContext()).quitAuthActivity();

        Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * Applies the drawable with the same name given to setLogBtnImgPath directly to the found
     * view; a missing view is skipped and exceptions are only logged.
     */
    private void setLoginButtonBackground(Activity activity) {
        try {
            // 0x4444为授权页登录按钮的ID
            View btnLogin = activity.findViewById(0x4444);
            if (btnLogin != null) {
                btnLogin.setBackground(DrawableUtil.getDrawable(activity, "evdavan_btn_fast_login_bg"));
            }
        } catch (Exception e) {
            Logger.error(TAG, "fin login button failed", e);
        }
    }

    /**
     * Non-null means the overlay is attached; showAgeRating uses this as its guard and
     * removeAgeRating clears it.
     */
    private View ageRatingView;
    private WindowManager windowManager;

    /**
     * Returns without an overlay when one already exists, the asset text is empty, or parsing
     * fails.
     */
    private void showAgeRating(Activity activity) {
        if (ageRatingView != null) {
            return;
        }

        String content = AssetUtil.readAssetText(activity, "wm_age_rating.json");
        if (TextUtils.isEmpty(content)) {
            return;
        }

        RatingInfo ratingInfo = null;
        try {
            ratingInfo = GsonHelper.fromJson(content, RatingInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ratingInfo == null) {
            return;
        }

        // Stored so removeAgeRating removes the view through the same WindowManager it was added
        // to.
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        ageRatingView = LayoutInflater.from(activity).inflate(ResourceUtil.getLayoutId(activity, "lib_view_age_rating"), null);
        ImageView imageView = ageRatingView.findViewById(ResourceUtil.getViewId(activity, "lib_iv_age_rating"));
        setupAgeRatingView(activity, imageView, ratingInfo);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.format = PixelFormat.RGBA_8888;
        // Not focusable, so key input stays with the Activity under the overlay.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Pinned to the bottom end corner and sized to its content.
        lp.gravity = Gravity.END | Gravity.BOTTOM;
        windowManager.addView(ageRatingView, lp);
    }

    private void removeAgeRating() {
        try {
            if (windowManager != null && ageRatingView != null) {
                windowManager.removeView(ageRatingView);
                ageRatingView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only ratings 8, 12 and 16 map to drawables; any other rating passes 0 to setImageResource. A
     * tap opens ActivityContainer with the rating's page URL.
     */
    private void setupAgeRatingView(Context context, ImageView imageView, RatingInfo ratingInfo) {
        int resId = 0;
        switch (ratingInfo.getRating()) {
            case 8:
                resId = ResourceUtil.getDrawableId(context, "lib_age_rating_8");
                break;
            case 12:
                resId = ResourceUtil.getDrawableId(context, "lib_age_rating_12");
                break;
            case 16:
                resId = ResourceUtil.getDrawableId(context, "lib_age_rating_16");
                break;
            default:
                break;
        }
        imageView.setImageResource(resId);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(ActivityContainer.createIntent(context, ratingInfo.getPageUrl()));
            }
        });
    }

    /**
     * With no top Activity it returns without calling back, so the SDK never gets approval.
     * Confirm calls back with true; cancel has no listener and never calls back.
     */
    private void showPrivacyDialog(final AuthLoginCallBack callBack) {
        final Activity activity = ActivityStack.getInstance().getTopActivity();
        if (activity == null) {
            return;
        }

        String confirmText = ResourceUtil.getString(activity, "lib_protocol_agree");
        String cancelText = ResourceUtil.getString(activity, "lib_protocol_disagree");
        AlertTitleDialog.Builder builder = new AlertTitleDialog.Builder(activity,
                ResourceUtil.getStyleId(context, "LibDialog"));
        final AlertTitleDialog dialog = builder.setPositiveButton(confirmText, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callBack != null) {
                    callBack.onAuthLoginCallBack(true);
                }
            }
        }).setNegativeButton(cancelText, null).create();

        // LinkMovementMethod is needed for the ClickableSpans from buildPrivacyText to receive
        // taps; the transparent highlight hides the tap background.
        TextView msgTv = dialog.getMessageTextView();
        msgTv.setLineSpacing(8, 1);
        msgTv.setIncludeFontPadding(false);
        msgTv.setHighlightColor(Color.TRANSPARENT);
        msgTv.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableStringBuilder spannableStringBuilder = buildPrivacyText();
        msgTv.setText(spannableStringBuilder);

        // Android 11 及以上设置半透明状态栏和导航栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        dialog.show();
    }

    /**
     * Builds prefix, then the operator title and "、" when known, then the user agreement, the
     * connector and the policy, each title formatted through lib_title_number. Example: a prefix
     * of length 5 and an operator of length 10 give a span of [5,15), and the next span starts at
     * 16.
     */
    private SpannableStringBuilder buildPrivacyText() {
        Pair<String, String> operatorAgreement = getOperatorAgreement(context);
        String prefix = ResourceUtil.getString(context, "lib_protocol_content_prefix");
        String operator = operatorAgreement.first == null ? null : String.format(ResourceUtil.getString(context, "lib_title_number"), operatorAgreement.first);
        String wm = String.format(ResourceUtil.getString(context, "lib_title_number"), ResourceUtil.getString(context, "lib_wanmei_user_agreement"));
        String and = ResourceUtil.getString(context, "lib_protocol_and");
        String userPolicy = String.format(ResourceUtil.getString(context, "lib_title_number"), ResourceUtil.getString(context, "lib_wanmei_personal_information_policy"));

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(prefix);
        int start = spannableStringBuilder.length();

        // The operator link is left out when the operator is unknown, since its title is null.
        if (operator != null) {
            spannableStringBuilder.append(operator);
            spannableStringBuilder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    ActivityLogin.startWebView(context, operatorAgreement.second);
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(ResourceUtil.getColor(context, "evdavan_login_privacy_link_text_color"));
                }
            }, start, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannableStringBuilder.append("、");
            start = spannableStringBuilder.length();
        }
        spannableStringBuilder.append(wm);
        // Every span uses the same link color without underline; only its target page differs.
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                ActivityLogin.startWebView(context, "https://www.vendor.example/safestatic/contract.html");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(ResourceUtil.getColor(context, "evdavan_login_privacy_link_text_color"));
            }
        }, start, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableStringBuilder.append(and);
        start = spannableStringBuilder.length();

        spannableStringBuilder.append(userPolicy);
        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                ActivityLogin.startWebView(context, "https://www.vendor.example/safestatic/privacy.html");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(ResourceUtil.getColor(context, "evdavan_login_privacy_link_text_color"));
            }
        }, start, spannableStringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableStringBuilder;
    }

    /**
     * Unknown types, including 0 from a failed read, return a pair of two nulls; buildPrivacyText
     * checks only the title.
     */
    public static Pair<String, String> getOperatorAgreement(Context context) {
        int operatorType = getOperatorType(context);
        String title = null, url = null;
        switch (operatorType) {
            case 1:
                title = "中国移动认证服务条款";
                url = "https://wap.cmpassport.com/uni-access/contactCm.html";
                break;
            case 2:
                title = "中国联通认证服务协议";
                url = "https://wap.cmpassport.com/uni-access/contactCu.html";
                break;
            case 3:
                title = "中国电信天翼账号服务条款";
                url = "https://wap.cmpassport.com/uni-access/contactCt.html";
                break;
            default:
                break;
        }
        Pair<String, String> operatorData = new Pair<>(title, url);
        Logger.info(TAG, "OperatorAgreement is " + operatorData);

        return operatorData;
    }

}
