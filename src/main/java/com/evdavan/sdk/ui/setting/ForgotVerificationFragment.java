/*
 * Lets a user who forgot the password type the verification code sent to the account's email or
 * phone and choose a new password. onInitData reads the account name, the email code type and a
 * numeric code type from the arguments. onInitView inflates the layout, injects the views and
 * calls setupViews, which records an open event, fills in the tips, wires the resend and confirm
 * buttons and normally starts a 60-second countdown that keeps resend disabled. Resend runs
 * SendAuthCodeTask, which restarts the countdown when it completes; confirm checks the inputs
 * before running ResetPasswordTask. resendEnabled, which is saved before configuration changes,
 * and counting decide what the resend button shows when the views are rebuilt.
 */
package com.evdavan.sdk.ui.setting;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.ResponseDialogCallback;
import com.evdavan.sdk.ui.setting.recovery.ResetPasswordTask;
import com.evdavan.sdk.ui.view.EditTextWithClearButton;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.HashMap;

/**
 * 忘记密码:输入验证码界面
 */
public class ForgotVerificationFragment extends BaseFragment {
    /**
     * ViewInjector.injectViews in onInitView fills these annotated fields from the inflated
     * layout, so they are null until onInitView has run.
     */
    @ViewMapping(str_ID = "tvSendPhoneTips")
    private TextView sendPhoneTipsText;
    @ViewMapping(str_ID = "etAuthCode")
    private EditTextWithClearButton authCodeEdit;
    @ViewMapping(str_ID = "btnAgainSend")
    private Button resendButton;
    @ViewMapping(str_ID = "tvSetPasswordTips")
    private TextView setPasswordTipsText;
    @ViewMapping(str_ID = "etInputPwd")
    private EditTextWithClearButton passwordEdit;
    @ViewMapping(str_ID = "etConfirmPwd")
    private EditTextWithClearButton confirmPasswordEdit;
    @ViewMapping(str_ID = "btnConfirm")
    private Button confirmButton;
    /**
     * Only one timer is kept: startCountDown cancels any previous timer before creating a new one,
     * and onDestroy cancels it so ticks stop updating the button once the fragment is destroyed.
     */
    private CountDownTimer countDownTimer;
    private String accountName;
    /**
     * Set from the button's enabled state before a configuration change; when no countdown is
     * running, setupViews shows resend as ready if this is true and starts a fresh countdown if it
     * is false.
     */
    protected boolean resendEnabled = false;
    /**
     * True from the first tick until onFinish; while it is true, setupViews leaves the resend
     * button as the timer set it.
     */
    private boolean counting = false;
    private int authCodeType;
    private String emailAuthCodeType;

    @Override
    protected void onInitData() {
        super.onInitData();
        if (getArguments() != null) {
            accountName = getArguments().getString("account");
            emailAuthCodeType = getArguments().getString("dfgaEmailAuthCodeType");
            // If the argument is absent this defaults to 2, which picks the first title case in
            // onInitTitle.
            authCodeType = getArguments().getInt("auth_code_type", 2);
        }

        setFragmentSize(BIG_FRAGMENT_DIALOG);
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        // Only 2 and 3 set a title; any other value leaves the title unset and logs an error.
        switch (authCodeType) {
            case 2:
                mTitleLayout.setTitle(getResString( "PasswordForgotVerificationFragment_2"));
                break;
            case 3:
                mTitleLayout.setTitle(getResString( "PasswordForgotVerificationFragment_3"));
                break;
            default:
                Log.e("ForgotVerification", "onInitTitle: mAuthCodeType not right is " + authCodeType);
        }
    }

    @Override
    protected View onInitView(View rootView) {
        rootView = mActivity.getLayoutInflater().inflate(
                getResLayoutId("lib_fragment_password_set"), null);
        ViewInjector.injectViews(this, rootView);
        setupViews();
        return rootView;
    }

