/*
 * Logs in a known account with a password. The account comes from the arguments and is shown
 * masked, so only the password is typed. The login button starts AccountLoginTask after the empty
 * and network checks pass. The SMS button requests a code and then opens
 * SmsDynamicCodeVerifyFragment whether the request succeeds or fails, marking a failure in the
 * bundle. Password text and focus survive a configuration change through the save and restore
 * hooks.
 */
package com.evdavan.sdk.ui.login;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.pay.common.VersionInfo;
import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.ResponseDialogCallback;
import com.evdavan.sdk.ui.login.page.AccountLoginTask;
import com.evdavan.sdk.ui.view.EditTextWithClearButton;
import com.evdavan.sdk.util.DrawableUtil;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

public class PasswordLoginFragment extends BaseFragment {

    /**
     * Shows only the masked form from StringUtils.maskAccount; the raw value stays in the account
     * field and is what the tasks receive.
     */
    @ViewMapping(str_ID = "lib_account")
    private TextView accountView;
    @ViewMapping(str_ID = "lib_password")
    private EditTextWithClearButton passwordInput;
    @ViewMapping(str_ID = "lib_password_hide_layout")
    private ViewGroup passwordLayout;
    @ViewMapping(str_ID = "lib_password_eye")
    private ImageView passwordEyeIcon;
    @ViewMapping(str_ID = "lib_login_button")
    private Button loginButton;
    @ViewMapping(str_ID = "lib_sms_login_button")
    private Button smsLoginButton;

    private boolean passwordVisible = false;
    /**
     * Set from the account argument and never edited on this screen.
     */
    private String account;
    private String countryId;
    private boolean passwordFocused;
    private String password;

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        // Only the password is captured; restoreDataFromLastConfiguration shows whatever the
        // account field already holds.
        if (!TextUtils.isEmpty(passwordInput.getText())) {
            password = passwordInput.getText().toString();
        } else {
            password = "";
        }
        passwordFocused = passwordInput.isFocused();
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        if (!TextUtils.isEmpty(account)) {
            accountView.setText(StringUtils.maskAccount(account));
        }
        if (!TextUtils.isEmpty(password)) {
            passwordInput.setText(password);
        }
        if (passwordFocused) {
            passwordInput.requestFocus();
        }
    }

    @Override
    protected void onInitData() {
        setIsSameLayoutBetweenLandAndPort(false);
        setFragmentSize(SMALL_FRAGMENT_DIALOG_CORNERS);
        if (getArguments() != null) {
            account = getArguments().getString("account");
            countryId = getArguments().getString("countryId");
        }
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("lib_LocalLoginFragment_user_login"));
    }

    @Override
    protected View onInitView(View root) {
        setBackgroundTransparent();
        View v = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_local_login"), null);
        ViewInjector.injectViews(this, v);
        initListeners();
        return v;
    }

    private void initListeners() {
        EventTracker.getInstance().trackEvent(mContext, 1, "openPwdLoginView", CommonParams.create());
        if (!TextUtils.isEmpty(account)) {
            accountView.setText(StringUtils.maskAccount(account));
        }
        passwordInput.updateClearDrawable(DrawableUtil.getDrawable(mContext, "evdavan_ic_input_clear"));
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.getInstance().trackEvent(mContext, 1, "clickPwdLoginButton", CommonParams.create());
                // The account is read from the field, not from accountView, because the view only
                // holds the masked text.
                String account = PasswordLoginFragment.this.account;
                String password = passwordInput.getText().toString().trim();
                // An account equal to this literal shows the SDK version in a toast and returns
                // before any validation or request.
                if ("00000000000".equals(account)) {
                    ToastUtil.show(mContext, VersionInfo.getSdkVersion());
                    return;
                }
                // The password is trimmed, so one made only of spaces counts as empty.
                if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                    ToastUtil.show(mContext, getResString("lib_account_or_password_not_null"));
                    return;
                }
                if (NetworkUtil.getInstance(mContext).checkNetwork()) {
                    new AccountLoginTask(mActivity, account, password).execute();
                }
            }
        });
        passwordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!passwordVisible) {
                    // Each branch puts the cursor after the last character once the new input type
                    // is set.
                    passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordVisible = true;
                    passwordEyeIcon.setImageDrawable(DrawableUtil.getDrawable(mContext, "evdavan_password_open"));
                    passwordInput.setSelection(passwordInput.getText().length());
                } else {
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordVisible = false;
                    passwordEyeIcon.setImageDrawable(DrawableUtil.getDrawable(mContext, "evdavan_password_hide"));
                    passwordInput.setSelection(passwordInput.getText().length());
                }
            }
        });
        smsLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.getInstance().trackEvent(mContext, 1, "clickSmsCodeButton", CommonParams.create());
                // No code is requested without network; the click then does nothing further.
                if (NetworkUtil.getInstance(mContext).checkNetwork()) {
                    new SendSmsCodeTask(account).execute(0);
                }
            }
        });
    }

    private class SendSmsCodeTask extends ResponseDialogCallback {

        private final String account;

        public SendSmsCodeTask(String account) {
            super(mContext, getResString("lib_sending"));
            this.account = account;
        }

        @Override
        protected StandardBaseResult doInBackground(Object... params) {
            ApiClient client = new ApiClient(mContext);
            // Uses the account passed at construction, which is the fragment's raw account value.
            return client.sendSmsCode(account, 18);
        }

        @Override
        protected void onSuccess(StandardBaseResult data) {
            Bundle bundle = new Bundle();
            bundle.putString("account", PasswordLoginFragment.this.account);
            // Success and failure both open SmsDynamicCodeVerifyFragment with the account; only
            // the failure path adds auth_code_fail set to true.
            switchFragment(SmsDynamicCodeVerifyFragment.class, bundle);
        }

        @Override
        protected void onFailure(StandardBaseResult<?> data) {
            Bundle bundle = new Bundle();
            bundle.putString("account", PasswordLoginFragment.this.account);
            bundle.putBoolean("auth_code_fail", true);
            switchFragment(SmsDynamicCodeVerifyFragment.class, bundle);
        }
    }
}
