/*
 * Verifies a code that binds a phone number as contact info for the current account, then picks a
 * follow-up from the extra_bind_phone_type argument. Codes are sent with auth type 12 and checked
 * through bindContactPhone. Type 2 updates contact info, notifies bind success and closes. Type 3
 * re-checks the current token and then starts account activation or logs out. Any other value
 * updates contact info and opens CancelBindFragment.
 */
package com.evdavan.sdk.ui.setting;

import android.os.Bundle;
import android.text.TextUtils;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.ui.BaseAuthCodeFragment;
import com.evdavan.sdk.ui.login.page.CheckTokenTask;
import com.evdavan.sdk.ui.setting.recovery.CellphoneAuthTasks;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ToastUtil;

/**
 * @Description: 绑定联系方式
 */
public class BindContactInfoFragment extends BaseAuthCodeFragment {
    /**
     * Read once in onInitData; it stays 0 without arguments, which selects the CancelBindFragment
     * branch after success.
     */
    private short bindPhoneType = 0;

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("lib_bind_contact_info"));
    }

    @Override
    protected void onInitData() {
        super.onInitData();
        if (getArguments() != null) {
            // getShort returns 0 for a missing key, so a bundle without this extra behaves like no
            // arguments.
            bindPhoneType = getArguments().getShort("extra_bind_phone_type");
        }
        Logger.log("BindContactInfoFragment", "onInitData BindPhoneType is " + bindPhoneType);
    }

    @Override
    protected StandardBaseResult<?> requestVerifyCode(String areaId, String phone, String authCode) {
        ApiClient apiClient = new ApiClient(mContext);
        return apiClient.bindContactPhone(mCorePlatform.getCurrentAccount(mContext), areaId, phone, authCode);
    }

    @Override
    protected void onVerifySuccess(StandardBaseResult<?> result, String account) {
        Logger.log("BindContactInfoFragment", "onCheckAuthCodeSuccess account is " + account);
        if (bindPhoneType == 2) {
            CellphoneAuthTasks.updateContactInfo(mContext, this.account);
            CellphoneAuthTasks.notifyBindSuccess(mContext);
            finishActivity();
        } else if (bindPhoneType == 3) {
            // Type 3 does not update contact info here; the token check decides what happens next.
            setupViews();
        } else {
            CellphoneAuthTasks.updateContactInfo(mContext, this.account);
            Bundle bundle = new Bundle();
            bundle.putBoolean("bindInfoState", true);
            // Cancel-bind type 1 marks the contact-info path; BindEmailOrPhoneFragment passes 0 or
            // 3 after a direct phone or email bind.
            bundle.putShort("extra_cancel_bind_type", (short) 1);
            switchFragment(CancelBindFragment.class, bundle);
        }
    }

    private void setupViews() {
        // The hosting activity must implement LoginManager.LoginCondition; its check is captured
        // before the task starts, so the callback acts on the earlier state.
        final boolean lastActivated = ((LoginManager.LoginCondition) mActivity).check();
        final Account currentAccount = CorePlatform.getInstance().getCurrentAccount(mContext);
        // Runs the token check on the current account's user id and token, which requires a
        // current account.
        CheckTokenTask checkTokenTask = new CheckTokenTask(mContext, currentAccount.getUserId(), currentAccount.getToken(), false, true, new CheckTokenTask.CheckTokenListener() {
            @Override
            public void onSuccess() {
                // On success it reports a token login, starts activation if the earlier check was
                // true or logs out otherwise, and closes the activity.
                resetAccountState(lastActivated);
                finishActivity();
            }

            @Override
            public void onFailure(StandardBaseResult<Object> result) {
                // On failure any non-empty server message is toasted and the failure is reported
                // under the account name; the fragment stays open.
                if (!TextUtils.isEmpty(result.getMessage())) {
                    ToastUtil.showToast(mContext, result.getMessage());
                }
                String account = CommonParams.getAccountName(currentAccount);
                LoginManager.getInstance().reportLoginFailure(mContext, account, CommonParams.LOGIN_TYPE_TOKEN, result);

            }

            private void resetAccountState(boolean lastActivated) {
                LoginManager.getInstance().reportLoginType(mContext, CommonParams.LOGIN_TYPE_TOKEN);
                if (lastActivated) {
                    LoginManager.getInstance().startAccountActivation(mContext);
                } else {
                    LoginManager.getInstance().logoutCurrentAccount(mContext);
                }
            }
        });
        // The task takes all its input from the constructor, so execute gets an empty argument
        // array.
        checkTokenTask.execute(new Integer[0]);
    }

    @Override
    protected StandardBaseResult<?> requestResendCode(String areaId, String phone) {
        ApiClient apiClient = new ApiClient(mContext);
        return apiClient.sendPhoneAuthCode(mCorePlatform.getCurrentAccount(mContext), areaId, phone, 12);
    }

    @Override
    protected String getAuthType() {
        return String.valueOf(dfgaAuthCodeType);
    }
}
