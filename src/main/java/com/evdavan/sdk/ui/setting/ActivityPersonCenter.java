/*
 * Hosts one fragment chosen by the launching intent: onInitData reads the fragment class and an
 * optional bundle from extras, and onInitViews switches to it. Static helpers build those intents,
 * two of them opening BindPhoneFragment2 with preset arguments. The is_normal_login extra becomes
 * this activity's LoginCondition answer, and camera, gallery, crop and code 11 results are passed
 * on to the current fragment.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.BaseActivity;

public class ActivityPersonCenter extends BaseActivity implements LoginManager.LoginCondition {

    /**
     * Defaults to true; only startNormalLogin sets the extra that can make it false.
     */
    private boolean normalLogin = true;

    @Override
    protected void onInitData(Intent intent) {
        mFragmentClazz = (Class) intent.getSerializableExtra("fragmentClazz");
        normalLogin = intent.getBooleanExtra("is_normal_login", true);
        Bundle bundle = intent.getBundleExtra("KEY_BUNDLE");
        // Without a bundle extra, mFragmentBundle keeps its inherited value.
        if (bundle != null) {
            mFragmentBundle = bundle;
        }

    }

    @Override
    protected void onInitViews() {
        switchFragment(mFragmentClazz, mFragmentBundle);
    }

    @Override
    public boolean check() {
        return normalLogin;
    }

    public static Intent createIntent(Context context, Class<? extends Fragment> defaultFragment) {
        Intent loginIntent = new Intent(context, ActivityPersonCenter.class);
        // NEW_TASK lets these intents be started from a Context that is not an Activity.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        loginIntent.putExtra("fragmentClazz", defaultFragment);
        return loginIntent;
    }

    public static Intent createIntent(Context context, Class<? extends Fragment> defaultFragment, Bundle fragmentParams) {
        Intent loginIntent = new Intent(context, ActivityPersonCenter.class);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        loginIntent.putExtra("fragmentClazz", defaultFragment);
        loginIntent.putExtra("KEY_BUNDLE", fragmentParams);
        return loginIntent;
    }

    /**
     * Opens phone binding with bind type 3, the login source and "12-1"; normalLogin goes into the
     * extra, so check() returns it.
     */
    public static void startNormalLogin(Context context, boolean normalLogin) {
        Intent intent = ActivityPersonCenter.createIntent(context,
                BindPhoneFragment2.class);
        intent.putExtra("is_normal_login", normalLogin);
        Bundle bundle = new Bundle();
        bundle.putShort("extra_bind_phone_type", (short) 3);
        bundle.putString("source", CommonParams.SOURCE_LOGIN_BIND_PHONE);
        bundle.putString("dfgaAuthCodeType", "12-1");
        intent.putExtra("KEY_BUNDLE", bundle);

        context.startActivity(intent);
    }

    /**
     * Bind type 2 with the contact source and "12-3"; is_normal_login is not set, so check()
     * returns true.
     */
    public static void startBindPhone(Context context) {
        //往联系方式绑定，把它们带过去
        Intent intent = ActivityPersonCenter.createIntent(context,
                BindPhoneFragment2.class);
        Bundle bundle = new Bundle();
        bundle.putShort("extra_bind_phone_type", (short) 2);
        bundle.putString("source", CommonParams.SOURCE_CONTACT_BIND_PHONE);
        bundle.putString("dfgaAuthCodeType", "12-3");
        intent.putExtra("KEY_BUNDLE", bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 8 to 10 reach the fragment only on RESULT_OK, while 11 is passed on whatever the
        // result; neither branch calls super.
        switch (requestCode) {
            // camera, gallery and crop results
            case 8:
            case 9:
            case 10:
                if (resultCode != RESULT_OK) {
                    return;
                }
                (getCurrentFragment()).onActivityResult(requestCode, resultCode, data);
                break;
            case 11:
                (getCurrentFragment()).onActivityResult(requestCode, resultCode, data);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
