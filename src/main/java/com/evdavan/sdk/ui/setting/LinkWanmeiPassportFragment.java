/*
 * Logs in to a passport account with the entered account and password. On success it stores the
 * returned account name as the platform token and switches to CancelBindFragment showing that
 * account as bound. wmPassportFrom, read from the arguments, goes with the success and failure
 * events and is passed on. When it is 2, the bind passport listener gets onCancel each time this
 * view is destroyed. Both fields and their focus are saved before a configuration change and
 * restored after, and an eye icon toggles whether the password is shown.
 */
package com.evdavan.sdk.ui.setting;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.ActivityWmPassport;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.net.ResultCallback;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.login.onefast.WanmeiPassportAuthTask;
import com.evdavan.sdk.ui.view.EditTextWithClearButton;
import com.evdavan.sdk.util.DrawableUtil;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.HashMap;

public class LinkWanmeiPassportFragment extends BaseFragment {

    @ViewMapping(str_ID = "et_account")
    private EditTextWithClearButton accountInput;

    @ViewMapping(str_ID = "et_password")
    private EditTextWithClearButton passwordInput;

    @ViewMapping(str_ID = "btn_link")
    private Button linkButton;

    @ViewMapping(str_ID = "password_hide_layout")
    FrameLayout passwordLayout;

    @ViewMapping(str_ID = "password_eye")
    ImageView eyeIcon;

    /**
     * Defaults to 1 when the arguments lack "wm_passport_from", but stays 0 when there are no
     * arguments at all.
     */
    private short wmPassportFrom;

    private String savedAccount;
    private String savedPassword;
    private boolean accountFocused;
    private boolean passwordFocused;

    /**
     * Starts masked; the eye toggle flips it and uses it to pick the next input type.
     */
    private boolean passwordVisible = false;

    @Override
    protected void onInitData() {
        super.onInitData();
        if (getArguments() != null){
            wmPassportFrom = getArguments().getShort("wm_passport_from", (short) 1);
        }
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("lib_bind_wanmei_account"));
    }

    @Override
    protected View onInitView(View contentView) {
        contentView = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_link_wanmei"), null);
        ViewInjector.injectViews(LinkWanmeiPassportFragment.this, contentView);
        setupListeners();
        return contentView;
    }

    private void setupListeners() {
        EventTracker.getInstance().trackSimpleEvent(mContext, "openValidateLinkWanmeiPassportView", CommonParams.buildEventParams(mContext));
        // Toggles the password between plain and masked text
        passwordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!passwordVisible) {
                    passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordVisible = true;
                    eyeIcon.setImageDrawable(DrawableUtil.getDrawableByName(mContext, "evdavan_password_open"));
                } else {
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordVisible = false;
                    eyeIcon.setImageDrawable(DrawableUtil.getDrawableByName(mContext, "evdavan_password_hide"));
                }
                // Changing the input type can move the cursor, so it is put back at the end of the
                // text.
                passwordInput.setSelection(passwordInput.getText().length());
            }
        });
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed. If either is empty, a toast is shown and the click
                // event is not tracked. With no network the click does nothing more.
                String account = accountInput.getText().toString().trim();
                String password = passwordInput.getText().toString().trim();
                if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                    ToastUtil.show(mContext, getResString("lib_account_or_password_not_null"));
                    return;
                }
                EventTracker.getInstance().trackSimpleEvent(mContext, "clickValidateWanmeiPassportButton", CommonParams.buildEventParams(mContext));
                if (NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
                    WanmeiPassportAuthTask wanmeiPassportAuthTask = new WanmeiPassportAuthTask(mActivity);
                    // Progress is shown while the login runs, and the result arrives on the
                    // callback below.
                    wanmeiPassportAuthTask.setShowProgress(true);
                    wanmeiPassportAuthTask.loginWithPasswordCallback(account, password, new ResultCallback<ActivityWmPassport>() {
                        @Override
                        public void onSuccess(ActivityWmPassport wmPassport) {
                            HashMap<String, String> dfga = CommonParams.buildEventParams(mContext);
                            dfga.put("wanmeiuid", wmPassport.getWmUid());
                            dfga.put("type", String.valueOf(wmPassportFrom));
                            EventTracker.getInstance().trackSimpleEvent(mContext, "linkWanmeiPassportSuccess", dfga);
                            Bundle extra = new Bundle();
                            extra.putShort("extra_cancel_bind_type", (short) 2);
                            // The account name is used for both display and token, with the uid as
                            // fallback when the name is empty. CancelBindFragment receives
                            // cancel-bind type 2, bindInfoState true and the original
                            // wmPassportFrom.
                            String wmAccount = wmPassport.getWmAccount();
                            if (TextUtils.isEmpty(wmAccount)) {
                                wmAccount = wmPassport.getWmUid();
                            }
                            extra.putString("show_account", wmAccount);
                            CorePlatform.getInstance().setToken(wmAccount);
                            extra.putBoolean("bindInfoState", true);
                            extra.putShort("wm_passport_from", wmPassportFrom);
                            switchFragment(CancelBindFragment.class, extra);
                        }

                        @Override
                        public void onError(int errCode, String msg) {
                            HashMap<String, String> dfga = CommonParams.buildEventParams(mContext);
                            dfga.put("errorCode", String.valueOf(errCode));
                            dfga.put("type", String.valueOf(wmPassportFrom));
                            EventTracker.getInstance().trackSimpleEvent(mContext, "linkWanmeiPassportFail", dfga);
                            // A message is shown only when it is non-empty and mContext is still
                            // set. The error code is tracked in either case.
                            if (!TextUtils.isEmpty(msg) && mContext != null) {
                                ToastUtil.show(mContext, msg);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // For type 2 the listener's onCancel runs on each call here, whatever path led to the view
        // being destroyed.
        if (wmPassportFrom == 2 &&
                CorePlatform.getInstance().getBindWmPassportListener() != null) {
            CorePlatform.getInstance().getBindWmPassportListener().onCancel();
        }
    }

    @Override
    protected void saveDataBeforeConfigurationChanged(){
        // Empty fields are stored as "", which restoreDataFromLastConfiguration skips. The
        // password text is kept along with the account.
        if (!TextUtils.isEmpty(accountInput.getText())) {
            savedAccount = accountInput.getText().toString();
        } else {
            savedAccount = "";
        }
        accountFocused = accountInput.isFocused();

        if (!TextUtils.isEmpty(passwordInput.getText())) {
            savedPassword = passwordInput.getText().toString();
        } else {
            savedPassword = "";
        }
        passwordFocused = passwordInput.isFocused();
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        if (!TextUtils.isEmpty(savedAccount)) {
            accountInput.setText(savedAccount);
        }
        if (accountFocused) {
            accountInput.requestFocus();
        }

        if (!TextUtils.isEmpty(savedPassword)) {
            passwordInput.setText(savedPassword);
        }
        // Password focus is requested last, so if both flags were set the password field ends up
        // focused.
        if (passwordFocused) {
            passwordInput.requestFocus();
        }
    }
}