    private void setupViews() {
        HashMap<String, String> params = CommonParams.createParams(mContext);

        // Whether accountName is an email picks the event name and params; the phone path sends
        // the fixed "10" from getAuthCodeType instead of emailAuthCodeType.
        if (StringUtils.isEmail(accountName)) {
            params.put("email", accountName);
            params.put("type", emailAuthCodeType);
            EventTracker.getInstance().track(mContext, "openEvdaVanEmailCodeView", params);
        } else {
            params.put("type", getAuthCodeType());
            EventTracker.getInstance().track(mContext, "openSmsAuthenticateView", params);
        }
        // The contact shown in the tips comes from the current account's display email or
        // cellphone, not from accountName itself.
        CorePlatform cp = CorePlatform.getInstance();
        Account account = cp.getCurrentAccount(mContext);
        String contact ;
        if(StringUtils.isEmail(accountName)){
            contact = account.getShowEmail();
        }else{
            contact = account.getShowCellphone();
        }
        // Each resource string is used as a format pattern, with the contact as its argument.
        sendPhoneTipsText.setText(String.format(getResString("lib_password_set_send_auth_code_tips"), contact));
        setPasswordTipsText.setText(String.format(getResString("lib_password_set_tips"), contact));

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the old code so the user does not submit it after asking for a new one.
                authCodeEdit.setText("");
                HashMap<String, String> params = CommonParams.createParams(mContext);
                if (StringUtils.isEmail(accountName)) {
                    params.put("email", accountName);
                    params.put("type", emailAuthCodeType);
                    EventTracker.getInstance().track(mContext, "clickResendEmailButton", params);
                } else {
                    params.put("type", getAuthCodeType());
                    EventTracker.getInstance().track(mContext, "clickResendSMSButton", params);
                }
                // When there is no connection, no code is requested and the button keeps its
                // current state.
                if (NetworkUtil.getInstance(mContext).isConnected()) {
                    new SendAuthCodeTask().execute();
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: code not empty, checkPassword (not empty, 6 to 16
                // characters), confirmation not empty, then both passwords equal. The first
                // failure shows one toast and stops, e.g. code "123456" with password "abc" fails
                // on length and shows the _3 message.
                if (!StringUtils.isEmptyValue(authCodeEdit.getText().toString())) {
                    if (checkPassword(passwordEdit.getText().toString())) {
                        if (TextUtils.isEmpty(confirmPasswordEdit.getText().toString())) {
                            ToastUtil.show(mContext, getResString( "PasswordForgotResetPasswordFragment_2"));
                        } else {
                            if (!passwordEdit.getText().toString()
                                    .equals(confirmPasswordEdit.getText().toString())) {
                                ToastUtil.show(mContext, getResString( "lib_password_not_same"));
                            } else {
                                String authCode = authCodeEdit.getText().toString();
                                String password = passwordEdit.getText().toString();
                                if (NetworkUtil.getInstance(mContext).isConnected()) {
                                    // The 10 passed here is the same value getAuthCodeType returns
                                    // for the SMS events.
                                    new ResetPasswordTask(mActivity, accountName,
                                            authCode, password, 10).execute();
                                }
                            }
                        }
                    }
                } else {
                    ToastUtil.show(mContext, getResString( "lib_auth_code_null"));
                }
            }
        });

        // On first open both flags are false, so the button is disabled and the countdown starts
        // right away.
        if (!counting) {
            if (resendEnabled) {
                resendButton.setEnabled(true);
                resendButton.setText(getResString( "lib_send_auth_code_resend"));
            } else {
                resendButton.setEnabled(false);
                startCountDown();
            }
        }
    }

    /**
     * 判断密码
     */
    private boolean checkPassword(String password) {
        // Bounds are inclusive: a 6- or 16-character password passes, while 5 or 17 characters
        // fail.
        if (TextUtils.isEmpty(password)) {
            ToastUtil.show(mContext, getResString( "PasswordForgotResetPasswordFragment_2"));
            return false;
        } else if (password.length() < 6 || password.length() > 16) {
            ToastUtil.show(mContext, getResString( "PasswordForgotResetPasswordFragment_3"));
            return false;
        }
        return true;
    }

    public void startCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // Runs for 60000 ms and ticks every 1000 ms; integer division shows whole seconds left,
        // e.g. 59400 ms becomes "59s".
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                counting = true;
                resendButton.setText(millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
                counting = false;
                resendButton.setEnabled(true);
                resendButton.setText(getResString( "lib_send_auth_code_resend"));
            }
        };
        countDownTimer.start();
    }

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        super.saveDataBeforeConfigurationChanged();
        // Captured so setupViews can show the same button state after the views are rebuilt.
        resendEnabled = resendButton.isEnabled();
    }

    /**
     * Requests a new code in the background and resets the button afterwards; the code is sent by
     * email when accountName is an email and by SMS otherwise.
     */
    private class SendAuthCodeTask extends ResponseDialogCallback {
        public SendAuthCodeTask() {
            super(mContext, "", false);
        }

        // 在后台运行
        @Override
        protected StandardBaseResult<?> requestAuthCode(Object... args) {

            ApiClient ac = new ApiClient(mContext);
            // With no account name nothing is sent and the result is null.
            if (TextUtils.isEmpty(accountName)) {
                return null;
            }
            CorePlatform cp = CorePlatform.getInstance();
            Account account = cp.getCurrentAccount(mContext);
            if (StringUtils.isEmail(accountName)) {
                return ac.sendEmailCode(account, accountName);
            } else {
                return ac.sendSmsCode(account, accountName, 10);
            }
        }

        @Override
        protected void onPostExecute(StandardBaseResult<?> result) {
            // The button is disabled and the countdown restarted whatever the result contains, so
            // the user must wait 60 s before resending.
            super.onPostExecute(result);
            resendButton.setEnabled(false);
            startCountDown();
        }

        @Override
        protected void onCancelled(StandardBaseResult<?> result) {
            super.onCancelled(result);
            // After a cancelled request, resend becomes available at once instead of waiting for a
            // countdown.
            resendButton.setEnabled(true);
            resendButton.setText(getResString( "lib_send_auth_code_resend"));
        }
    }

    private String getAuthCodeType() {
        // Always returns "10", the same code type passed to sendSmsCode and ResetPasswordTask.
        return String.valueOf(10);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
