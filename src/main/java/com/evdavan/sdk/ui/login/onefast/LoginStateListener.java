/*
 * Declares callbacks for closing a login view and for toggling its loading state.
 */
package com.evdavan.sdk.ui.login.onefast;

public interface LoginStateListener {
    void onDismiss();
    void onLoadingChanged(boolean loading);
}
