/*
 * Subclasses get the activity only through getActivity, which returns null before onAttach or once
 * the activity has been collected. They must therefore check for null. The defaults say every
 * handler is available and ignores activity results unless it overrides them. skipFacial and
 * showProgress are plain flags set by callers and read by subclasses.
 */
package com.evdavan.sdk.ui.login.onefast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

/**
 * Base of the third-party login handlers. The activity is held weakly; context is the
 * application context, kept for work that outlives the activity.
 */
public abstract class AbstractLoginHandler {

    /**
     * Null until onAttach runs.
     */
    protected Context context;
    private WeakReference<Activity> activityRef;
    private boolean skipFacial;
    private boolean showProgress;

    public void onAttach(Activity activity) {
        activityRef = new WeakReference<>(activity);
        context = activity.getApplicationContext();
    }

    protected Activity getActivity() {
        return activityRef == null ? null : activityRef.get();
    }

    public abstract void login();

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public boolean isAvailable() {
        return true;
    }

    public void setSkipFacial(boolean skipFacial) {
        this.skipFacial = skipFacial;
    }

    protected boolean isSkipFacial() {
        return skipFacial;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    protected boolean isShowProgress() {
        return showProgress;
    }
}
