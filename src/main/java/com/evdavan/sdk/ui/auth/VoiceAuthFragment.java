/*
 * Shows a dialog in which the signed-in user confirms their phone number with a code delivered by
 * voice call. onInitData loads the account, the auth listener and the optional qr_value argument.
 * onInitView inflates and injects the views and binds the listeners, and onInitViewData refreshes
 * the displayed number and restores the send button state. Tapping confirm requires the protocol
 * box to be checked, shows a tip for two seconds, and sends the voice code; on success a 60-second
 * countdown locks the button. Once the code is fully entered it is verified, and success reports
 * AuthType.MOBILE to the listener and finishes the activity. Closing reports a cancel instead.
 */
package com.evdavan.sdk.ui.auth;

import android.content.Context;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.lite.params.AuthType;
import com.evdavan.sdk.manager.UserAuthManager;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.net.ResultCallback;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.ResponseDialogCallback;
import com.evdavan.sdk.ui.login.ActivityLogin;
import com.evdavan.sdk.ui.login.page.LoginNetworkHelper;
import com.evdavan.sdk.ui.view.ProtocolTextView;
import com.evdavan.sdk.ui.view.VerifyCodeView;
import com.evdavan.sdk.util.DensityUtil;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

public class VoiceAuthFragment extends BaseFragment {

    @ViewMapping(str_ID = "ivClose")
    private ImageView closeIcon;

    @ViewMapping(str_ID = "tvNumber")
    private TextView numberText;

    @ViewMapping(str_ID = "vcvAuthCode")
    private VerifyCodeView authCodeView;
    @ViewMapping(str_ID = "tvVoiceAuthCodeTips")
    private TextView voiceTipsText;

    @ViewMapping(str_ID = "btnConfirm")
    private Button confirmButton;

    @ViewMapping(str_ID = "llUserProtocolLayout")
    private ViewGroup protocolLayout;
    @ViewMapping(str_ID = "cbUserProtocol")
    private CheckBox protocolCheckBox;
    @ViewMapping(str_ID = "tvUserProtocol")
    private ProtocolTextView protocolText;

    /**
     * Taken from the qr_value argument, and null when there are no arguments. It is passed as the
     * last argument of verifyAuthCode.
     */
    private String qrValue;
    private CountDownTimer countDownTimer;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the creating thread.
     * It is used only to hide the tip after a delay.
     */
    private final Handler handler = new Handler();

    /**
     * Stays true unless saveDataBeforeConfigurationChanged records a disabled button.
     * onInitViewData reads it to decide whether to restart the countdown.
     */
    protected boolean buttonEnabled = true;
    private Account account;
    private EvdavanPlatform.OnAuthListener authListener;

    /**
     * Account and listener are read once here. Later requests reuse the same account even if the
     * signed-in account changes.
     */
    @Override
    protected void onInitData() {
        super.onInitData();
        setFragmentSize(AUTH_FRAGMENT_DIALOG_CORNERS);
        account = CorePlatform.getInstance().getCurrentAccount(mContext);
        authListener = UserAuthManager.getInstance().getAuthListener();

        if (getArguments() != null) {
            qrValue = getArguments().getString("qr_value");
        }
    }

    @Override
    protected View onInitView(View convertView) {
        // Inflated with a null parent, so the layout's root layout params are not applied here.
        View rootView = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_auth_voice_layout"), null);
        // Injection must come before bindListeners, because bindListeners uses the injected view
        // fields.
        ViewInjector.injectViews(this, rootView);
        bindListeners();
        return rootView;
    }

    @Override
    protected void onInitViewData() {
        super.onInitViewData();
        loadUserInfo();
        // After a configuration change with the button disabled, the countdown starts again from a
        // full 60 seconds, not from the time that was left.
        if (buttonEnabled) {
            confirmButton.setEnabled(true);
            confirmButton.setText(getResString("lib_auth_voice_send_auth_code"));
        } else {
            confirmButton.setEnabled(false);
            startCountdown();
        }
    }

    private void loadUserInfo() {
        // On failure the number text keeps its layout value and the error is only logged.
        LoginNetworkHelper.refreshAccount(mContext, account.getUserId(), account.getToken(), new ResultCallback<Account>() {
            @Override
            public void onSuccess(Account result) {
                numberText.setText(result.getShowCellphone());
            }

            @Override
            public void onError(int code, String message) {
                Logger.e("SmsVoiceAuthFragment", "getUserInfo onFail: " + code + message);
            }
        });
    }

