/*
 * The screen reads an account and a password, checks that both are non-empty after trimming and
 * that the network is up, and only then starts a WanmeiPassportAuthTask with a progress indicator.
 * A tap on the eye layout switches the password field between masked and plain text. It swaps the
 * eye icon to match and keeps the cursor at the end. Field references come from ViewInjector, so
 * the listeners can only be set up after injection.
 */
package com.evdavan.sdk.ui.login;

import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.login.onefast.WanmeiPassportAuthTask;
import com.evdavan.sdk.ui.view.EditTextWithClearButton;
import com.evdavan.sdk.util.DrawableUtil;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

/**
 * Passport account and password login (login type 93). The login itself, with its captcha step,
 * is WanmeiPassportAuthTask.loginWithPassword, which ends in the normal login flow.
 */
public class NativeLoginFragment extends BaseFragment {

    @ViewMapping(str_ID = "lib_account")
    private EditTextWithClearButton accountInput;
    @ViewMapping(str_ID = "lib_password")
    private EditTextWithClearButton passwordInput;
    @ViewMapping(str_ID = "lib_password_hide_layout")
    private ViewGroup passwordLayout;
    @ViewMapping(str_ID = "lib_password_eye")
    private ImageView passwordEyeIcon;
    @ViewMapping(str_ID = "lib_login_button")
    private Button loginButton;

    /**
     * False means the password is masked; each tap on passwordLayout flips it, and the input type
     * and icon follow.
     */
    private boolean passwordVisible = false;

    @Override
    protected void onInitData() {
        super.onInitData();
        setFragmentSize(SMALL_FRAGMENT_DIALOG_CORNERS);
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        // Passes true whatever the caller asked, so this screen always shows its title bar.
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("lib_wanmei_passport_login"));
    }

    @Override
    protected View onInitView(View root) {
        setBackgroundTransparent();
        View v = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_native_login"), null);
        // Fills the @ViewMapping fields by their id names; the listeners below dereference those
        // fields, so this must come first.
        ViewInjector.injectViews(this, v);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed, so surrounding spaces are dropped: " abc " is sent as
                // "abc", and a password of only spaces counts as empty.
                String account = accountInput.getText().toString().trim();
                String password = passwordInput.getText().toString().trim();
                if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                    ToastUtil.show(mContext, getResString("lib_account_or_password_not_null"));
                    return;
                }
                // When checkNetwork reports no network, no request is made from here.
                if (NetworkUtil.getInstance(mContext).checkNetwork()) {
                    // A new task per tap; two quick taps start two logins.
                    WanmeiPassportAuthTask task = new WanmeiPassportAuthTask(mActivity);
                    task.setShowProgress(true);
                    task.loginWithPassword(account, password);
                }
            }
        });
        passwordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordVisible = !passwordVisible;
                // Masked mode combines the text class with the password variation; plain mode uses
                // the visible-password variation.
                passwordInput.setInputType(passwordVisible ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                        : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                passwordEyeIcon.setImageDrawable(DrawableUtil.getDrawable(mContext,
                        passwordVisible ? "evdavan_password_open" : "evdavan_password_hide"));
                // Changing the input type can move the cursor, so it is put back after the last
                // character.
                passwordInput.setSelection(passwordInput.getText().length());
            }
        });
        return v;
    }
}
