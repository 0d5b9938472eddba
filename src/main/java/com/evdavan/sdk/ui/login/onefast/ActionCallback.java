/*
 * Declares the single confirm callback that a caller implements.
 */
package com.evdavan.sdk.ui.login.onefast;

public interface ActionCallback {
    void onConfirm();
}
