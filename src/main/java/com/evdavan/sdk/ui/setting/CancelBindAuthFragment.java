/*
 * Verifies an auth code sent to the current phone number with code type 13. Once it passes, it
 * opens BindPhoneFragment2 as bind type 4 with the cancel-bind source, where the new number gets
 * its own check and code. Resend and verify both go through ApiClient for the current account.
 */
package com.evdavan.sdk.ui.setting;

import android.os.Bundle;
import android.text.TextUtils;

import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.ui.BaseAuthCodeFragment;

public class CancelBindAuthFragment extends BaseAuthCodeFragment {

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("CancelBindAuthFragment_2"));
    }

    @Override
    protected StandardBaseResult<?> requestResendCode(String countryId, String phone) {
        ApiClient client = new ApiClient(mContext);
        // An empty phone returns null without making any request.
        if (TextUtils.isEmpty(phone)) {
            return null;
        }
        return client.sendPhoneAuthCode(mCorePlatform.getCurrentAccount(mContext), countryId, phone, 13);
    }

    @Override
    protected String getAuthType() {
        return dfgaAuthCodeType;
    }

    @Override
    protected StandardBaseResult<?> requestVerifyCode(String countryId, String account, String password) {
        ApiClient client = new ApiClient(mContext);
        // countryId is not sent; the code is checked for the current account with type 13.
        return client.verifyAuthCode(mCorePlatform.getCurrentAccount(mContext), account, password, 13);
    }

    @Override
    protected void onVerifySuccess(StandardBaseResult<?> result, String password) {
        Bundle bundle = new Bundle();
        bundle.putString("source", CommonParams.SOURCE_CANCEL_BIND_PHONE);
        bundle.putString("dfgaAuthCodeType", "13-2");
        bundle.putShort("extra_bind_phone_type", (short) 4);
        switchFragment(BindPhoneFragment2.class, bundle);
    }

}
