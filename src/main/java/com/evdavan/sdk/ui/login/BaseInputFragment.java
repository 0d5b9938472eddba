package com.evdavan.sdk.ui.login;

import com.evdavan.sdk.ui.BaseFragment;

/**
 * Base of the login input screens. isTranslucent comes from the "login_translucent" argument and
 * is handed on to the next login screen.
 */
public abstract class BaseInputFragment extends BaseFragment {

    protected boolean isTranslucent;

    @Override
    protected void onInitData() {
        super.onInitData();
        if (getArguments() != null) {
            isTranslucent = getArguments().getBoolean("login_translucent", false);
        }
    }
}