    private void bindListeners() {
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the protocol checkbox checked, nothing is sent and only a toast is
                // shown.
                if (!isProtocolChecked()) {
                    ToastUtil.show(mActivity, getResString("lib_please_check_terms"));
                    return;
                }

                // The previous input is cleared, and input stays disabled for 2000 ms while the
                // tip shows. hideTipsRunnable re-enables it.
                authCodeView.clear();
                voiceTipsText.setVisibility(View.VISIBLE);
                authCodeView.setEnabled(false);
                handler.postDelayed(hideTipsRunnable, 2000);

                // With no network the tip still appears, but no code is sent and the button is not
                // locked.
                if (NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
                    new ResendAuthCodeTask().execute();
                }
            }
        });

        authCodeView.setInputCompleteListener(new VerifyCodeView.InputCompleteListener() {
            @Override
            public void invalidContent() {

            }

            @Override
            public void inputComplete() {
                // Trimmed content is checked. A blank code shows a toast, and a non-blank code is
                // verified only when the network is available.
                if (!StringUtils.isEmptyValue(authCodeView.getEditContent().trim())) {
                    if (NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
                        new VerifyAuthCodeTask(authCodeView.getEditContent().trim()).execute();
                    }
                } else {
                    ToastUtil.show(mContext, getResString("lib_auth_code_null"));
                }
            }
        });

        // Enlarges the touch area of the protocol checkbox
        protocolCheckBox.post(new Runnable() {
            @Override
            public void run() {
                // The rectangle sits at the top-left of protocolLayout and is 45 by 40 dp,
                // converted to pixels. Taps inside it go to the checkbox.
                Rect rect = new Rect(0, 0, DensityUtil.dpToPx(mContext, 45), DensityUtil.dpToPx(mContext, 40));
                // This runs inside post so that it happens after the views are attached and laid
                // out.
                protocolLayout.setTouchDelegate(new TouchDelegate(rect, protocolCheckBox));
            }
        });
        protocolText.setProtocolClickListener(new ProtocolTextView.OnProtocolClickListener() {
            @Override
            public void onProtocolClick(String url) {
                ActivityLogin.startWebView(mContext, url);
            }
        });
    }

    private boolean isProtocolChecked() {
        return protocolCheckBox.isChecked();
    }

    private final Runnable hideTipsRunnable = new Runnable() {
        @Override
        public void run() {
            voiceTipsText.setVisibility(View.GONE);
            authCodeView.setEnabled(true);
        }
    };

    /**
     * The base back handling runs first, then the listener is told the MOBILE auth was cancelled.
     * The close icon takes this same path.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (authListener != null) {
            authListener.onAuthCancel(AuthType.MOBILE);
        }
    }

    /**
     * Verifies the entered code under a dialog showing the verifying text. Success ends the whole
     * activity.
     */
    private class VerifyAuthCodeTask extends ResponseDialogCallback {

        private final String authCode;

        @Override
        protected Object doRequest(Object[] params) {
            return requestVerify(params);
        }

        public VerifyAuthCodeTask(String authCode) {
            super(mContext, getResString("lib_send_auth_code_verifying"));
            this.authCode = authCode;
        }

        protected StandardBaseResult<?> requestVerify(Object... params) {
            final ApiClient apiClient = new ApiClient(mContextRef.get());
            // Sends the account, its phone and the code, together with the fixed values 17 and "1"
            // and qrValue.
            return apiClient.verifyAuthCode(account, account.getPhone(), authCode,
                    17, "1", qrValue);
        }

        @Override
        protected void onSuccess(StandardBaseResult<?> result) {
            if (authListener != null) {
                authListener.onAuthSuccess(AuthType.MOBILE);
            }
            // The activity is finished after the listener is notified, so the listener runs while
            // the fragment still exists.
            finishActivity();
        }

        @Override
        protected void onFailure(StandardBaseResult<?> result) {
            Context context = mContextRef.get();
            if (context != null) {
                // An empty server message falls back to the generic verify-failed string. Nothing
                // is shown if the context has been released.
                if (TextUtils.isEmpty(result.getMessage())) {
                    ToastUtil.show(context, getResString("lib_send_auth_code_verify_failed"));
                } else {
                    ToastUtil.show(context, result.getMessage() + "");
                }
            }
        }
    }

    /**
     * Requests a voice code for the account's phone using the same value 17 as verification. No
     * failure override exists here, so a send failure leaves the button enabled.
     */
    private class ResendAuthCodeTask extends ResponseDialogCallback {

        @Override
        protected Object doRequest(Object[] params) {
            return requestSend(params);
        }

        public ResendAuthCodeTask() {
            super(mContext, "", false);
        }

        protected StandardBaseResult<?> requestSend(Object... params) {
            final ApiClient apiClient = new ApiClient(mContextRef.get());
            return apiClient.sendVoiceCode(account, account.getPhone(), 17);
        }

        @Override
        protected void onSuccess(StandardBaseResult<?> result) {
            super.onSuccess(result);
            // The button is disabled and the countdown starts only after a successful send.
            confirmButton.setEnabled(false);
            startCountdown();
        }
    }

    public void startCountdown() {
        // Any running timer is cancelled first, so only one timer ever updates the button.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // Runs for 60000 ms and ticks every 1000 ms. The text uses integer division, so remainTime
        // 45300 gives 45300 / 1000 = 45 and shows "45s".
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long remainTime) {
                confirmButton.setText(remainTime / 1000 + "s");
            }

            @Override
            public void onFinish() {
                // When the timer finishes, the button is enabled again and its send label is
                // restored.
                confirmButton.setEnabled(true);
                confirmButton.setText(getResString("lib_auth_voice_send_auth_code"));
            }
        };
        countDownTimer.start();
    }

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        super.saveDataBeforeConfigurationChanged();
        // Records whether the button is enabled so that the rebuilt view can restore the countdown
        // state.
        buttonEnabled = confirmButton.isEnabled();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer here stops ticks and the finish callback from touching
        // confirmButton after the fragment is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

}
