/*
 * Lets the signed-in user set a password for the current account or skip that step. The page shows
 * the masked account, a password field with a show/hide toggle, a confirm button and a skip link.
 * Confirm checks the length, then SetPasswordTask sends the password, marks the current account as
 * having one and stores it. Success, a server error with a message and skip all finish through
 * handleSkip, whose outcome depends on the host activity's LoginManager.LoginCondition check.
 * Typed text and focus survive a configuration change through the save and restore hooks.
 */
package com.evdavan.sdk.ui.login;

import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.ResponseDialogCallback;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * 设置新密码
 */
public class SetPasswordFragment extends BaseFragment {
    @ViewMapping(str_ID = "lib_account")
    private TextView accountText;
    @ViewMapping(str_ID = "lib_skip")
    private TextView skipText;
    @ViewMapping(str_ID = "lib_password_eye_layout")
    private LinearLayout passwordEyeLayout;
    @ViewMapping(str_ID = "lib_password")
    private EditText passwordEdit;
    @ViewMapping(str_ID = "lib_password_eye")
    private ImageView passwordEyeImage;
    @ViewMapping(str_ID = "lib_confirm")
    private Button confirmButton;

    /**
     * Account label from the arguments, shown only in masked form.
     */
    private String account;
    /**
     * Flipped by each tap on the eye layout.
     */
    private boolean passwordVisible = false;
    private boolean fullScreen = false;
    /**
     * Set in bindListeners and used as the progress dialog text for SetPasswordTask, which is
     * created only later, by a tap.
     */
    private String dialogTitle;
    /**
     * Typed password kept across a configuration change. Empty input is stored as empty, so
     * restoring leaves the field alone.
     */
    private String savedPassword;
    private boolean hadFocus;
    @Override
    protected void saveDataBeforeConfigurationChanged() {
        super.saveDataBeforeConfigurationChanged();
        if (!TextUtils.isEmpty(passwordEdit.getText().toString())) {
            savedPassword = passwordEdit.getText().toString();
        } else {
            savedPassword = "";
        }
        hadFocus = passwordEdit.isFocused();
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        super.restoreDataFromLastConfiguration();
        if (!TextUtils.isEmpty(savedPassword)) {
            passwordEdit.setText(savedPassword);
        }
        if (hadFocus) {
            passwordEdit.requestFocus();
        }
    }

