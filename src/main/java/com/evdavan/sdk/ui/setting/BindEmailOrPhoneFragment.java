/*
 * Verifies a code that binds an email address or phone number to the current account, choosing the
 * email or phone API by whether the account string is an email. The extra_bind_phone_type argument
 * changes the flow. Type 4 switches phone requests to auth type 13 and verifyBindPhone, type 0
 * adds 20 to the security score, and type 3 skips the account update and re-checks the token
 * instead. After a normal bind, the account is updated, valid numbers are broadcast and
 * CancelBindFragment opens with a type that marks email or phone. A 12101 result offers to link
 * the number as contact info, falling back to BindContactInfoFragment with a fresh code if linking
 * fails.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.CellphoneVisibility;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.net.AccountApi;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.net.ResultCallback;
import com.evdavan.sdk.ui.BaseAuthCodeFragment;
import com.evdavan.sdk.ui.login.page.CheckTokenTask;
import com.evdavan.sdk.ui.setting.recovery.CellphoneAuthTasks;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;

import java.util.HashMap;

/**
 * @Description: 绑定 email、phone 的验证码验证
 */
public class BindEmailOrPhoneFragment extends BaseAuthCodeFragment {
    /**
     * Defaults to 0, and getShort also gives 0 for a missing key, so no argument behaves as type 0
     * and earns the score bonus.
     */
    private short bindPhoneType = 0;

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        // The email title is used for an email-shaped account and the phone title for anything
        // else.
        if (StringUtils.isEmail(account)) {
            mTitleLayout.setTitle(getResString("BindAuthFragment_1"));
        } else {
            mTitleLayout.setTitle(getResString("BindAuthFragment_2"));
        }
    }

    @Override
    protected void onInitData() {
        super.onInitData();
        if (getArguments() != null) {
            bindPhoneType = getArguments().getShort("extra_bind_phone_type");
        }
    }

    @Override
    protected StandardBaseResult<?> requestResendCode(String areaId, String account) {
        ApiClient apiClient = new ApiClient(mContext);
        // An empty target returns null before any request is made.
        if (TextUtils.isEmpty(account)) return null;
        if (StringUtils.isEmail(account)) {
            // Email codes carry no area or auth type; only the current account and the address are
            // sent.
            return apiClient.sendEmailAuthCode(mCorePlatform.getCurrentAccount(mContext), account);
        } else {
            // Type 4 sends phone codes with auth type 13 and every other type uses 12;
            // requestVerifyCode switches to verifyBindPhone under the same condition.
            int authType = bindPhoneType == 4 ? 13 : 12;
            return apiClient.sendPhoneAuthCode(mCorePlatform.getCurrentAccount(mContext), areaId, account, authType);
        }
    }


    @Override
    protected String getAuthType() {
        // Reports dfgaAuthCodeType as given, whichever of 12 or 13 the requests used.
        return String.valueOf(dfgaAuthCodeType);
    }

    @Override
    protected StandardBaseResult<?> requestVerifyCode(String areaId, String account, String authCode) {
        ApiClient apiClient = new ApiClient(mContext);
        // The email check ignores bindPhoneType, so types 3 and 4 only change phone handling here.
        if (StringUtils.isEmail(account))
            return apiClient.checkEmailAuthCode(mCorePlatform.getCurrentAccount(mContext), account, authCode);
        else {
            if (bindPhoneType == 4) {
                AccountApi accountApi = new AccountApi(mContext);
                // verifyBindPhone takes the code before the number, with the area last, unlike
                // checkPhoneAuthCode.
                return accountApi.verifyBindPhone(mCorePlatform.getCurrentAccount(mContext),
                        authCode, account, areaId);
            } else {
                return apiClient.checkPhoneAuthCode(mCorePlatform.getCurrentAccount(mContext),
                        areaId, account, authCode,
                        12);
            }
        }

    }

    @Override
    protected void onVerifySuccess(@SuppressWarnings("rawtypes") StandardBaseResult result, String account) {
        // Type 3 leaves the account untouched and goes straight to the token check in setupViews.
        if (bindPhoneType != 3) {
            Account currentAccount = mCorePlatform.getCurrentAccount(mContext);
            // Without a current account nothing is updated and the screen does not change.
            if (currentAccount != null) {
                if (StringUtils.isEmail(account)) {
                    currentAccount.setEmail(account);
                } else {
                    Object object = result.getResult();
                    // Visibility from the result applies only to phone binds, and only when the
                    // payload is a CellphoneVisibility.
                    if (object instanceof CellphoneVisibility) {
                        CellphoneVisibility cellphoneVisibility = (CellphoneVisibility) object;
                        currentAccount.setShowCellphone(cellphoneVisibility.showCellphone);
                    }
                    currentAccount.setPhone(account);
                }
                // Only type 0 raises the score, for example from "40" to "60"; the stored string
                // must parse as an int, and any other type binds without a bonus.
                if (bindPhoneType == 0) {
                    currentAccount.setSecureScore(""+(Integer.parseInt(currentAccount.getSecureScore()) + 20));
                }
                mCorePlatform.setAccount(currentAccount);
                AccountManager.getInstance().setCurrentAccount(mContext, currentAccount);
                AccountManager.getInstance().notifyAccountChanged(currentAccount);
                // Whether the broadcast is sent depends only on isValidAccount for countryId, not
                // on the email-or-phone branch above.
                if (StringUtils.isValidAccount(countryId, account)) {
                    Intent intent = new Intent();
                    intent.setAction("evdavan.intent.action.BIND_OR_VERIFY_PHONE");
                    intent.putExtra("bind_or_verify_phone", 1);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
                Bundle bundle = new Bundle();
                bundle.putBoolean("bindInfoState", true);
                bundle.putString("account", account);
                // Cancel-bind type 3 marks an email bind and 0 a phone bind; linkAsContactInfo
                // uses 1 for the contact-info path.
                if (StringUtils.isEmail(account)) {
                    bundle.putShort("extra_cancel_bind_type", (short) 3);
                } else {
                    bundle.putShort("extra_cancel_bind_type", (short) 0);
                }
                switchFragment(CancelBindFragment.class, bundle);
            }
        } else {
            setupViews();
        }
    }

    private void setupViews() {
        // The hosting activity must implement LoginManager.LoginCondition; the check is read
        // before the token task starts.
        final boolean lastActivated = ((LoginManager.LoginCondition) mActivity).check();
        final Account currentAccount = CorePlatform.getInstance().getCurrentAccount(mContext);
        CheckTokenTask checkTokenTask = new CheckTokenTask(mContext, currentAccount.getUserId(), currentAccount.getToken(), false, true, new CheckTokenTask.CheckTokenListener() {
            @Override
            public void onSuccess() {
                // Reports a token login, activates if the earlier check was true or logs out
                // otherwise, then closes the activity.
                resetAccountState(lastActivated);
                finishActivity();
            }

            @Override
            public void onFailure(StandardBaseResult<Object> result) {
                // A failed check toasts any non-empty message and reports the failure under the
                // account name; the fragment stays open.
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
        // All input comes from the constructor, so execute gets no arguments.
        checkTokenTask.execute(new Integer[0]);
    }

    @Override
    protected void onVerifyFinished(@SuppressWarnings("rawtypes") final StandardBaseResult result, final String authCode) {
        // 12101: 手机号已存在，提示关联联系方式
        if (result.getCode() == 12101) {
            final HashMap<String, String> params = CommonParams.getEventParams(mContext);
            // Type 3 tags the events with the unbind link type and any other type with the bind
            // link type; the same map is reused by the confirm and cancel events.
            if (bindPhoneType == 3) {
                params.put("type", CommonParams.LINK_TYPE_UNBIND);
            } else {
                params.put("type", CommonParams.LINK_TYPE_BIND);
            }
            EventTracker.getInstance().trackEvent(mContext, "openLinkPhoneConfirmationButton", params);
            showConfirmDialog(getResString("lib_tips_need_add_contact_info"), getResString("lib_dialog_confirm"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventTracker.getInstance().trackEvent(mContext, "clickConfirmLinkPhoneButton", params);
                            // Links using the code already entered rather than requesting a new
                            // one.
                            linkAsContactInfo(authCode);
                        }
                    }, getResString("lib_dialog_cancel"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventTracker.getInstance().trackEvent(mContext, "clickCancelLinkPhoneButton", params);
                            // Cancel returns to the previous step instead of closing the activity.
                            goBack();
                        }
                    });
        }
    }

    @Override
    protected boolean shouldShowVerifyError(@SuppressWarnings("rawtypes") StandardBaseResult result) {
        // 12101 is handled only by the dialog from onVerifyFinished; other codes keep the
        // inherited decision.
        if (result.getCode() == 12101) {
            return false;
        }
        return super.shouldShowVerifyError(result);
    }

    private void linkAsContactInfo(final String authCode) {
        CellphoneAuthTasks.bindContactInfo(mContext, countryId, this.account, authCode, true, new CellphoneAuthTasks.AuthCallback() {
            @Override
            public void onComplete() {
                // After linking, type 3 runs the token check; other types update contact info and
                // open CancelBindFragment with type 1, leaving the account object unchanged.
                if (bindPhoneType == 3) {
                    setupViews();
                } else {
                    CellphoneAuthTasks.updateContactInfo(mContext, BindEmailOrPhoneFragment.this.account);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("bindInfoState", true);
                    bundle.putShort("extra_cancel_bind_type", (short) 1);
                    switchFragment(CancelBindFragment.class, bundle);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // Any link error falls back to a fresh code and the contact-info screen; the error
                // itself is not shown here.
                switchToContactInfo();
            }
        });
    }

    /**
     * Sends a new type-12 code for the fragment's account and countryId, then switches to
     * BindContactInfoFragment either way. The current bindPhoneType is forwarded, so type 3 leads
     * there to the token check and 0 or 4 lead to CancelBindFragment.
     */
    private void switchToContactInfo() {
        final Account currentAccount = mCorePlatform.getCurrentAccount(mContext);
        CellphoneAuthTasks.sendPhoneCaptchaForAccount(mContext, currentAccount, account, countryId, 12, false, new ResultCallback<Object>() {
            @Override
            public void onSuccess(Object object) {
                Bundle bundle = new Bundle();
                bundle.putString("account", BindEmailOrPhoneFragment.this.account);
                bundle.putString("countryId", BindEmailOrPhoneFragment.this.countryId);
                bundle.putString("dfgaAuthCodeType", BindEmailOrPhoneFragment.this.dfgaAuthCodeType);
                bundle.putShort("extra_bind_phone_type", BindEmailOrPhoneFragment.this.bindPhoneType);
                switchFragment(BindContactInfoFragment.class, bundle);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Bundle bundle = new Bundle();
                bundle.putString("account", BindEmailOrPhoneFragment.this.account);
                bundle.putString("countryId", BindEmailOrPhoneFragment.this.countryId);
                bundle.putString("dfgaAuthCodeType", BindEmailOrPhoneFragment.this.dfgaAuthCodeType);
                bundle.putShort("extra_bind_phone_type", BindEmailOrPhoneFragment.this.bindPhoneType);
                // Only the failure branch adds auth_code_fail; otherwise the two bundles are the
                // same.
                bundle.putBoolean("auth_code_fail", true);
                switchFragment(BindContactInfoFragment.class, bundle);
            }
        });
    }
}
