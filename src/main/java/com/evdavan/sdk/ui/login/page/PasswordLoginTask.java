/*
 * Exchanges a UserAuthCode from passport validation for an account through loginByUserId.
 * WanmeiPassportAuthTask starts this task after a successful password login. Events are tracked
 * under the password-login key.
 */
package com.evdavan.sdk.ui.login.page;

import android.app.Activity;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.bean.UserAuthCode;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.util.ResourceUtil;

public class PasswordLoginTask extends BaseLoginTask {
    private final UserAuthCode passport;

    /**
     * passport must be non-null, because loadAccount reads its auth code and user id.
     */
    public PasswordLoginTask(Activity activity, UserAuthCode passport) {
        super(activity, ResourceUtil.getString(activity,"lib_login_tips"), true, true);
        this.passport = passport;
    }

    @Override
    StandardBaseResult<Account> loadAccount(Activity activity) {
        // The passport auth code is sent with the passport user id.
        return LoginManager.getInstance().loginByUserId(activity,
                passport.getAuthCode(), passport.getUserId());
    }

    @Override
    String getEventKey() {
        return CommonParams.LOGIN_PASSWORD;
    }
}
