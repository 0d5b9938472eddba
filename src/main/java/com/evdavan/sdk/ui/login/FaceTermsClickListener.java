package com.evdavan.sdk.ui.login;

import android.view.View;

/**
 * Agree and disagree buttons of FacialTermsDialog. The dialog dismisses itself after either.
 */
public interface FaceTermsClickListener {

    void onAgree(View v);

    void onDisagree(View v);
}
