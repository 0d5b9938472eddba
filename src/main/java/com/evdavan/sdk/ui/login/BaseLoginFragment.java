/*
 * Shared base for login screens that turns taps on login-method buttons into the matching login
 * flow. loadPlatforms reads the enabled method codes from AppPreferences and keeps only those
 * AccountManager allows. Subclasses tag each button with its code and attach
 * platformClickListener. A tap logs an event and asks isLoginAllowed. If allowed, the flow starts
 * at once; if not, a protocol dialog appears, and its agree button calls onProtocolAgreed and then
 * starts the same flow. Third-party codes also need a one-time sensitive-info consent stored in
 * AppPreferences before LiteLoginManager.login runs, and activity results are passed back to
 * LiteLoginManager.
 */
package com.evdavan.sdk.ui.login;

import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.evdavan.pay.common.VersionInfo;
import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.SdkConfig;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.common.ThirdPlatform;
import com.evdavan.sdk.lite.LiteLoginManager;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.manager.AppPreferences;
import com.evdavan.sdk.ui.view.AlertTitleDialog;
import com.evdavan.sdk.util.DensityUtil;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ResourceUtil;
import com.evdavan.sdk.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录界面的基类，在这个地方实现各种第三方的登录逻辑
 */
public abstract class BaseLoginFragment extends BaseInputFragment {
    /**
     * Used only as the log tag in onActivityResult.
     */
    private static final String TAG = BaseLoginFragment.class.getCanonicalName();

    /**
     * 点击超过20次后会显示当前SDK的版本号并开启调试模式
     */
    private int debugTapCount = 0;

    //登录方式的开关信息
    protected int[] platforms = null;

    /**
     * 读取登录方式列表，并过滤掉不支持的登录方式
     */
    protected void loadPlatforms() {
        //读取平台登录方式开关设置
        platforms = AppPreferences.getInstance().getLoginOptionConfig(mContext);
        // When the preference lookup returns null, platforms stays null rather than an empty
        // array, so users of the field must check for null.
        if (platforms == null) {
            return;
        }
        // Keeps the stored order and drops rejected codes. For example, {0, 13, 7} becomes {0, 13}
        // if AccountManager rejects 7.
        final List<Integer> loginTypeCodes = new ArrayList<>();
        for (int code : platforms) {
            if (AccountManager.isAllowedCode(code)) {
                loginTypeCodes.add(code);
            }
        }

        // Rebuilds the array sized exactly to the kept codes. If every code is rejected the result
        // has length 0, not null.
        platforms = new int[loginTypeCodes.size()];
        for (int i = 0; i < loginTypeCodes.size(); i++) {
            platforms[i] = loginTypeCodes.get(i);
        }
    }

    /**
     * When isLoginAllowed is false, the protocol dialog is shown and its agree button continues
     * the flow. Callers therefore start the login themselves only on a true result, so it never
     * starts twice.
     */
    private boolean checkProtocolAndLogin(String loginTypeName, int loginTypeCode) {
        boolean isAllowed = isLoginAllowed(loginTypeName);
        if (!isAllowed) {
            showProtocolDialog(loginTypeCode);
        }
        return isAllowed;
    }

    /**
     * 判断该登录方式是否可以直接登录，返回false时会先弹出协议对话框
     *
     * @param code 登录方式
     */
    protected boolean isLoginAllowed(String code) {
        // The base always allows direct login. An override returning false sends every button
        // through the protocol dialog first.
        return true;
    }

