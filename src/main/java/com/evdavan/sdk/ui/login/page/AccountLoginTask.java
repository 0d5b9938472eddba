/*
 * Logs in with an account name and password by handing them to LoginManager.loginByUsername from
 * loadAccount, and leaves result routing and navigation to BaseLoginTask.
 */
package com.evdavan.sdk.ui.login.page;

import android.app.Activity;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.util.ResourceUtil;
import com.evdavan.sdk.util.StringUtils;

public class AccountLoginTask extends BaseLoginTask {
    private final String account;
    private final String password;

    public AccountLoginTask(Activity activity, String account, String password) {
        super(activity, ResourceUtil.getString(activity, "lib_verifying_account_and_password"), true, true);
        this.account = account;
        this.password = password;
    }

    @Override
    StandardBaseResult<Account> loadAccount(Activity activity) {
        return LoginManager.getInstance().loginByUsername(activity, account, password);
    }

    @Override
    String getEventKey() {
        // Account strings that StringUtils.isPhoneNumber accepts report failures under the phone
        // event key, and all others use the account key.
        if (StringUtils.isPhoneNumber(account)) {
            return CommonParams.EVENT_PHONE;
        }
        return CommonParams.EVENT_ACCOUNT;
    }

    @Override
    protected boolean shouldCheckThirdCellphone() {
        // Returning false means a successful login here goes straight to navigation, even when the
        // account has a third cellphone set.
        return false;
    }
}
