/*
 * Logs in by passing the account and password strings to LoginManager.loginByThirdToken in
 * loadAccount. BaseLoginTask runs the call and routes its result, and failures are reported under
 * the phone-login event key.
 */
package com.evdavan.sdk.ui.login.page;

import android.app.Activity;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.util.ResourceUtil;

public class PhoneLoginTask extends BaseLoginTask {

    private final String account;
    private final String password;

    public PhoneLoginTask(Activity activity, String account, String password) {
        super(activity, ResourceUtil.getString(activity, "lib_login_tips"), true, true);

        this.account = account;
        this.password = password;
    }

    @Override
    StandardBaseResult<Account> loadAccount(Activity activity) {
        return LoginManager.getInstance().loginByThirdToken(activity, account, password);
    }

    @Override
    String getEventKey() {
        return CommonParams.EVENT_PHONE_LOGIN;
    }
}