    @Override
    protected void onInitData() {
        if(getArguments() != null){
            account = getArguments().getString("account");
            // Without arguments, account stays null and the small layout is kept.
            fullScreen = getArguments().getBoolean("extra_is_full_screen" , false);
        }

        if(fullScreen){
            setFragmentSize(FULL_FRAGMENT_DIALOG);
        }
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("SetUserInfoFragment_5"));
    }

    @Override
    protected View onInitView(View rootView) {
        // The host activity must implement LoginManager.LoginCondition. When its check fails, the
        // background is made opaque.
        if(!((LoginManager.LoginCondition)getActivity()).check()){
            setBackgroundNotTransparent();
        }
        setupFullScreen();
        View view = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_reset_password", "layout"), null);
        ViewInjector.injectViews(this, view);
        bindListeners();
        return view;
    }

    private void setupFullScreen() {
        if(fullScreen){
            setSupportFullScreenStatusBar();
        }
    }

    private void bindListeners() {
        HashMap<String,String> map = CommonParams.getContextParams(mContext);
        map.put("source", CommonParams.SET_PASSWORD_SOURCE);
        EventTracker.getInstance().trackEvent(mContext,1,"openSetPwdView", map);

        skipText.setVisibility(View.VISIBLE);
        // The masked account is placed between two resource strings to form the prompt.
        accountText.setText(getResString("lib_is_setting_account") + StringUtils.maskAccount(account) + getResString("lib_is_setting_password"));
        dialogTitle = getResString("SetUserInfoFragment_2");

        passwordEyeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!passwordVisible) {
                    // Changing the input type can move the cursor, so each branch puts it back at
                    // the end of the text.
                    passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordVisible = true;
                    passwordEyeImage.setImageDrawable(getResources().getDrawable(getResDrawableId("lib_password_open")));
                    passwordEdit.setSelection(passwordEdit.getText().length());
                } else {
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordVisible = false;
                    passwordEyeImage.setImageDrawable(getResources().getDrawable(getResDrawableId("lib_password_hide")));
                    passwordEdit.setSelection(passwordEdit.getText().length());
                }
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.getInstance().trackEvent(mContext,1,"clickPwdOkButton", CommonParams.getContextParams(mContext));

                String password = passwordEdit.getText().toString().trim();
                // Validation comes first, so an invalid password shows its message even offline.
                // Only a valid one leads to the network check and the task.
                if (isValidPassword(password) && NetworkUtil.getInstance(mContext).checkNetwork()) {
                    // The task is given the platform's current account, not the account argument.
                    Account accountInfo = CorePlatform.getInstance().getCurrentAccount(mContext);
                    SetPasswordTask task = new SetPasswordTask(accountInfo, password);
                    task.execute();
                }
            }
        });

        skipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.getInstance().trackEvent(mContext,1,"clickPwdJumpButton", CommonParams.getContextParams(mContext));

                // Skip passes a non-empty message, so when the login condition is met it continues
                // through switchAccountNickname. Confirm success passes null and starts account
                // activation instead.
                handleSkip(getResString("SetUserInfoFragment_6"));
            }
        });
    }

    /**
     * 结束设置密码流程：满足登录条件时，无文案则开始账号激活，有文案则带文案继续；
     * 否则退出当前账号并关闭页面。
     * @param message 提示文案，可为空
     */
    private void handleSkip(String message) {
        if (((LoginManager.LoginCondition)getActivity()).check()) {
            if(TextUtils.isEmpty(message)){
                LoginManager.getInstance().startAccountActivation(mContext);
            }else{
                LoginManager.getInstance().switchAccountNickname(mContext, message);
            }
        } else {
            LoginManager.getInstance().logoutCurrentAccount(mContext);
            finishActivity();
        }
    }

    @Override
    protected void onInitViewData() {
        confirmButton.setText(getResString("lib_confirm"));
        passwordEdit.setHint(getResString("lib_forget_password_set_password"));
        skipText.setText(getResString("lib_no_need_set_password"));
    }

    private boolean isValidPassword(String password) {
        // Length is measured in GBK bytes and must be 6 to 16 inclusive. Example: "abc12" is 5
        // bytes and fails, three Chinese characters are 6 bytes and pass, and nine are 18 bytes
        // and fail. If GBK is unsupported, the length check is skipped and true is returned.
        if (StringUtils.isEmptyValue(password)) {
            ToastUtil.show(mContext, getResString("SetUserInfoFragment_3"));
            return false;
        } else {
            try {
                if (password.getBytes("GBK").length < 6 || password.getBytes("GBK").length > 16) {
                    ToastUtil.show(mContext, getResString("SetUserInfoFragment_4"));
                    return false;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    private class SetPasswordTask extends ResponseDialogCallback {
        private Account accountInfo;
        private String password;

        public SetPasswordTask(Account accountInfo, String password) {
            super(SetPasswordFragment.this.mContext, SetPasswordFragment.this.dialogTitle);
            this.accountInfo = accountInfo;
            this.password = password;
        }

        @Override
        protected StandardBaseResult runInBackground(Object... params) {
            ApiClient client = new ApiClient(SetPasswordFragment.this.mContext);
            return client.setPassword(accountInfo, password);
        }

        @Override
        protected void onTaskResult(StandardBaseResult result) {
            // Re-reads the platform's current account instead of the one sent, sets its
            // has-password flag and stores it back as current, then finishes with no message.
            Account accountInfo = CorePlatform.getInstance().getCurrentAccount(SetPasswordFragment.this.mContext);
            accountInfo.setHasPwd(true);
            AccountManager.getInstance().setCurrentAccount(SetPasswordFragment.this.mContext, accountInfo);
            handleSkip(null);
        }

        @Override
        protected void onTaskError(StandardBaseResult<?> result) {
            // Errors without a message, or arriving after the fragment has lost its activity,
            // leave the user on this page.
            if(result != null && !TextUtils.isEmpty(result.getMessage()) && getActivity() != null){
              handleSkip(result.getMessage());
            }
        }
    }
}
