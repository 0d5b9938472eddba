/*
 * Hosts one fragment chosen by the launching intent. createIntent puts the fragment class and an
 * optional bundle into extras; onInitData reads them back and onInitViews passes them to
 * switchFragment. start opens it on ScanCodeFragment with no bundle.
 */
package com.evdavan.sdk.ui.scanCode;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evdavan.sdk.ui.BaseActivity;

/**
 * 扫码页面的Activity
 */
public class ScanCodeActivity extends BaseActivity {
    private static final String TAG = "ScanCodeActivity";

    private Bundle fragmentBundle = null;

    @Override
    protected void onInitData(Intent intent) {
        super.onInitData(intent);
        // Unchecked cast; the extra is expected to be a fragment class as put by createIntent.
        mFragmentClazz = (Class) intent.getSerializableExtra("fragmentClazz");
        fragmentBundle = intent.getBundleExtra("KEY_BUNDLE");
    }

    @Override
    protected void onInitViews() {
        switchFragment(mFragmentClazz, fragmentBundle);
    }

    public static void start(Context context) {
        Intent intent = createIntent(context, ScanCodeFragment.class, null);
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 创建扫码的activity的intent
     * */
    public static Intent createIntent(Context context, Class<? extends Fragment> fragmentClazz, Bundle fragmentBundle) {
        Intent intent = new Intent(context, ScanCodeActivity.class);
        intent.putExtra("fragmentClazz", fragmentClazz);
        // The bundle may be null, as start passes.
        intent.putExtra("KEY_BUNDLE", fragmentBundle);
        return intent;
    }

}
