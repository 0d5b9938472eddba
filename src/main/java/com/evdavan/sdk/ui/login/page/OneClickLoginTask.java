/*
 * Logs in with a one-click token through BaseLoginTask and changes several steps around it. The
 * success report replaces the login-type report. The return-to-caller choice comes from the
 * constructor flag instead of the activity. Finishing also closes the GenAuthnHelper authorization
 * page. Accounts for which isSetPwd is true are sent to the account login page instead of the
 * normal navigation.
 */
package com.evdavan.sdk.ui.login.page;

import android.app.Activity;
import android.content.Context;

import com.cmic.gen.sdk.auth.GenAuthnHelper;
import com.evdavan.pay.util.DeviceUtil;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.login.ActivityLogin;
import com.evdavan.sdk.util.ResourceUtil;

public class OneClickLoginTask extends BaseLoginTask {

    private final String userName;
    private final boolean thirdPartyLogin;

    public OneClickLoginTask(Activity activity, String userName, boolean thirdPartyLogin) {
        super(activity, ResourceUtil.getString(activity, "lib_login_tips"), true, true);
        this.userName = userName;
        this.thirdPartyLogin = thirdPartyLogin;
    }

    @Override
    StandardBaseResult<Account> loadAccount(Activity activity) {
        // The userName value is what loginByShortToken receives.
        return LoginManager.getInstance().loginByShortToken(activity, userName);
    }

    @Override
    String getEventKey() {
        return CommonParams.EVENT_ONE_CLICK;
    }

    @Override
    protected void recordLogin(Activity activity) {
        LoginManager.getInstance().reportLoginSuccess(activity, getEventKey(), CommonParams.LOGIN_TYPE);
    }

    @Override
    protected void navigateAfterLogin(Activity activity, Account account, boolean returnToCaller) {
        // An account without a password is sent to the set-password page with its user name.
        // Other accounts follow the base routing.
        if (account.isSetPwd()) {
            // isSkipFacial is forwarded, so the account login page gets the same flag.
            ActivityLogin.startAccountLogin(activity, account.getUserName(), returnToCaller, isSkipFacial());
            finishActivity();
        } else {
            super.navigateAfterLogin(activity, account, returnToCaller);
        }
    }

    @Override
    protected boolean shouldReturnToCaller(Activity activity) {
        // The base class also calls this when retrying, opening the personal center, finishing a
        // login and showing the login page, so all of them follow this flag.
        return thirdPartyLogin;
    }

    @Override
    void finishActivity() {
        if (isSkipFacial()) {
            return;
        }
        if (mContextRef.get() != null) {
            // Closes the authorization page through the dialog context before finishing the
            // activity, and both are skipped when skipFacial is set.
            GenAuthnHelper.getInstance(mContextRef.get()).quitAuthActivity();
        }
        if (activityRef.get() != null) {
            activityRef.get().finish();
        }
    }

    @Override
    protected void showLoginPage(Context context) {
        // The base login page opens only when DeviceUtil.getNetworkType does not return 1; with 1,
        // cancelling the face check leaves the current screen as it is.
        if (DeviceUtil.getNetworkType(context) != 1) {
            super.showLoginPage(context);
        }
    }
}
