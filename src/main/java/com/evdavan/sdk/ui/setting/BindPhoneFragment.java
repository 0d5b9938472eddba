/*
 * Verifies a code sent to the phone already bound to the current account and reports the outcome
 * with a local broadcast. Codes are sent and checked for the current account with auth type 8, so
 * the phone and area arguments from the base hooks are not used. Success broadcasts extra 2 and
 * closes; back press broadcasts extra 3 and closes.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.ui.BaseAuthCodeFragment;

public class BindPhoneFragment extends BaseAuthCodeFragment {

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        // The title is always shown, whatever isShowTitle says.
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("AuthBindPhoneFragment_1"));
    }

    @Override
    protected StandardBaseResult<?> requestVerifyCode(String areaId, String phone, String authCode) {
        ApiClient apiClient = new ApiClient(mContext);
        // areaId and phone are ignored; the code is checked against the account's bound phone with
        // type 8.
        return apiClient.verifyBoundPhone(mCorePlatform.getCurrentAccount(mContext), authCode, 8);
    }

    @Override
    protected void onVerifySuccess(StandardBaseResult<?> result, String account) {
        Intent intent = new Intent();
        intent.setAction("evdavan.intent.action.BIND_OR_VERIFY_PHONE");
        // Extra 2 marks a verified bound phone; BindAuthFragment sends 1 for a new bind and
        // onBackPressed sends 3.
        intent.putExtra("bind_or_verify_phone", 2);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

        finishActivity();
    }

    @Override
    protected StandardBaseResult<?> requestResendCode(String areaId, String phone) {
        ApiClient apiClient = new ApiClient(mContext);
        return apiClient.sendBoundPhoneAuthCode(mCorePlatform.getCurrentAccount(mContext));
    }


    @Override
    protected String getAuthType() {
        return String.valueOf(8);
    }

    @Override
    public void onBackPressed() {
        // The inherited back handling runs first; the cancel broadcast and finish follow it.
        super.onBackPressed();
        Intent intent = new Intent();
        intent.setAction("evdavan.intent.action.BIND_OR_VERIFY_PHONE");
        intent.putExtra("bind_or_verify_phone", 3);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        finishActivity();
    }

}
