/*
 * Sends a verification code for password recovery to the account's phone, or to its email when no
 * phone is set, and then opens the verification screen. The constructor fixes the contact, its
 * type and the code type. sendAuthCode first calls checkAccount on the contact and sends a code
 * only when that call returns 10008. onPostExecute lets the base class handle the result, then
 * starts ActivityAuthCode with ForgotVerificationFragment only when the final code is 0.
 */
package com.evdavan.sdk.ui.setting.recovery;

import android.content.Context;
import android.os.Bundle;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.ui.ResponseDialogCallback;
import com.evdavan.sdk.ui.login.ActivityAuthCode;
import com.evdavan.sdk.ui.setting.ForgotVerificationFragment;
import com.evdavan.sdk.util.ResourceUtil;
import com.evdavan.sdk.util.StringUtils;

public class SendAuthCodeTask extends ResponseDialogCallback {

    /**
     * The contact is the phone number when one is present, otherwise the email; contactType is 1
     * for phone and 0 for email.
     */
    private String contact;
    private int contactType;
    /**
     * Set to 2 for an account without a password and 3 for one with a password, then passed to the
     * verification screen as auth_code_type.
     */
    private int authCodeType;
    /**
     * Stays null for a phone contact, so the bundle then carries a null string under this key.
     */
    private String emailAuthCodeType;
    private Account account;

    public SendAuthCodeTask(Context context, Account account) {
        super(context, ResourceUtil.getString(context, "lib_sending"));
        this.account = account;
        this.contact = account.getPhone();
        this.contactType = 1;
        if (StringUtils.isEmptyValue(this.contact)) {
            this.contact = account.getEmail();
            this.contactType = 0;
        }
        if (!account.isHasPwd()) {
            this.authCodeType = 2;
        } else {
            this.authCodeType = 3;
        }
    }

    @Override
    protected Object doInBackground(Object[] args) {
        return sendAuthCode(args);
    }

    /**
     * The args are ignored; the contact, contactType and account set in the constructor drive both
     * requests.
     */
    protected StandardBaseResult sendAuthCode(Object... args) {
        ApiClient mAccountManagerClient = new ApiClient(mContextRef.get());
        StandardBaseResult result = mAccountManagerClient.checkAccount(contact);
        // Only 10008 leads to a send; any code other than 10008 or 0 is returned unchanged, so its
        // message reaches onPostExecute.
        if (result.getCode() == 10008) {

            switch (contactType) {
                case 0: // 发送邮箱验证码
                    emailAuthCodeType = "set";
                    result = mAccountManagerClient.sendEmailAuthCode(account, contact);
                    break;
                case 1: // 发送短信验证码
                    result = mAccountManagerClient.sendSmsAuthCode(account, contact, 10);
                    break;
            }
        } else if (result.getCode() == 0) {
            // A 0 from checkAccount is turned into 1, so onPostExecute will not open the
            // verification screen for it; the result carries one of the messages below instead.
            result.setCode(1);
            switch (contactType) {
                case 0: // 邮箱
                    emailAuthCodeType = "set";
                    result.setMessage(ResourceUtil.getString(mContextRef.get(), "AccountManagerFragment_1"));
                    break;
                case 1: // 手机
                    result.setMessage(ResourceUtil.getString(mContextRef.get(), "AccountManagerFragment_2"));
                    break;
            }

        }
        return result;
    }

    @Override
    protected void onPostExecute(StandardBaseResult standardBaseResult) {
        super.onPostExecute(standardBaseResult);
        final Context context = mContextRef.get();
        if (context == null || standardBaseResult.getCode() != 0) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("account", contact);
        bundle.putInt("auth_code_type", authCodeType);
        bundle.putString("dfgaEmailAuthCodeType", emailAuthCodeType);
        // The verification screen opens only when the check or send returned code 0.
        ActivityAuthCode.start(context, ForgotVerificationFragment.class, bundle, true);
    }
}
