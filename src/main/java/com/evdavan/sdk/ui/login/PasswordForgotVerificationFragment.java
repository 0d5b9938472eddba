/*
 * Handles resetting a forgotten password with a code sent by email. It shows the address the code
 * went to and lets the user resend the code. Once the code and a matching new password pass the
 * checks, it starts ResetPasswordTask. A 60-second CountDownTimer keeps the resend button disabled
 * after each send, and countingDown and resendEnabled decide in bindViews whether a rebuilt view
 * starts a fresh countdown or shows the resend label. The timer is cancelled before a new one
 * starts and in onDestroy.
 */
package com.evdavan.sdk.ui.login;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.ResponseDialogCallback;
import com.evdavan.sdk.ui.login.page.ResetPasswordTask;
import com.evdavan.sdk.ui.view.EditTextWithClearButton;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.HashMap;

public class PasswordForgotVerificationFragment extends BaseFragment {

    @ViewMapping(str_ID = "tvSendPhoneTips")
    private TextView sendTipsView;
    @ViewMapping(str_ID = "etAuthCode")
    private EditTextWithClearButton authCodeInput;
    @ViewMapping(str_ID = "btnAgainSend")
    private Button resendButton;
    @ViewMapping(str_ID = "tvSetPasswordTips")
    private TextView setPasswordTipsView;
    @ViewMapping(str_ID = "etInputPwd")
    private EditTextWithClearButton newPasswordInput;
    @ViewMapping(str_ID = "etConfirmPwd")
    private EditTextWithClearButton confirmPasswordInput;
    @ViewMapping(str_ID = "btnConfirm")
    private Button confirmButton;

    /**
     * email comes from the account argument and feeds both tip texts, the tracking events and both
     * requests.
     */
    private String email;
    private String dfgaType;
    /**
     * Copied from the resend button's enabled state before a configuration change; when true,
     * bindViews shows the resend label instead of starting a countdown.
     */
    protected boolean resendEnabled = false;
    /**
     * True from the first timer tick until onFinish; while it is true, bindViews leaves the resend
     * button as the running timer set it.
     */
    private boolean countingDown = false;

