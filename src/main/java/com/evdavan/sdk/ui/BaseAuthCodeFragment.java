/*
 * Drives a verification-code screen for a phone number or email account. Arguments read in
 * onInitData set the account, country and code type, and onInitView inflates the layout, injects
 * the annotated views and wires listeners in setupViews. Subclasses supply the network calls
 * through the abstract request methods, which the three inner callback tasks invoke before
 * updating the resend button and countdown from the outcome. One 60-second CountDownTimer, tracked
 * through countDownTimer and isCountingDown, gates the resend button; it is replaced on each start
 * and cancelled in onDestroy. Entering a complete code triggers verification, whose result is
 * tracked as an event and then handed to onVerifySuccess or onVerifyFinished.
 */
package com.evdavan.sdk.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.annotation.ViewMappingLimit;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.ui.view.VerifyCodeView;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.HashMap;

/**
 * 验证码页面
 */
@ViewMappingLimit
public abstract class BaseAuthCodeFragment extends BaseFragment {

    /**
     * Fields tagged with ViewMapping are assigned by ViewInjector.injectViewsToLimit in
     * onInitView, so they are null until that call and usable only from setupViews onward.
     */
    @ViewMapping(str_ID = "verify_code_root_layout")
    protected ViewGroup rootLayout;

    @ViewMapping(str_ID = "lib_send_phone_tips", type = "id")
    private TextView sendPhoneTipsText;

    @ViewMapping(str_ID = "lib_again_send", type = "id")
    private Button resendButton;

    @ViewMapping(str_ID = "lib_auth_code_view", type = "id")
    private VerifyCodeView verifyCodeView;

    @ViewMapping(str_ID = "lib_send_voice_auth_code_tips", type = "id")
    private TextView sendVoiceTipsText;

    @ViewMapping(str_ID = "lib_receive_voice_auth_code", type = "id")
    protected TextView voiceAuthCodeButton;

    @ViewMapping(str_ID = "lib_receive_auth_code_problem_layout", type = "id")
    private LinearLayout problemLayout;

    @ViewMapping(str_ID = "lib_receive_auth_code_problem", type = "id")
    protected TextView authCodeProblemText;

    @ViewMapping(str_ID = "lib_auth_code_solid_line")
    protected View solidLine;

    protected String dfgaAuthCodeType;

    /**
     * Sent as the type value of every email tracking event; null when the argument is absent.
     */
    protected String dfgaEmailAuthCodeType;

    /**
     * Only one timer is kept: startCountDown cancels and drops the previous one before creating a
     * new one, and onDestroy cancels it.
     */
    private CountDownTimer countDownTimer;

    /**
     * 发送验证码国家ID
     */
    protected String countryId;

    /**
     * 发送验证码目标帐号
     */
    protected String account;

    /**
     * Set on every tick and cleared in onFinish; setupViews checks it so rebuilding the views
     * while a countdown runs neither restarts the timer nor resets the button.
     */
    private boolean isCountingDown = false;

    /**
     * Defaults to 0 when the argument is missing; any nonzero value hides the problem layout in
     * setupViews.
     */
    protected int authCodeType;

    /**
     * Only used to post hideVoiceTipsRunnable 2000 ms after a voice-code click.
     */
    private Handler handler = new Handler();

    /**
     * When true at setup, the resend button is enabled at once instead of starting a countdown;
     * saveDataBeforeConfigurationChanged refreshes it from the button state.
     */
    protected boolean authCodeFailed = false;

    @Override
    protected void onInitData() {
        // Without arguments every field keeps its default: strings null, authCodeType 0 and
        // authCodeFailed false, so a countdown starts on open.
        if (getArguments() != null) {
            dfgaAuthCodeType = getArguments().getString("dfgaAuthCodeType");
            dfgaEmailAuthCodeType = getArguments().getString("dfgaEmailAuthCodeType");
            authCodeType = getArguments().getInt("auth_code_type", 0);
            countryId = getArguments().getString("countryId");
            account = getArguments().getString("account");
            authCodeFailed = getArguments().getBoolean("auth_code_fail", false);
        }
        setFragmentSize(BIG_FRAGMENT_DIALOG);
    }

