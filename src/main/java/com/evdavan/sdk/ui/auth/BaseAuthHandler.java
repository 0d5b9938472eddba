/*
 * Shared base for auth handlers. attach keeps the activity weakly along with its application
 * context, and setCallback stores the listener that subclasses report to. Two separate
 * loading-dialog slots are kept: one tied to the attached activity and one to whatever context a
 * later callback supplies. Each show method first dismisses its own slot's previous dialog. Each
 * dismiss method clears its slot even when it cannot close the dialog.
 */
package com.evdavan.sdk.ui.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.evdavan.sdk.util.DialogFactory;
import com.evdavan.sdk.util.Logger;

import java.lang.ref.WeakReference;

/**
 * 授权登录处理基类
 */
public abstract class BaseAuthHandler implements AuthHandler {
    /**
     * Held weakly so the handler does not keep a finished activity alive; showLoadingDialog needs
     * attach to have run and the activity to still be reachable.
     */
    protected WeakReference<Activity> activityRef;
    protected Dialog activityDialog;
    protected AuthCallback callback;
    protected Context appContext;
    protected Dialog contextDialog;

    @Override
    public void attach(Activity activity) {
        activityRef = new WeakReference<>(activity);
        appContext = activity.getApplicationContext();
    }

    @Override
    public void setCallback(AuthCallback callback) {
        this.callback = callback;
    }

    protected void showLoadingDialog(String tip) {
        dismissLoadingDialog();
        Activity activity = activityRef.get();
        // A finishing activity gets no dialog, which leaves activityDialog null after the dismiss
        // above.
        if (!activity.isFinishing()) {
            activityDialog = DialogFactory.createLoadingDialog(activity, tip, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissLoadingDialog();
                }
            });
            activityDialog.setOwnerActivity(activity);
            activityDialog.show();
        }
    }


    protected void showAuthLoadingDialog(Context context, String tipInfo) {
        dismissAuthLoadingDialog();
        // Only an Activity can host the dialog; any other context is logged and ignored.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing()) {
                contextDialog = DialogFactory.createLoadingDialog(activity, tipInfo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissAuthLoadingDialog();
                    }
                });

                contextDialog.setOwnerActivity(activity);
                contextDialog.show();
            }
        } else {
            Logger.warn("OneKeyAuthHandler", "showAuthLoadingDialog: fail context is " + context);
        }
    }

    protected void dismissLoadingDialog() {
        if (activityDialog != null && activityDialog.isShowing()) {
            Activity ownerActivity = activityDialog.getOwnerActivity();
            // Dismissal is skipped when the owner is missing or finishing, but the reference is
            // dropped anyway so the next show starts fresh.
            if (ownerActivity != null && !ownerActivity.isFinishing()) {
                activityDialog.dismiss();
            }
        }
        activityDialog = null;
    }

    protected void dismissAuthLoadingDialog() {
        if (contextDialog != null && contextDialog.isShowing()) {
            Activity activity = contextDialog.getOwnerActivity();
            if (activity != null && !activity.isFinishing()) {
                contextDialog.dismiss();
            }
        }
        contextDialog = null;
    }
}
