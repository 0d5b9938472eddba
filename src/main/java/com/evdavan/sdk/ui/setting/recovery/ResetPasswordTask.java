/*
 * Runs a password reset for the signed-in account in the background and, when it succeeds, stores
 * the returned account and closes the screen. doInBackground calls resetPassword, which sends the
 * request by email or by phone depending on whether the entered target looks like an email
 * address. onPostExecute runs after the base class has handled the result. It then carries the old
 * last-login time over to the new account, saves that account as current, shows a success toast
 * and finishes the activity held in activityRef.
 */
package com.evdavan.sdk.ui.setting.recovery;

import android.app.Activity;
import android.content.Context;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.net.AccountApi;
import com.evdavan.sdk.ui.ResponseDialogCallback;
import com.evdavan.sdk.util.ResourceUtil;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;

import java.lang.ref.WeakReference;

public class ResetPasswordTask extends ResponseDialogCallback {
    /**
     * Held weakly so that a slow request does not keep a closed activity in memory; closeActivity
     * checks it before finishing.
     */
    protected WeakReference<Activity> activityRef;
    private final String newPassword;
    private final int authType;
    private final String authTarget;
    private final String authCode;

    public ResetPasswordTask(Activity activity, String account, String authCode, String newPassword, int authType) {
        super(activity, ResourceUtil.getString(activity, "PasswordForgotResetPasswordFragment_5"));
        this.activityRef = new WeakReference<Activity>(activity);
        this.authTarget = account;
        this.newPassword = newPassword;
        this.authCode = authCode;
        this.authType = authType;
    }

    /**
     * The args are ignored; every input comes from the fields set in the constructor.
     */
    protected StandardBaseResult<?> resetPassword(Object... args) {
        final Context context = mContextRef.get();
        AccountApi mAccountInterface = new AccountApi(context);
        Account account = CorePlatform.getInstance().getCurrentAccount(context);
        // authTarget only chooses the route; neither request sends it, and both use the stored
        // current account instead.
        if (StringUtils.isEmail(authTarget)) {
            return mAccountInterface.resetPasswordByEmail(account, newPassword, authCode);
        } else {
            return mAccountInterface.resetPasswordByPhone(account, newPassword, authType, authCode);
        }
    }

    @Override
    protected Object doInBackground(Object[] args) {
        return resetPassword(args);
    }

    @Override
    protected void onPostExecute(StandardBaseResult<?> result) {
        super.onPostExecute(result);
        Context context = mContextRef.get();
        // A refused reset has been told to the player by the base class; there is no account to keep.
        if (context == null || result == null || result.getCode() != 0) {
            return;
        }
        // A code-0 result must carry an Account; any other payload makes this cast throw a
        // ClassCastException.
        final Account account = (Account) result.getResult();
        Account oldAccount = CorePlatform.getInstance().getCurrentAccount(context);
        // Copies the earlier last-login time onto the replacement account, so saving it below does
        // not replace that time with whatever the server returned.
        if (null != oldAccount) {
            account.setLastLoginTime(oldAccount.getLastLoginTime());
        }
        AccountManager.getInstance().setCurrentAccount(context, account);
        ToastUtil.show(context, ResourceUtil.getString(context, "lib_update_password_success"));
        closeActivity();
    }

    /**
     * Finishes the activity only if it has not already been collected or released.
     */
    void closeActivity() {
        if (activityRef.get() != null) {
            activityRef.get().finish();
        }
    }
}
