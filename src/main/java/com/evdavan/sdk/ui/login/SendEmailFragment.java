/*
 * Collects an email address for password recovery and, after a background check, moves to the
 * verification step. A tap on the next button checks the network and the address. SendEmailTask
 * then checks the address and requests the recovery mail before switching to
 * PasswordForgotVerificationFragment with the address. The typed text and focus are saved before a
 * configuration change and put back after it. The extra_is_full_screen argument chooses between
 * the full-screen and small dialog sizes.
 */
package com.evdavan.sdk.ui.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.ui.ResponseDialogCallback;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;
import com.evdavan.sdk.util.statusbar.StatusBarUtil;

public class SendEmailFragment extends BaseInputFragment {
    @ViewMapping(str_ID = "lib_account")
    private EditText emailInput;
    @ViewMapping(str_ID = "lib_confirm")
    private Button nextButton;

    /**
     * Holds the typed address across a configuration change. An empty field is stored as empty, so
     * restoring leaves the new field untouched.
     */
    private String savedEmail;
    private boolean hadFocus;
    /**
     * Read once from the arguments in onInitData; it stays false when no arguments are passed.
     */
    private boolean fullScreen;
    @Override
    protected void saveDataBeforeConfigurationChanged() {
        super.saveDataBeforeConfigurationChanged();
        if (!TextUtils.isEmpty(emailInput.getText().toString())) {
            savedEmail = emailInput.getText().toString();
        } else {
            savedEmail = "";
        }
        hadFocus = emailInput.isFocused();
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        super.restoreDataFromLastConfiguration();
        if (!TextUtils.isEmpty(savedEmail)) {
            emailInput.setText(savedEmail);
        }
        if (hadFocus) {
            emailInput.requestFocus();
        }
    }

    @Override
    protected void onInitData() {
        super.onInitData();
        setIsSameLayoutBetweenLandAndPort(false);
        if(getArguments() != null){
            fullScreen = getArguments().getBoolean("extra_is_full_screen" , false);
        }
        if(fullScreen){
            setFragmentSize(FULL_FRAGMENT_DIALOG);
        }else{
            setFragmentSize(SMALL_FRAGMENT_DIALOG_CORNERS);
        }
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("SendEmailOrPhoneFragment4_1"));
    }

    @Override
    protected View onInitView(View rootView) {
        // Reads fullScreen, so onInitData must have run before this.
        setupFullScreen();
        View view = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_send_email"), null);
        ViewInjector.injectViews(this, view);
        bindListeners();
        return view;
    }

    private void setupFullScreen() {
        if(fullScreen){
            setSupportFullScreenStatusBar();
            StatusBarUtil.applyFullScreen(mActivity);
        }
    }

    private void bindListeners() {
        EventTracker.getInstance().trackEvent(mContext,1,"openEvdaVanEmailFindPwdView", CommonParams.getDefaultParams());

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = emailInput.getText().toString().trim();
                // checkNetwork runs first, so without a network the address is not validated and
                // no format toast appears.
                if (NetworkUtil.getInstance(mContext).checkNetwork() && isValidEmail(email)) {
                    EventTracker.getInstance().trackEvent(SendEmailFragment.this.mContext,1,"clickEvdaVanEmailNextButton", CommonParams.getDefaultParams());

                    SendEmailTask task = new SendEmailTask(email);
                    task.execute();
                }
            }
        });

        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 删除“. com”中多出的空格
                if (s.toString().contains(". com")) {
                    int index = s.toString().indexOf(". com");
                    s.delete(index +1, index + 2);
                }
            }
        });
    }

    private boolean isValidEmail(String email) {
        // Empty input and a malformed address each show their own message. The caller has already
        // trimmed the input.
        if (TextUtils.isEmpty(email)) {
            ToastUtil.show(mContext, getResString("SendEmailOrPhoneFragment_7"));
            return false;
        } else if(!StringUtils.isEmail(email)){
            ToastUtil.show(mContext, getResString("lib_email_format_incorrect"));
            return false;
        }
        return true;
    }

    private class SendEmailTask extends ResponseDialogCallback {
        private final String email;

        public SendEmailTask(String email) {
            super(SendEmailFragment.this.mContext, SendEmailFragment.this.getResString("SendEmailOrPhoneFragment_10"));
            this.email = email;
        }

        @Override
        protected StandardBaseResult runInBackground(Object... params) {
            ApiClient client = new ApiClient(SendEmailFragment.this.mContext);
            // Code 10008 from checkEmail leads to the recovery-mail request, whose result replaces
            // the check's. Code 0 is rewritten to code 1 with a local message, so it is not passed
            // on as 0. Any other code is returned as the check gave it.
            StandardBaseResult baseResult = client.checkEmail(email);

            if (baseResult.getCode() == 10008) {
                baseResult = client.sendFindPasswordEmail(email);
            } else if (baseResult.getCode() == 0) {
                baseResult.setCode(1);
                baseResult.setMessage(SendEmailFragment.this.getResString("SendEmailOrPhoneFragment_11"));
            }
            return baseResult;
        }

        @Override
        protected void onTaskResult(StandardBaseResult result) {
            // The verification page receives the address under account, with findpwd as the code
            // type.
            Bundle bundle = new Bundle();
            bundle.putString("account", email);
            bundle.putString("dfgaEmailAuthCodeType", "findpwd");
            switchFragment(PasswordForgotVerificationFragment.class, bundle);
        }
    }
}
