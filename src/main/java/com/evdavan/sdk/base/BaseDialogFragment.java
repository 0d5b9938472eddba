package com.evdavan.sdk.base;

import android.app.DialogFragment;
import android.app.FragmentManager;

/**
 * Platform DialogFragment (the callers hold an Activity's platform FragmentManager) with a show
 * that skips a dialog already added and tolerates a saved state.
 */
public class BaseDialogFragment extends DialogFragment {

    public BaseDialogFragment() {
    }

    public void showDialog(FragmentManager fm, String tag) {
        if (isAdded()) {
            return;
        }
        fm.beginTransaction().add(this, tag).commitAllowingStateLoss();
    }
}