    @Override
    protected View onInitView(View view) {
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View contentView = inflater.inflate(getLayoutResId(), null);
        // Injection has to come before setupViews, which dereferences the mapped views
        // immediately.
        ViewInjector.injectViewsToLimit(this, contentView);
        setupViews();
        return contentView;
    }

    /**
     * Subclasses can override this to use another layout, but setupViews still uses every mapped
     * field, so that layout needs the same views.
     */
    protected int getLayoutResId() {
        return getResLayoutId("lib_fragment_verification");
    }

    @Override
    protected void goBack(Bundle bundle) {
        super.goBack(bundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here stops ticks that would otherwise keep writing to resendButton after the
        // fragment is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    private void setupViews() {
        HashMap<String, String> keyValueMap = CommonParams.getBaseParams(mContext);
        // The account type picks the event: an email account sends the email key with
        // dfgaEmailAuthCodeType, anything else sends areaCode with getAuthType().
        if (StringUtils.isEmail(account)) {
            keyValueMap.put("email", account);
            keyValueMap.put("type", dfgaEmailAuthCodeType);
            EventTracker.getInstance().trackEventOfType(mContext, 1, "openEvdaVanEmailCodeView", keyValueMap);
        } else {
            keyValueMap.put("areaCode", countryId);
            keyValueMap.put("type", getAuthType());
            EventTracker.getInstance().trackEvent(mContext, "openSmsAuthenticateView", keyValueMap);
        }

        // The problem layout stays visible only for a non-email account with authCodeType 0.
        if (authCodeType != 0 || StringUtils.isEmail(account)) {
            problemLayout.setVisibility(View.GONE);
        }
        // The tips resource holds a format placeholder that receives the masked account, not the
        // raw one.
        sendPhoneTipsText.setText(String.format(getResString("lib_send_authcode_tips_new"),
                StringUtils.maskAccount(account)));
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing first keeps digits of the previous code from being submitted against
                // the new one.
                verifyCodeView.clear();
                HashMap<String, String> keyValueMap = CommonParams.getBaseParams(mContext);
                if (StringUtils.isEmail(account)) {
                    keyValueMap.put("cellphone", account);
                    keyValueMap.put("type", dfgaEmailAuthCodeType);
                    EventTracker.getInstance().trackEventOfType(mContext, 1, "clickResendEmailButton", keyValueMap);
                } else {
                    keyValueMap.put("areaCode", countryId);
                    keyValueMap.put("type", getAuthType());
                    EventTracker.getInstance().trackEvent(mContext, "clickResendSMSButton", keyValueMap);
                }
                // With no network the click is only tracked; no request is sent and the button
                // keeps its current state.
                if (NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
                    new ResendAuthCodeTask().execute();
                }
            }
        });

        voiceAuthCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> keyValueMap = CommonParams.getBaseParams(mContext);
                keyValueMap.put("areaCode", countryId);
                keyValueMap.put("type", String.valueOf(16));
                EventTracker.getInstance().trackEvent(mContext, "clickVoiceSMSButton", keyValueMap);
                // The tip is shown and code entry disabled together; hideVoiceTipsRunnable
                // reverses both after 2000 ms.
                sendVoiceTipsText.setVisibility(View.VISIBLE);
                verifyCodeView.setEnabled(false);
                handler.postDelayed(hideVoiceTipsRunnable, 2000);
                new VoiceAuthCodeTask().execute();
            }
        });

        authCodeProblemText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBrowser("http://support.example/");
                HashMap<String, String> keyValueMap = CommonParams.getBaseParams(mContext);
                keyValueMap.put("areaCode", countryId);
                keyValueMap.put("type", String.valueOf(16));
                EventTracker.getInstance().trackEvent(mContext, "clickSMSQuestionButton", keyValueMap);
            }
        });

        // First open with authCodeFailed false disables the resend button and counts down with
        // enabled true, so the voice button stays usable; with authCodeFailed true the button
        // shows the resend text at once.
        if (!isCountingDown) {
            if (!authCodeFailed) {
                resendButton.setEnabled(false);
                startCountDown(true);
            } else {
                resendButton.setEnabled(true);
                resendButton.setText(getResString("lib_send_auth_code_resend"));
                voiceAuthCodeButton.setEnabled(true);
                setResendEnabled(true);
            }
        }

        verifyCodeView.setInputCompleteListener(new VerifyCodeView.InputCompleteListener() {
            @Override
            public void inputComplete() {
                // The trimmed content decides the path: non-empty hides the keyboard and verifies,
                // empty shows a toast and sends nothing.
                if (!StringUtils.isEmptyValue(verifyCodeView.getEditContent().trim())) {
                    hiddenInputKeyboard();
                    verifyAuthCode(verifyCodeView.getEditContent().trim());
                } else {
                    ToastUtil.showToast(mContext, getResString("lib_auth_code_null"));
                }
            }

            @Override
            public void invalidContent() {

            }
        });
    }

    /**
     * Without network nothing is sent and no callback runs; subclasses may override this to change
     * how a completed code is submitted.
     */
    protected void verifyAuthCode(String authCode) {
        if (NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
            new VerifyAuthCodeTask(authCode).execute();
        }
    }

    protected abstract String getAuthType();

    protected abstract StandardBaseResult<?> requestResendCode(String countryId, String account);

    protected abstract StandardBaseResult<?> requestVerifyCode(String countryId, String account,
                                                               String smsCode);

    /**
     * The default returns null; subclasses that offer voice codes override it to send the request.
     */
    protected StandardBaseResult<?> requestVoiceCode(String countryId, String account) {
        return null;
    }

    protected abstract void onVerifySuccess(StandardBaseResult<?> result, String account);

    /**
     * In the shown code this hook is called only from the verify task's failure path, with the
     * code that was tried.
     */
    protected void onVerifyFinished(StandardBaseResult<?> result, String authCode) {
    }

    /**
     * Returning false suppresses the toast in VerifyAuthCodeTask.showErrorMessage.
     */
    protected boolean shouldShowVerifyError(StandardBaseResult<?> result) {
        return true;
    }

    /**
     * Empty hook called on every tick and on finish so subclasses can mirror the resend state in
     * their own views.
     */
    protected void setResendEnabled(boolean enabled) {
    }

    /**
     * The enabled flag drives only the voice button and setResendEnabled during the countdown;
     * callers disable resendButton themselves. Text is whole seconds truncated, so a tick with
     * 42800 ms left shows 42s.
     */
    public void startCountDown(final boolean enabled) {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                resendButton.setText(millisUntilFinished / 1000 + "s");
                isCountingDown = true;
                if (enabled) {
                    voiceAuthCodeButton.setEnabled(true);
                    setResendEnabled(true);
                } else {
                    voiceAuthCodeButton.setEnabled(false);
                    setResendEnabled(false);
                }
            }

            @Override
            public void onFinish() {
                // On finish the resend text, both buttons and the hook are all restored, so the
                // user can request a code again.
                isCountingDown = false;
                resendButton.setEnabled(true);
                resendButton.setText(getResString("lib_send_auth_code_resend"));
                voiceAuthCodeButton.setEnabled(true);
                setResendEnabled(true);
            }
        };
        countDownTimer.start();
    }

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        super.saveDataBeforeConfigurationChanged();
        // An enabled button means no countdown was running, so a rebuilt view shows the resend
        // text instead of starting a new 60-second countdown.
        authCodeFailed = resendButton.isEnabled();
    }

    /**
     * A successful resend disables the button and counts down with enabled false, keeping the
     * voice button disabled until onFinish; a failure re-enables the button with the resend text.
     */
    private class ResendAuthCodeTask extends ResponseDialogCallback {
        public ResendAuthCodeTask() {
            super(mContext, "", false);
        }

        @Override
        protected StandardBaseResult<?> doRequest(Object... params) {
            return requestResendCode(countryId, account);
        }

        @Override
        protected void onSuccess(StandardBaseResult<?> result) {
            super.onSuccess(result);
            resendButton.setEnabled(false);
            startCountDown(false);
        }

        @Override
        protected void onFailure(StandardBaseResult<?> result) {
            super.onFailure(result);
            resendButton.setEnabled(true);
            resendButton.setText(getResString("lib_send_auth_code_resend"));
        }
    }

    /**
     * Success mirrors ResendAuthCodeTask; there is no failure override, so a failed voice request
     * leaves the buttons as they were.
     */
    private class VoiceAuthCodeTask extends ResponseDialogCallback {
        public VoiceAuthCodeTask() {
            super(mContext, "", false);
        }

        @Override
        protected StandardBaseResult<?> doRequest(Object... params) {
            return requestVoiceCode(countryId, account);
        }

        @Override
        protected void onSuccess(StandardBaseResult<?> result) {
            super.onSuccess(result);
            resendButton.setEnabled(false);
            startCountDown(false);
        }
    }

    /**
     * Holds the entered code so doRequest and the failure hook get the same value; the constructor
     * hands a verifying message to the base callback.
     */
    private class VerifyAuthCodeTask extends ResponseDialogCallback {
        private final String verifyCode;

        public VerifyAuthCodeTask(String authCode) {
            super(mContext, getResString("lib_send_auth_code_verifying"));
            verifyCode = authCode;
        }

        @Override
        protected StandardBaseResult<?> doRequest(Object... params) {
            return requestVerifyCode(countryId, account, verifyCode);
        }

        @Override
        protected void onSuccess(StandardBaseResult<?> result) {
            // The success event carries result 1, and the failure event in onFailure carries
            // result 0 with the same keys, so both outcomes land under one event name.
            HashMap<String, String> keyValueMap = CommonParams.getBaseParams(mContext);
            keyValueMap.put("result", "1");
            if (StringUtils.isEmail(account)) {
                keyValueMap.put("cellphone", account);
                keyValueMap.put("type", dfgaEmailAuthCodeType);
                EventTracker.getInstance().trackEventOfType(mContext, 1, "emailCodeResult", keyValueMap);
            } else {
                keyValueMap.put("areaCode", countryId);
                keyValueMap.put("type", getAuthType());
                EventTracker.getInstance().trackEvent(mContext, "smsCodeResult", keyValueMap);
            }
            onVerifySuccess(result, account);
        }

        @Override
        protected void showErrorMessage(StandardBaseResult<?> result) {
            // Uses the server message when present and falls back to the generic failed string
            // when it is null or empty.
            if (shouldShowVerifyError(result)) {
                if (TextUtils.isEmpty(result.getMessage())) {
                    ToastUtil.showToast(mContext, getResString("lib_send_auth_code_verify_failed"));
                } else {
                    ToastUtil.showToast(mContext, result.getMessage() + "");
                }
            }
        }

        @Override
        protected void onFailure(StandardBaseResult<?> result) {
            super.onFailure(result);

            HashMap<String, String> keyValueMap = CommonParams.getBaseParams(mContext);
            keyValueMap.put("result", "0");
            if (StringUtils.isEmail(account)) {
                keyValueMap.put("cellphone", account);
                keyValueMap.put("type", dfgaEmailAuthCodeType);
                EventTracker.getInstance().trackEventOfType(mContext, 1, "emailCodeResult", keyValueMap);
            } else {
                keyValueMap.put("areaCode", countryId);
                keyValueMap.put("type", getAuthType());
                EventTracker.getInstance().trackEvent(mContext, "smsCodeResult", keyValueMap);
            }
            onVerifyFinished(result, verifyCode);
        }
    }

    protected void openBrowser(String url) {
        // Opens the URL with an ACTION_VIEW intent; any exception, such as no app to handle it, is
        // logged instead of crashing the click handler.
        try {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            startActivity(intent);
        } catch (Exception e) {
            Logger.error("BaseAuthCodeFragment", "openOpenBrowser: ", e);
        }
    }

    // Hides the voice code tip and re-enables code input after the delay
    private Runnable hideVoiceTipsRunnable = new Runnable() {
        @Override
        public void run() {
            sendVoiceTipsText.setVisibility(View.GONE);
            verifyCodeView.setEnabled(true);
        }
    };
}
