/*
 * Chooses which account screen a login starts on and hosts that screen. When accounts are saved
 * the user gets the account picker; otherwise the phone-login fragment opens, sometimes after a
 * fast-login identification step. Starters pack the fragment class, usually the normal-login flag
 * as an intent extra, and optional flags in the bundle. Every intent built here is launched in a
 * new task. onInitData reads these values back, and onInitViews applies the window flags and
 * nav-bar margins and then shows the fragment. Results from child activities pass on to this
 * activity's caller and to the current fragment.
 */
package com.evdavan.sdk.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.db.AccountDatabase;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.ActivityStack;
import com.evdavan.sdk.ui.AgeRatingActivity;
import com.evdavan.sdk.ui.login.onefast.ActionCallback;
import com.evdavan.sdk.util.Logger;
import com.pwrd.support.skin.annotation.Skinnable;

import java.util.List;

/**
 * @description activity for login and register views
 */
@Skinnable
public class ActivityStartAccount extends AgeRatingActivity implements LoginManager.LoginCondition {

    /**
     * Stays null when the starter attaches no bundle, as startAccountSwitch does when goBack is
     * false.
     */
    private Bundle extras = null;

    private boolean isNormalLogin = true;

    @Override
    protected void onInitData(Intent intent) {
        mFragmentClazz = (Class) intent.getSerializableExtra("fragmentClazz");
        isNormalLogin = intent.getBooleanExtra("is_normal_login", true);
        Logger.log("ActivityStartAccount", "ActivityStartAccount mIsNormalLogin: " + isNormalLogin);
        extras = intent.getBundleExtra("KEY_BUNDLE");
    }

    @Override
    protected void onInitViews() {
        super.onInitViews();
        applyWindowFlags();
        // Unlike ActivityLogin, this adjusts the nav-bar margin on every launch rather than behind
        // a flag.
        adjustMarginForNavBar();
        switchFragment(mFragmentClazz, extras);
    }

    public static void start(Context context, Class<? extends Fragment> clazz) {
        // Clears all tracked activities, then opens the given fragment with no bundle.
        // is_normal_login therefore defaults to true.
        ActivityStack.getInstance().finishAll();
        Intent intent = new Intent(context, ActivityStartAccount.class);
        intent.putExtra("fragmentClazz", clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void start(Context context, boolean isNormalLogin) {
        // Shorthand with goBack false.
        startAccountLogin(context, isNormalLogin, false);
    }

    public static void startAccountLogin(Context context, boolean isNormalLogin, boolean goBack) {
        // Only a normal login clears the activity stack; in other cases the screens below stay.
        if (isNormalLogin) {
            ActivityStack.getInstance().finishAll();
        }
        List<Account> accounts = AccountDatabase.getInstance(context).getAllAccounts();
        // A null or empty list counts as no saved accounts. For example, with two saved accounts
        // and isNormalLogin false, nothing is finished and SelectAccountFragment opens. With none,
        // restore takes the phone-login path.
        if (null == accounts || accounts.size() == 0) {
            restore(context, isNormalLogin, goBack);
        } else {
            startAccountSwitch(context, isNormalLogin, goBack);

        }
    }

    public static void restore(final Context context, final boolean isNormalLogin, final boolean goBack) {
        boolean showFastLogin = EvdavanConfig.getInstance().shouldShowFastLogin(context);
        Logger.log("ActivityStartAccount", "restore: showFastLogin = " + showFastLogin);
        // Identification needs an Activity, so an application context or a disabled fast-login
        // setting goes straight to the phone-login screen.
        if (context instanceof Activity && showFastLogin) {
            // On this path the phone-login screen opens only when the identification step calls
            // onConfirm.
            LoginManager.getInstance().startIdentification((Activity) context, isNormalLogin, 0, new ActionCallback() {
                @Override
                public void onConfirm() {
                    startWithGoBack(context, isNormalLogin, goBack, true);
                }
            });
        } else {
            startWithGoBack(context, isNormalLogin, goBack, true);
        }
    }


    public static void startAccountSwitch(Context context, boolean isNormalLogin, boolean goBack) {
        Intent intent = new Intent(context, ActivityStartAccount.class);
        Bundle bundle = null;
        if (goBack) {
            bundle = new Bundle();
            bundle.putBoolean("login_translucent", true);
        }
        // When goBack is false no bundle is attached at all, not even an empty one.
        if (null != bundle) {
            intent.putExtra("KEY_BUNDLE", bundle);
        }
        intent.putExtra("fragmentClazz", SelectAccountFragment.class);
        intent.putExtra("is_normal_login", isNormalLogin);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void
    startWithGoBack(Context context, boolean isNormalLogin, boolean translucent, boolean goBack) {
        // sourceType is passed as null; Bundle stores the null under source_type.
        startFastLoginFragment(context, isNormalLogin, translucent, goBack, null);
    }

    public static void startFastLoginFragment(Context context, boolean isNormalLogin, boolean translucent, boolean goBack, String sourceType) {
        Intent intent = new Intent(context, ActivityStartAccount.class);
        Bundle arg = new Bundle();
        // Translucency is only ever stored as true; when false, the key is left absent.
        if (translucent) {
            arg.putBoolean("login_translucent", true);
        }
        arg.putBoolean("login_go_back", goBack);
        arg.putString("source_type", sourceType);
        intent.putExtra("KEY_BUNDLE", arg);
        intent.putExtra("fragmentClazz", PhoneLoginFragment.class);
        intent.putExtra("is_normal_login", isNormalLogin);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    @Override
    public boolean check() {
        return isNormalLogin;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes a success on to whoever started this activity, then lets the current fragment
        // handle the result itself.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
        }
        getCurrentFragment().onActivityResult(requestCode, resultCode, data);
    }

}
