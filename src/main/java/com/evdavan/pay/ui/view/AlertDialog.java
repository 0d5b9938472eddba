/*
 * Wraps the SDK alert dialog, always in its CONFIRM type, behind a Builder that collects a message
 * and one positive button and applies them in create.
 */
package com.evdavan.pay.ui.view;

import android.content.Context;
import android.view.View;

/**
 * The SDK's alert dialog, built through the pay package's Builder.
 */
public class AlertDialog extends com.evdavan.sdk.ui.view.AlertDialog {

    /**
     * Private, so the Builder is the only way to build one.
     */
    private AlertDialog(Context context, int theme) {
        super(context, theme, TypeValue.CONFIRM);
    }

    public static class Builder {
        private final Context mContext;
        private final int mTheme;
        private CharSequence mMessage;
        private CharSequence mPositiveText;
        private View.OnClickListener mPositiveListener;

        public Builder(Context context, int theme) {
            this.mContext = context;
            this.mTheme = theme;
        }

        public Builder setAlertMessage(CharSequence message) {
            this.mMessage = message;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, View.OnClickListener listener) {
            this.mPositiveText = text;
            this.mPositiveListener = listener;
            return this;
        }

        /**
         * Like the SDK builder: outside taps do not close it, and the view is built last.
         */
        public AlertDialog create() {
            // Each create call builds a new dialog from the builder's current values; a message or
            // button never set is passed as null.
            AlertDialog dialog = new AlertDialog(mContext, mTheme);
            dialog.setMessage(mMessage);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setPositiveButton(mPositiveText, mPositiveListener);
            dialog.initView();
            return dialog;
        }
    }
}
