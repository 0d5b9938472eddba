/*
 * Runs the auth-code step that binds a phone number to the current account, filling in the
 * BaseAuthCodeFragment hooks. Codes are sent and checked through ApiClient with auth type 12 for
 * the current account. On a successful check, the phone is written into the account, along with
 * the cellphone visibility when the server returns it. The account is then stored, passed through
 * AccountManager and, for a valid number, broadcast and reported to the bind-phone listener before
 * the activity closes. A 12101 result is kept from the usual error display and instead opens a
 * dialog offering to link the number as contact info.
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
import com.evdavan.sdk.db.AccountDatabase;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.net.ResultCallback;
import com.evdavan.sdk.ui.BaseAuthCodeFragment;
import com.evdavan.sdk.ui.setting.recovery.CellphoneAuthTasks;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.StringUtils;

import java.util.HashMap;

public class BindAuthFragment extends BaseAuthCodeFragment {

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        // Passes true whatever the caller's flag is, so the title bar is always shown, then sets
        // the phone-binding title.
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("BindAuthFragment_2"));
    }

    @Override
    protected StandardBaseResult<?> requestVerifyCode(String areaId, String phone, String authCode) {
        // The log tag is not the class name, and the value logged is the dfgaAuthCodeType field,
        // while the request below uses the fixed type 12.
        Logger.log("BindAuthForGameFragment", "onCheckAuthCode: authCodeType = " + dfgaAuthCodeType);
        ApiClient apiClient = new ApiClient(mContext);
        // Checks the code for the current account with auth type 12, the same type
        // requestResendCode sends with.
        return apiClient.checkPhoneAuthCode(mCorePlatform.getCurrentAccount(mContext), areaId, phone, authCode,
                12);

    }

    @Override
    protected void onVerifySuccess(StandardBaseResult<?> result, String account) {
        // With no current account nothing happens at all: no update, no broadcast and the screen
        // stays open.
        Account currentAccount = mCorePlatform.getCurrentAccount(mContext);
        if (currentAccount != null) {
            currentAccount.setPhone(account);

            // The payload is used only when it is a CellphoneVisibility; any other type leaves the
            // account's show-cellphone flag as it was.
            Object object = result.getResult();
            if (object instanceof CellphoneVisibility) {
                CellphoneVisibility visibility = (CellphoneVisibility) object;
                currentAccount.setShowCellphone(visibility.showCellphone);
            }
            mCorePlatform.setAccount(currentAccount);
            AccountDatabase.getInstance(mContext)
                    .updateAccount(currentAccount);
            // Adds 20 to the security score; the stored score must parse as an int, for example
            // "40" becomes "60".
            currentAccount.setSecureScore(""+(Integer.parseInt(currentAccount.getSecureScore()) + 20));
            AccountManager.getInstance().setCurrentAccount(mContext, currentAccount);
            // Listeners are notified after setCurrentAccount, so the new account is already set
            // when they run.
            AccountManager.getInstance().notifyAccountChanged(currentAccount);

            // The broadcast and listener callback run only when the number is valid for countryId;
            // otherwise the activity still closes without them.
            if (StringUtils.isValidAccount(countryId, account)) {
                Intent intent = new Intent();
                // Extra 1 on this shared action marks a new bind; BindPhoneFragment sends 2 on
                // verify success and 3 on back press, so receivers tell the cases apart by this
                // extra.
                intent.setAction("evdavan.intent.action.BIND_OR_VERIFY_PHONE");
                intent.putExtra("bind_or_verify_phone", 1);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                // The listener is optional; when none is registered only the broadcast reports the
                // bind.
                if (CorePlatform.getInstance()
                        .getBindPhoneListener() != null) {
                    CorePlatform.getInstance()
                            .getBindPhoneListener().onSuccess(currentAccount.getShowCellphone());
                }
            }

            finishActivity();
        }
    }

    @Override
    protected StandardBaseResult<?> requestResendCode(String areaId, String phone) {
        ApiClient apiClient = new ApiClient(mContext);
        // An empty phone returns null without any network request.
        if (TextUtils.isEmpty(phone)) return null;
        return apiClient.sendPhoneAuthCode(mCorePlatform.getCurrentAccount(mContext), areaId, phone, 12);
    }

    /**
     * Only result code 12101 is handled here; every other code passes through untouched.
     */
    @Override
    protected void onVerifyFinished(final StandardBaseResult<?> result, final String authCode) {
        // 12101: 手机号已存在，提示关联联系方式
        if (result.getCode() == 12101) {
            // One params map tagged with the game-bind link type is built once and reused by the
            // open, confirm and cancel events, so all three carry the same values.
            final HashMap<String, String> params = CommonParams.getEventParams(mContext);
            params.put("type", CommonParams.LINK_TYPE_GAME_BIND);
            EventTracker.getInstance().trackEvent(mContext, "openLinkPhoneConfirmationButton", params);
            showConfirmDialog(getResString("lib_tips_need_add_contact_info"), getResString("lib_dialog_confirm"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventTracker.getInstance().trackEvent(mContext, "clickConfirmLinkPhoneButton", params);
                            // Confirming reuses the code the user already entered, so a new code
                            // is requested only if the link attempt fails.
                            linkAsContactInfo(authCode);
                        }
                    }, getResString("lib_dialog_cancel"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EventTracker.getInstance().trackEvent(mContext, "clickCancelLinkPhoneButton", params);
                            // Cancel closes the whole activity, whereas BindEmailOrPhoneFragment
                            // goes back a step.
                            finishActivity();
                        }
                    });
        }
    }

    @Override
    protected boolean shouldShowVerifyError(StandardBaseResult<?> result) {
        // Returning false for 12101 leaves the dialog from onVerifyFinished as the only response
        // to that code; other codes keep the inherited decision.
        if (result.getCode() == 12101) {
            return false;
        }
        return super.shouldShowVerifyError(result);
    }

    /**
     * Passes the fragment's account with the rejected auth code. On completion it updates
     * contact info, broadcasts success and closes. On error it falls back to sending a new code.
     */
    private void linkAsContactInfo(final String authCode) {
        CellphoneAuthTasks.bindContactInfo(mContext, countryId, this.account, authCode, true, new CellphoneAuthTasks.AuthCallback() {
            @Override
            public void onComplete() {
                CellphoneAuthTasks.updateContactInfo(mContext, BindAuthFragment.this.account);
                CellphoneAuthTasks.notifyBindSuccess(mContext);
                finishActivity();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // The link error code and message are not shown; the flow falls back to requesting
                // a fresh code and moving on.
                setupViews();
            }
        });
    }

    /**
     * Sends a new type-12 code for the fragment's account and countryId, then switches to
     * BindContactInfoFragment whether or not sending succeeded.
     */
    private void setupViews() {
        final Account currentAccount = mCorePlatform.getCurrentAccount(mContext);
        CellphoneAuthTasks.sendPhoneCaptchaForAccount(mContext, currentAccount, account, countryId, 12, false, new ResultCallback<Object>() {
            @Override
            public void onSuccess(Object object) {
                Bundle bundle = new Bundle();
                bundle.putString("account", BindAuthFragment.this.account);
                bundle.putString("countryId", BindAuthFragment.this.countryId);
                bundle.putString("dfgaAuthCodeType", BindAuthFragment.this.dfgaAuthCodeType);
                // Type 2 makes BindContactInfoFragment update contact info, notify bind success
                // and finish the activity once its code is verified.
                bundle.putShort("extra_bind_phone_type", (short) 2);
                switchFragment(BindContactInfoFragment.class, bundle);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Bundle bundle = new Bundle();
                bundle.putString("account", BindAuthFragment.this.account);
                bundle.putString("countryId", BindAuthFragment.this.countryId);
                bundle.putString("dfgaAuthCodeType", BindAuthFragment.this.dfgaAuthCodeType);
                bundle.putShort("extra_bind_phone_type", (short) 2);
                // Only the failure branch adds auth_code_fail; the rest of the bundle matches the
                // success branch.
                bundle.putBoolean("auth_code_fail", true);
                switchFragment(BindContactInfoFragment.class, bundle);
            }
        });
    }


    @Override
    protected String getAuthType() {
        // Reports dfgaAuthCodeType as a string, not the fixed 12 used in the requests above.
        return String.valueOf(dfgaAuthCodeType);
    }
}