    /**
     * 连续点击该view超过20次后显示SDK版本号并开启调试模式
     *
     * @param bottomLine 要处理的view
     */
    protected void bindDebugTrigger(View bottomLine) {
        // A null view is rejected with IllegalArgumentException instead of failing later.
        if (bottomLine == null) {
            throw new IllegalArgumentException();
        }
        bottomLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps 1 to 20 only count. The 21st tap shows the SDK version, enables debug mode
                // and resets the counter, so another 21 taps are needed to trigger it again. The
                // count lives in the fragment instance and restarts with a new one.
                if (debugTapCount < 20) {
                    debugTapCount++;
                } else {
                    ToastUtil.show(mContext, VersionInfo.getSdkVersion());
                    EvdavanPlatform.getInstance().setDebugMode(mContext, true);
                    debugTapCount = 0;
                }
            }
        });
    }

    /**
     * 跳转到第三方登录的界面
     *
     * @param loginTypeCode 要跳转的界面的类型
     */
    protected void loginThirdPlatform(final short loginTypeCode) {
        // The flag is saved by the sensitive-info dialog's agree button. Once it is true, later
        // third-party logins start without the dialog.
        boolean isThirdLoginSensitiveInfoCheckSkip = AppPreferences.getInstance().isThirdLoginProtocolAccepted(mContext);
        if (isThirdLoginSensitiveInfoCheckSkip) {
            startThirdPartyLogin(loginTypeCode);
        } else {
            showSensitiveInfoDialog(loginTypeCode);
        }
    }

    private void startThirdPartyLogin(short loginTypeCode) {
        // Maps 13 to WEIXIN, 1 to QQ, 2 to SINA and 19 to TAPTAP, all with false as the third
        // argument. Any other code starts nothing.
        if (loginTypeCode == 13) {
            LiteLoginManager.getInstance().login(mActivity, ThirdPlatform.WEIXIN, false);
        } else if (loginTypeCode == 1) {
            LiteLoginManager.getInstance().login(mActivity, ThirdPlatform.QQ, false);
        } else if (loginTypeCode == 2) {
            LiteLoginManager.getInstance().login(mActivity, ThirdPlatform.SINA, false);
        } else if (loginTypeCode == 19) {
            LiteLoginManager.getInstance().login(mActivity, ThirdPlatform.TAPTAP, false);
        }
    }

    private void showSensitiveInfoDialog(final short loginTypeCode) {

        // Title, message and button texts are resolved from string resources by name.
        String title = getResString("lib_tips_third_login_sensitive_info_title");
        String message = getResString("lib_tips_third_login_sensitive_info_message");

        String confirmText = getResString("lib_serve_terms_agree");
        String cancelText = getResString("lib_serve_terms_disagree");

        AlertTitleDialog dialog = new AlertTitleDialog.Builder(mContext, getResStyleId("LibDialog"))
                .setAlertTitle(title)
                .setAlertMessage(message)
                .setPositiveButton(confirmText, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Consent is saved before the login starts, so later calls to
                        // loginThirdPlatform skip this dialog. The negative button has no
                        // listener, so declining starts nothing and saves nothing.
                        AppPreferences.getInstance().saveThirdLoginProtocolStatus(mContext, true);
                        startThirdPartyLogin(loginTypeCode);
                    }
                })
                .setNegativeButton(cancelText, null)
                .create();
        // The window is adapted only when SdkConfig.shouldShowFastLogin is true; the protocol
        // dialog does the same check.
        if (SdkConfig.getInstance().shouldShowFastLogin(mContext)) {
            DensityUtil.adaptWindow(dialog.getWindow());
        }
        dialog.show();
    }

    /**
     * Each button's tag must be an Integer login code, because the cast unboxes it. A tag that
     * matches no case leaves the tap without effect.
     */
    protected View.OnClickListener platformClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int loginTypeCode = (int) v.getTag();
            // Read once per tap and passed to ActivityLogin.start for the email and native flows.
            boolean showFastLogin = SdkConfig.getInstance().shouldShowFastLogin(mContext);
            switch (loginTypeCode) {
                // The QR-code path closes the current activity before starting
                // ActivityStartAccount with QrCodeLoginFragment. It sends no tracking event.
                case -100: //二维码登录的点击事件
                    boolean isQrCodeLoginAllowed = checkProtocolAndLogin(CommonParams.LOGIN_TYPE_QR_CODE, loginTypeCode);
                    if (isQrCodeLoginAllowed) {
                        finishActivity();
                        ActivityStartAccount.start(mContext, QrCodeLoginFragment.class);
                    }
                    break;
                // Email and native logins open ActivityLogin directly with their code. The
                // third-party codes go through loginThirdPlatform and its extra consent step.
                case 0://邮箱登录的点击事件
                    EventTracker.getInstance().trackEvent(mContext, 1, "clickEvdaVanEmailLoginButton", CommonParams.getEventParams());
                    boolean isAccountLoginAllowed = checkProtocolAndLogin(CommonParams.LOGIN_TYPE_EMAIL, loginTypeCode);
                    if (isAccountLoginAllowed) {
                        ActivityLogin.start(mContext, EmailLoginFragment.class, (short) 0, showFastLogin);
                    }
                    break;
                case 1: //QQ登陆的点击事件
                    EventTracker.getInstance().trackEvent(mContext, 1, "clickQQLoginButton", CommonParams.getEventParams());
                    boolean isQQLoginAllowed = checkProtocolAndLogin(CommonParams.LOGIN_TYPE_QQ, loginTypeCode);
                    if (isQQLoginAllowed) {
                        loginThirdPlatform((short) 1);
                    }
                    break;
                case 2: //微博登录的点击事件
                    EventTracker.getInstance().trackEvent(mContext, 1, "clickWeiBoLoginButton", CommonParams.getEventParams());
                    boolean isWeiboLoginAllowed = checkProtocolAndLogin(CommonParams.LOGIN_TYPE_WEIBO, loginTypeCode);
                    if (isWeiboLoginAllowed) {
                        loginThirdPlatform((short) 2);
                    }
                    break;
                case 13: //微信登录的点击事件
                    EventTracker.getInstance().trackEvent(mContext, 1, "clickWeChatLoginButton", CommonParams.getEventParams());
                    boolean isWeChatLoginAllowed = checkProtocolAndLogin(CommonParams.LOGIN_TYPE_WECHAT, loginTypeCode);
                    if (isWeChatLoginAllowed) {
                        loginThirdPlatform((short) 13);
                    }
                    break;
                case 19: //TapTap登录的点击事件
                    // Codes 19 and 93 report through trackClick, while the other tracked codes use
                    // trackEvent.
                    EventTracker.getInstance().trackClick(mContext, "clickTaptapLoginButton", CommonParams.getEventParams());
                    boolean isTaptapLoginAllowed = checkProtocolAndLogin(CommonParams.LOGIN_TYPE_TAPTAP, loginTypeCode);
                    if (isTaptapLoginAllowed) {
                        loginThirdPlatform((short) 19);
                    }
                    break;
                case 93: // 原生账号登录的点击事件
                    EventTracker.getInstance().trackClick(mContext, "clickNativeWanmeiLoginButton", CommonParams.getEventParams());
                    boolean isNativeLoginAllowed = checkProtocolAndLogin(CommonParams.LOGIN_TYPE_NATIVE, loginTypeCode);
                    if (isNativeLoginAllowed) {
                        ActivityLogin.start(mContext, NativeLoginFragment.class, (short) 93, showFastLogin);
                    }
                    break;
            }
        }
    };

    /**
     * The agree button repeats the routing of platformClickListener for the same code, without a
     * tracking event and without asking isLoginAllowed again. Third-party codes still pass through
     * the sensitive-info consent in loginThirdPlatform.
     */
    private void showProtocolDialog(final int loginTypeCode) {
        String confirmText = getResString("lib_protocol_agree");
        String cancelText = getResString("lib_protocol_disagree");
        AlertTitleDialog dialog = new AlertTitleDialog.Builder(mContext, getResStyleId("LibDialog"))
                .setPositiveButton(confirmText, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The hook runs before any flow starts, so a subclass can record the
                        // agreement first.
                        onProtocolAgreed(true);
                        boolean showFastLogin = SdkConfig.getInstance().shouldShowFastLogin(mContext);
                        switch (loginTypeCode) {
                            case -100:
                                finishActivity();
                                ActivityStartAccount.start(mContext, QrCodeLoginFragment.class);
                                break;
                            case 2:
                                loginThirdPlatform((short) 2);
                                break;

                            case 13:
                                loginThirdPlatform((short) 13);
                                break;

                            case 1:
                                loginThirdPlatform((short) 1);
                                break;

                            case 19:
                                loginThirdPlatform((short) 19);
                                break;

                            case 0:
                                ActivityLogin.start(mContext, EmailLoginFragment.class, (short) 0, showFastLogin);
                                break;

                            case 93:
                                ActivityLogin.start(mContext, NativeLoginFragment.class, (short) 93, showFastLogin);
                                break;

                            // Codes outside the routed set only trigger onProtocolAgreed.
                            default:
                                break;
                        }
                    }
                })
                .setNegativeButton(cancelText, null)
                .create();
        // LinkMovementMethod lets the ClickableSpans in the message receive taps. The transparent
        // highlight hides the background that would otherwise flash on a tapped link.
        TextView messageView = dialog.getMessageTextView();
        messageView.setLineSpacing(8.0F, 1.0F);
        messageView.setIncludeFontPadding(false);
        messageView.setHighlightColor(Color.TRANSPARENT);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
        messageView.setText(buildProtocolText());
        if (SdkConfig.getInstance().shouldShowFastLogin(mContext)) {
            DensityUtil.adaptWindow(dialog.getWindow());
        }
        dialog.show();
    }

    /**
     * Builds the prefix, then the service term, the joining text and then the policy term, with
     * each term formatted through the lib_title_number pattern. Each span starts at the length
     * recorded before its term is appended and ends at the length after. For example, a
     * 10-character prefix and a 6-character term give a span over [10, 16).
     */
    protected SpannableStringBuilder buildProtocolText() {
        String startText = ResourceUtil.getString(mContext, "lib_protocol_content_prefix");

        String numberFormatText = ResourceUtil.getString(mContext, "lib_title_number");
        String serviceText = ResourceUtil.getString(mContext, "lib_wanmei_user_agreement");
        String serviceTerm = String.format(numberFormatText, serviceText);

        String joinText = ResourceUtil.getString(mContext, "lib_protocol_and");

        String policyText = ResourceUtil.getString(mContext, "lib_wanmei_personal_information_policy");
        String policyTerm = String.format(numberFormatText, policyText);

        SpannableStringBuilder contentBuilder = new SpannableStringBuilder();

        contentBuilder.append(startText);
        int serviceTermStart = contentBuilder.length();
        contentBuilder.append(serviceTerm);
        contentBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // Opens the user agreement page through ActivityLogin.startWebView.
                ActivityLogin.startWebView(mContext, "https://www.sdk-vendor.example/safestatic/contract.html");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // Runs after super so that it overrides the default link styling: no underline,
                // and the color comes from a color resource.
                ds.setUnderlineText(false);
                ds.setColor(ResourceUtil.getColor(mContext, "evdavan_login_privacy_link_text_color"));
            }
        }, serviceTermStart, contentBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        contentBuilder.append(joinText);
        int policyTermStart = contentBuilder.length();
        contentBuilder.append(policyTerm);
        contentBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // Opens the personal information policy page through the same web view helper.
                ActivityLogin.startWebView(mContext, "https://www.sdk-vendor.example/safestatic/privacy.html");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(ResourceUtil.getColor(mContext, "evdavan_login_privacy_link_text_color"));
            }
        }, policyTermStart, contentBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return contentBuilder;
    }

    /**
     * Empty in the base; subclasses override it to react when the protocol dialog's agree button
     * is tapped.
     */
    protected void onProtocolAgreed(boolean showDialog) {

    }

    @Override
    public void onBackPressed() {
        ((ActivityStartAccount) mActivity).finishSelf();
        // Runs after the hosting activity is finished. The host must be an ActivityStartAccount,
        // or the cast above fails.
        CorePlatform.getInstance().dispatchLoginCode(mContext, 3);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG, "-->onActivityResult " + requestCode + " resultCode=" + resultCode);
        // Every result is forwarded without filtering requestCode, so LiteLoginManager can
        // complete a third-party login it started.
        LiteLoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
