/*
 * Shows an email-and-password login form in a dialog-style fragment. It starts an AccountLoginTask
 * once both fields are filled, the network check passes and the address passes
 * StringUtils.isEmail. onInitData reads the prefilled account and the full-screen flag from the
 * arguments. onInitView then inflates the layout, injects the annotated views and wires the
 * listeners in bindEvents, so the fields exist before any listener runs. Across a configuration
 * change, both fields and their focus are copied out by saveDataBeforeConfigurationChanged and put
 * back by restoreDataFromLastConfiguration.
 */
package com.evdavan.sdk.ui.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.login.page.AccountLoginTask;
import com.evdavan.sdk.ui.view.EditTextWithClearButton;
import com.evdavan.sdk.util.DrawableUtil;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;
import com.evdavan.sdk.util.statusbar.StatusBarUtil;

public class EmailLoginFragment extends BaseInputFragment {

    /**
     * Each annotated field is filled by ViewInjector.injectViews from the view whose id name is
     * given in str_ID, and it stays null until onInitView has run.
     */
    @ViewMapping(str_ID = "lib_email")
    private EditTextWithClearButton emailInput;
    @ViewMapping(str_ID = "lib_password")
    private EditTextWithClearButton passwordInput;
    @ViewMapping(str_ID = "lib_password_hide_layout")
    private ViewGroup passwordLayout;
    @ViewMapping(str_ID = "lib_password_eye")
    private ImageView passwordEyeIcon;
    @ViewMapping(str_ID = "lib_login_button")
    private Button loginButton;
    @ViewMapping(str_ID = "lib_forget_password")
    private TextView forgetPasswordView;

    /**
     * True while the password is shown as plain text; only the eye-toggle click listener flips it.
     */
    private boolean passwordVisible = false;

    /**
     * Comes from the extra_is_full_screen argument. It picks the dialog size and the status bar
     * style, and it is forwarded to SendEmailFragment.
     */
    private boolean fullScreen;
    /**
     * These flags and the two strings below hold the form state captured by
     * saveDataBeforeConfigurationChanged; account also carries the prefilled address from the
     * arguments, which bindEvents puts in the email field.
     */
    private boolean emailFocused;
    private boolean passwordFocused;
    private String account;
    private String password;

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        // An empty field is stored as the empty string, so the restore step skips it instead of
        // setting blank text.
        if (!TextUtils.isEmpty(emailInput.getText())) {
            account = emailInput.getText().toString();
        } else {
            account = "";
        }
        emailFocused = emailInput.isFocused();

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
            emailInput.setText(account);
        }
        // Focus goes back only to the field that had it when the state was saved, after its text
        // has been set.
        if (emailFocused) {
            emailInput.requestFocus();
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
        super.onInitData();
        setIsSameLayoutBetweenLandAndPort(false);
        setFragmentSize(SMALL_FRAGMENT_DIALOG_CORNERS);
        // Without arguments, account stays null and fullScreen stays false, so the small cornered
        // dialog size is kept.
        if (getArguments() != null) {
            account = getArguments().getString("account");
            fullScreen = getArguments().getBoolean("extra_is_full_screen", false);
        }
        // In full-screen mode, FULL_FRAGMENT_DIALOG replaces the size set just above.
        if (fullScreen) {
            setFragmentSize(FULL_FRAGMENT_DIALOG);
        }
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        // Always passes true, so the title bar is shown whatever isShowTitle says.
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("lib_evdavan_email_account"));
    }

    @Override
    protected View onInitView(View root) {
        // Status bar styling runs before inflation and reads fullScreen, which onInitData has
        // already set.
        applyStatusBarStyle();
        View v = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_evdavan_email_login"), null);
        // Injection must come before bindEvents, which calls methods on every injected field.
        ViewInjector.injectViews(this, v);
        bindEvents();
        return v;
    }

    private void applyStatusBarStyle() {
        if (fullScreen) {
            StatusBarUtil.setTransparent(mActivity);
            setSupportFullScreenStatusBar();
        } else {
            setBackgroundTransparent();
        }
    }

    private void bindEvents() {
        EventTracker.getInstance().trackEvent(mContext, 1, "openEvdaVanEmailLoginView", CommonParams.create());
        emailInput.updateClearDrawable(DrawableUtil.getDrawable(mContext, "evdavan_ic_input_clear"));
        passwordInput.updateClearDrawable(DrawableUtil.getDrawable(mContext, "evdavan_ic_input_clear"));
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.getInstance().trackEvent(mContext, 1, "clickEvdaVanEmailViewLoginButton", CommonParams.create());
                // Both values are trimmed, so input made only of spaces counts as empty and shows
                // the not-null toast.
                String email = emailInput.getText().toString().trim();
                String password = passwordInput.getText().toString().trim();
                if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
                    ToastUtil.show(mContext, getResString("lib_account_or_password_not_null"));
                    return;
                }
                // checkNetwork runs first, and isEmailValid (with its own toasts) runs only when
                // that passes; its empty check cannot fire here because the empty case already
                // returned.
                if (NetworkUtil.getInstance(mContext).checkNetwork() && isEmailValid(email)) {
                    new AccountLoginTask(mActivity, email, password).execute();
                }
            }
        });
        passwordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!passwordVisible) {
                    passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordVisible = true;
                    passwordEyeIcon.setImageDrawable(DrawableUtil.getDrawable(mContext, "evdavan_password_open"));
                } else {
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordVisible = false;
                    passwordEyeIcon.setImageDrawable(DrawableUtil.getDrawable(mContext, "evdavan_password_hide"));
                }
                // 光标移到文字末尾
                passwordInput.setSelection(passwordInput.getText().length());
            }
        });

        forgetPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                // The hosting activity is cast to LoginManager.LoginCondition, so it must
                // implement that interface; check() is passed on as is_normal_login.
                LoginManager.LoginCondition condition = (LoginManager.LoginCondition) getActivity();
                bundle.putBoolean("is_normal_login", condition.check());
                bundle.putBoolean("extra_is_full_screen", fullScreen);
                bundle.putBoolean("login_translucent", isTranslucent);
                switchFragment(SendEmailFragment.class, bundle);
                EventTracker.getInstance().trackDefaultEvent(mContext, "clickEvdaVanFindPwdButton", CommonParams.create());
            }
        });
        // A prefilled account goes into the email field and focus moves to the password field.
        if (!StringUtils.isEmptyValue(account)) {
            emailInput.setText(account);
            passwordInput.requestFocus();
        }
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            // 去掉 ". com" 中多余的空格
            public void afterTextChanged(Editable s) {
                if (s.toString().contains(". com")) {
                    int index = s.toString().indexOf(". com");
                    s.delete(index + 1, index + 2);
                }
            }
        });
    }

    /**
     * Returns false with a toast for an empty or badly formed address; the format rule itself is
     * StringUtils.isEmail.
     */
    private boolean isEmailValid(String email) {
        if (TextUtils.isEmpty(email)) {
            ToastUtil.show(mContext, getResString("lib_account_or_password_not_null"));
            return false;
        }
        if (!StringUtils.isEmail(email)) {
            ToastUtil.show(mContext, getResString("lib_email_format_incorrect"));
            return false;
        }
        return true;
    }
}
