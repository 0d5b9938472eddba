/*
 * Logs in with an account, password, verification code and type through loginByAuthCode, using the
 * shared login task flow. After login, an account whose isSetPwd is true is sent to
 * ActivityLogin's account login with its username, and this screen closes. Other accounts take the
 * base navigation. Reaching the home screen also closes this screen.
 */
package com.evdavan.sdk.ui.login.page;

import android.app.Activity;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.login.ActivityLogin;
import com.evdavan.sdk.util.ResourceUtil;

public class EmailOrPhoneLoginTask extends BaseLoginTask {

    private final String password;
    private final String account;
    private final String code;
    private final int type;

    public EmailOrPhoneLoginTask(Activity activity, String account, String password, String code, int type) {
        super(activity, ResourceUtil.getString(activity, "SendEmailOrPhoneFragment_10"), true, true);
        this.password = password;
        this.account = account;
        this.code = code;
        this.type = type;
    }

    @Override
    StandardBaseResult<Account> loadAccount(Activity activity) {
        // All four inputs go unchanged to the login call.
        return LoginManager.getInstance().loginByAuthCode(activity, account, password, code, type);
    }

    @Override
    protected void navigateAfterLogin(Activity activity, Account account, boolean registerFlag) {
        // An account without a password goes to the set-password screen with its username, and
        // this screen is closed. Any other account takes the default navigation.
        if (account.isSetPwd()) {
            // Passes on the register flag and this task's skip-facial setting, then closes the
            // current screen.
            ActivityLogin.startAccountLogin(activity, account.getUserName(), registerFlag, isSkipFacial());
            finishActivity();
        } else {
            super.navigateAfterLogin(activity, account, registerFlag);
        }
    }

    @Override
    String getEventKey() {
        return CommonParams.LOGIN_EMAIL_OR_PHONE;
    }

    @Override
    protected void enterHomeScreen(Activity activity) {
        super.enterHomeScreen(activity);

        // Runs after the base home navigation, so the login screen closes once home is entered.
        finishActivity();
    }

    @Override
    protected boolean shouldCheckThirdCellphone() {
        // Returns false wherever the base task asks this question for this login.
        return false;
    }
}
