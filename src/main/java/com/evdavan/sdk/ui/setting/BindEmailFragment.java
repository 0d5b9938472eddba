/*
 * Collects an email address, checks it, and on Next runs a background request that first calls
 * checkAccountAvailable and then sends an auth code to the address for the current account. A
 * successful request switches to BindEmailOrPhoneFragment with the address and auth code type 7,
 * so that screen can take the code. Typed text and focus are copied into fields before a
 * configuration change and put back afterwards. A text watcher removes the space some keyboards
 * put in ". com".
 */
package com.evdavan.sdk.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.ResponseDialogCallback;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

public class BindEmailFragment extends BaseFragment {

    @ViewMapping(str_ID = "lib_bind_account", type = "id")
    private EditText accountInput;

    @ViewMapping(str_ID = "lib_select_country_layout", type = "id")
    private LinearLayout countryLayout;

    @ViewMapping(str_ID = "lib_confirm", type = "id")
    private Button confirmButton;
    private String savedAccount;
    private boolean accountFocused;

    @Override
    protected View onInitView(View contentView) {
        // The layout has the same name as the phone screen's, so the country picker is hidden
        // below and the hint and button text are swapped for email wording.
        contentView = mActivity.getLayoutInflater().inflate(
                getResId("lib_fragment_bind", "layout"), null);
        ViewInjector.injectViews(BindEmailFragment.this, contentView);
        countryLayout.setVisibility(View.GONE);
        accountInput.setHint(getResString("lib_input_email"));
        confirmButton.setText(getResString("lib_next"));
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The trimmed text is kept in savedAccount and given to the task. On invalid input
                // checkEmail only shows a toast, and with no network nothing is sent. The click
                // event below is tracked in every case.
                savedAccount = accountInput.getText().toString().trim();
                if (checkEmail(savedAccount)) {
                    if (NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
                        new SendEmailCodeTask(mContext, savedAccount).execute();
                    }
                }
                EventTracker.getInstance()
                        .trackEvent(mContext, 1, "clickSetEmailNextButton",
                                CommonParams.buildEventParams(mContext));
            }
        });
        EventTracker.getInstance().trackEvent(mContext, 1, "openSetEmailView", CommonParams.buildEventParams(mContext));
        addEmailTextWatcher();
        return contentView;
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("BindAuthFragment_1"));
    }

    private void addEmailTextWatcher(){
        accountInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Drop the space some keyboards insert in ". com"
                if (s.toString().contains(". com")){
                    int index = s.toString().indexOf(". com");
                    s.delete(index+1, index+2);
                }
            }
        });
    }

    @Override
    protected void saveDataBeforeConfigurationChanged(){
        super.saveDataBeforeConfigurationChanged();
        // The raw, untrimmed text is kept. An empty field is stored as "", and
        // restoreDataFromLastConfiguration then leaves the field untouched.
        if (!TextUtils.isEmpty(accountInput.getText().toString())) {
            savedAccount = accountInput.getText().toString();
        } else {
            savedAccount = "";
        }
        accountFocused = accountInput.isFocused();
    }

    @Override
    protected void restoreDataFromLastConfiguration()
    {
        super.restoreDataFromLastConfiguration();
        if (!TextUtils.isEmpty(savedAccount)) {
            accountInput.setText(savedAccount);
        }
        if (accountFocused) {
            accountInput.requestFocus();
        }
    }

    /**
     * Returns true only for a non-empty value that StringUtils.isEmail accepts. Each failure shows
     * its own toast.
     */
    private boolean checkEmail(String account) {
        if (StringUtils.isEmptyValue(account)) {
            ToastUtil.show(mContext,
                    getResString("BindEmailFragment_1"));
            return false;
        }
        if (!StringUtils.isEmail(account)) {
            ToastUtil.show(mContext,
                    getResString("BindEmailFragment_2"));
            return false;
        }
        return true;
    }

    class SendEmailCodeTask extends ResponseDialogCallback {

        private String email;

        public SendEmailCodeTask(Context context, String email) {
            super(context, getResString("BindEmailFragment_3"));
            this.email = email;
        }

        /**
         * The send call runs only when the availability check returns code 0. Any other result is
         * returned unchanged, so no code is sent after a failed check.
         */
        protected StandardBaseResult<?> requestAuthCode(Object... params) {
            ApiClient client = new ApiClient(mContext);
            StandardBaseResult<?> result = client.checkAccountAvailable(email);
            if (result.getCode() == 0) {
                return client.sendEmailAuthCode(mCorePlatform.getCurrentAccount(mContext), email);
            }
            return result;
        }

        @Override
        protected void onRequestSuccess(StandardBaseResult<?> result) {
            Bundle bundle = new Bundle();
            bundle.putString("account", email);
            bundle.putString("dfgaEmailAuthCodeType", "set");
            bundle.putInt("auth_code_type", 7);
            switchFragment(BindEmailOrPhoneFragment.class, bundle);
        }

        @Override
        protected Object doRequest(Object[] params) {
            return requestAuthCode(params);
        }

    }
}
