/*
 * Drives the screen where a received SMS or email code is typed in, on top of
 * BaseAuthCodeFragment. The verifyCodeLength field is set from countryId at start and rewritten by
 * each resend or voice request. The same value is sent with the code request, passed to
 * EmailOrPhoneLoginTask and returned by getAuthType, so the login attempt uses the type of the
 * most recent request.
 */
package com.evdavan.sdk.ui.login;

import android.text.TextUtils;

import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.ui.BaseAuthCodeFragment;
import com.evdavan.sdk.ui.login.page.EmailOrPhoneLoginTask;
import com.evdavan.sdk.util.ActivityUtil;
import com.evdavan.sdk.util.StringUtils;

/**
 * 短信验证码否发送界面
 */
public class SmsDynamicCodeVerifyFragment extends BaseAuthCodeFragment {

    /**
     * Holds one of 16, 17 or 18 as set below; the value is passed through as a type and is not a
     * count of characters.
     */
    private int verifyCodeLength = 16;

    @Override
    protected void onInitData() {
        super.onInitData();
        setFragmentSize(SMALL_FRAGMENT_DIALOG_CORNERS);
        // An empty country id means 18; otherwise it is 16, matching the value PhoneLoginFragment
        // requests before opening this screen.
        verifyCodeLength = StringUtils.isEmptyValue(countryId) ? 18 : 16;
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("SmsDynamicCodeVerifyFragment_1"));
    }

    @Override
    protected int getLayoutResId() {
        return getResLayoutId("lib_fragment_verification_corners");
    }

    @Override
    protected void onInitViewData() {
        super.onInitViewData();
        rootLayout.setBackground(null);
    }

    @Override
    protected void setResendEnabled(boolean enabled) {
        // The three resend controls are switched together.
        authCodeProblemText.setEnabled(enabled);
        voiceAuthCodeButton.setEnabled(enabled);
        solidLine.setEnabled(enabled);
    }

    @Override
    protected void verifyAuthCode(String authCode) {
        // The login task starts only while the activity is alive, with the type from the latest
        // request.
        if (ActivityUtil.isAlive(mActivity))
            new EmailOrPhoneLoginTask(mActivity, countryId, account, authCode, verifyCodeLength).execute();
    }

    @Override
    protected StandardBaseResult<?> requestResendCode(String countryId, String account) {
        ApiClient apiClient = new ApiClient(mContext);
        // An empty account returns null before any request. Email addresses always use the email
        // endpoint and leave the type unchanged, whatever countryId is.
        if (TextUtils.isEmpty(account)) return null;
        if (StringUtils.isEmptyValue(countryId)) {
            if (account.contains("@")) return apiClient.requestEmailCode(account);
            verifyCodeLength = 18;
            return apiClient.requestAuthCode(countryId, account, verifyCodeLength);
        } else {
            if (account.contains("@")) return apiClient.requestEmailCode(account);
            verifyCodeLength = 16;
            return apiClient.requestAuthCode(countryId, account, verifyCodeLength);
        }
    }

    @Override
    protected StandardBaseResult<?> requestVoiceCode(String countryId, String account) {
        ApiClient apiClient = new ApiClient(mContext);
        if (TextUtils.isEmpty(account)) return null;
        // Any account containing "@" is treated as email. A phone number switches the type to 17,
        // so a later getAuthType call returns "17".
        if (account.contains("@")) {
            // 邮箱
            return apiClient.requestEmailCode(account);
        } else {
            // 手机
            verifyCodeLength = 17;
            return apiClient.requestAuthCode(countryId, account, verifyCodeLength);
        }
    }

    @Override
    protected String getAuthType() {
        // Returns the current type as text, for example "18" after a resend with no country id.
        return String.valueOf(verifyCodeLength);
    }

    @Override
    protected StandardBaseResult<?> requestVerifyCode(String countryId, String account, String smsCode) {
        return null;
    }

    @Override
    protected void onVerifySuccess(StandardBaseResult<?> responseResult, String authCode) {

    }
}