    @Override
    protected void onInitData() {
        super.onInitData();
        if (getArguments() != null) {
            email = getArguments().getString("account");
            dfgaType = getArguments().getString("dfgaEmailAuthCodeType");
        }
        setFragmentSize(SMALL_FRAGMENT_DIALOG_CORNERS_NO_SKIN);
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("PasswordForgotVerificationFragment_1"));
    }

    @Override
    protected View onInitView(View root) {
        View v = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_password_forgot"), null);
        ViewInjector.injectViews(this, v);
        bindViews();
        return v;
    }

    private void bindViews() {
        HashMap<String, String> params = CommonParams.fromContext(mContext);
        params.put("email", email);
        params.put("type", dfgaType);
        EventTracker.getInstance().trackDefaultEvent(mContext, "openEvdaVanEmailCodeView", params);
        // Both tip strings are format strings filled with the email address.
        sendTipsView.setText(String.format(getResString("lib_password_set_send_auth_code_tips"), email));
        setPasswordTipsView.setText(String.format(getResString("lib_password_set_tips"), email));
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The code field is cleared before a resend so an old code is not submitted with
                // the new one.
                authCodeInput.setText("");
                HashMap<String, String> params = CommonParams.fromContext(mContext);
                params.put("email", email);
                params.put("type", dfgaType);
                EventTracker.getInstance().trackDefaultEvent(mContext, "clickResendEmailButton", params);
                // Without network nothing is sent and the button stays enabled, since only the
                // task's callbacks change it.
                if (NetworkUtil.getInstance(mContext).checkNetwork()) {
                    new SendEmailCodeTask().execute();
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in a fixed order and stop at the first failure, each with one toast:
                // code present, new password valid, confirmation present, passwords equal. None of
                // these values is trimmed, so spaces count toward length and matching.
                if (StringUtils.isEmptyValue(authCodeInput.getText().toString())) {
                    ToastUtil.show(mContext, getResString("lib_auth_code_null"));
                    return;
                }
                if (!isPasswordValid(newPasswordInput.getText().toString())) {
                    return;
                }

                if (TextUtils.isEmpty(confirmPasswordInput.getText().toString())) {
                    ToastUtil.show(mContext, getResString("PasswordForgotResetPasswordFragment_2"));
                    return;
                }

                if (!newPasswordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
                    ToastUtil.show(mContext, getResString("lib_password_not_same"));
                    return;
                }
                String authCode = authCodeInput.getText().toString();
                String newPassword = newPasswordInput.getText().toString();
                if (NetworkUtil.getInstance(mContext).checkNetwork()) {
                    new ResetPasswordTask(mActivity, email, authCode, newPassword).execute();
                }
            }
        });
        // On first display both flags are false, so the button is disabled and a countdown starts;
        // a rebuilt view while the timer runs changes nothing here.
        if (!countingDown) {
            if (resendEnabled) {
                resendButton.setEnabled(true);
                resendButton.setText(getResString("lib_send_auth_code_resend"));
            } else {
                resendButton.setEnabled(false);
                startCountDown();
            }
        }
    }

    /**
     * Accepts lengths 6 to 16 inclusive: "abc12" (5) is rejected, "abc123" (6) passes, and a
     * 17-character string is rejected with the same toast.
     */
    private boolean isPasswordValid(String password) {
        if (TextUtils.isEmpty(password)) {
            ToastUtil.show(mContext, getResString("PasswordForgotResetPasswordFragment_2"));
            return false;
        }
        if (password.length() < 6 || password.length() > 16) {
            ToastUtil.show(mContext, getResString("PasswordForgotResetPasswordFragment_3"));
            return false;
        }
        return true;
    }

    private CountDownTimer countDownTimer;

    public void startCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // Counts down 60 seconds in one-second ticks. The label shows whole seconds by integer
        // division, so 59500 ms left shows "59s".
        countDownTimer = new CountDownTimer(60 * 1000L, 1000L) {
            @Override
            public void onTick(long leftTimeInMillis) {
                // countingDown is set on a tick, not when the timer starts, so it stays false
                // until the first tick arrives.
                countingDown = true;
                resendButton.setText(leftTimeInMillis / 1000 + "s");
            }

            @Override
            public void onFinish() {
                countingDown = false;
                resendButton.setEnabled(true);
                resendButton.setText(getResString("lib_send_auth_code_resend"));
            }
        };
        countDownTimer.start();
    }

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        super.saveDataBeforeConfigurationChanged();
        // Keeps only the enabled state; bindViews uses it after the view is rebuilt to pick
        // between the resend label and a new countdown.
        resendEnabled = resendButton.isEnabled();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops later ticks and onFinish from touching the button once the fragment is
        // destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    private class SendEmailCodeTask extends ResponseDialogCallback {

        public SendEmailCodeTask() {
            super(mContext, "", false);
        }

        @Override
        protected StandardBaseResult<?> doInBackground(Object... params) {
            ApiClient client = new ApiClient(mContext);
            // With no email the task returns null instead of calling sendEmailCode; how a null
            // result is shown is up to ResponseDialogCallback.
            if (TextUtils.isEmpty(email)) {
                return null;
            }
            return client.sendEmailCode(email);
        }

        @Override
        protected void onSuccess(StandardBaseResult<?> data) {
            super.onSuccess(data);
            // A successful send disables the button and restarts the countdown, and startCountDown
            // cancels any timer still running.
            resendButton.setEnabled(false);
            startCountDown();
        }

        @Override
        protected void onFailure(StandardBaseResult<?> data) {
            super.onFailure(data);
            // On failure the button is re-enabled with the resend label so the user can retry at
            // once.
            resendButton.setEnabled(true);
            resendButton.setText(getResString("lib_send_auth_code_resend"));
        }
    }
}
