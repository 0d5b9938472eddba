/*
 * Sets a new password and logs in through BaseLoginTask. loadAccount passes the account, new
 * password and reset code to LoginManager.loginByTicket, and the result follows the base routing.
 * On success the base handling and navigation run first, and then a password-reset success event
 * is tracked while the context is still alive.
 */
package com.evdavan.sdk.ui.login.page;

import android.app.Activity;
import android.content.Context;

import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.util.ResourceUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ResetPasswordTask extends BaseLoginTask {

    private final String account;
    private final String password;
    private final String resetCode;

    protected WeakReference<Activity> activityRef2;

    public ResetPasswordTask(Activity activity, String account, String newPassword, String resetCode) {
        super(activity, ResourceUtil.getString(activity, "PasswordForgotResetPasswordFragment_5"), true, true);

        this.activityRef2 = new WeakReference<Activity>(activity);
        this.account = account;
        this.password = newPassword;
        this.resetCode = resetCode;
    }

    @Override
    StandardBaseResult<Account> loadAccount(Activity activity) {
        return LoginManager.getInstance().loginByTicket(activity, account, password, resetCode);
    }

    @Override
    protected void onSuccess(StandardBaseResult result) {
        // The base step runs before tracking, so the event is sent even when it found the activity
        // gone and only reported.
        super.onSuccess(result);
        Context context = mContextRef.get();
        if (context == null) {
            return;
        }

        HashMap<String, String> params = CommonParams.buildParams();
        EventTracker.getInstance().track(context, "setNewEvdaVanNewPwdSuccess", params);
    }

    @Override
    String getEventKey() {
        return CommonParams.EVENT_ACCOUNT;
    }
}
