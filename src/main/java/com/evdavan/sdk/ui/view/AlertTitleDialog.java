/*
 * Builds a centred dialog with no system title bar, showing its own optional title, a message and
 * up to two buttons from the lib_alert_title_dialog layout. Builder collects the settings.
 * create() copies them onto a new dialog and calls initView, which shows or hides the title and
 * its divider, fills in the message and labels with default strings when a value is null, and
 * makes each button run its listener and then dismiss. show() sets the window to 80% of the screen
 * width. TypeValue here is a separate enum from AlertDialog.TypeValue, so the two cannot be
 * swapped.
 */
package com.evdavan.sdk.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdavan.sdk.util.DensityUtil;
import com.evdavan.sdk.util.ResourceUtil;

/**
 * 带标题的提示对话框
 */
public class AlertTitleDialog extends Dialog {

    private TextView tvMsg;

    private TypeValue mType = TypeValue.CONFIRM;

    private CharSequence mAlertTitle;
    private CharSequence mMessage;

    private CharSequence mPositiveButtonText;
    private android.view.View.OnClickListener mPositiveButtonListener;

    private CharSequence mNegativeButtonText;
    private android.view.View.OnClickListener mNegativeButtonListener;

    private final Context mContext;

    private View mCustomContentView;

    /**
     * The title feature is removed in each constructor because window features have to be
     * requested before setContentView, which initView calls.
     */
    private AlertTitleDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.mContext = context;
    }

    private AlertTitleDialog(Context context, int theme) {
        super(context, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.mContext = context;
    }

    private AlertTitleDialog(Context context, TypeValue type) {
        this(context);
        this.mType = type;
    }

    /**
     * All constructors are private, so Builder.create() is the only way to get an instance.
     */
    private AlertTitleDialog(Context context, int theme, TypeValue type) {
        this(context, theme);
        this.mType = type;
    }

    public void setAlertTitle(CharSequence title) {
        mAlertTitle = title;
    }

    public void setMessage(CharSequence message) {
        mMessage = message;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    public void setPositiveButton(CharSequence text, final android.view.View.OnClickListener listener) {
        mPositiveButtonText = text;
        mPositiveButtonListener = listener;
    }

    public void setNegativeButton(CharSequence text, final android.view.View.OnClickListener listener) {
        mNegativeButtonText = text;
        mNegativeButtonListener = listener;
    }

    public void setCustomContentView(View view) {
        mCustomContentView = view;
    }

    public void initView() {
        // The layout is always inflated, and the title, message and button bindings below go to
        // views inside it; when a custom content view is set, that view is displayed instead and
        // receives none of them.
        View view = LayoutInflater.from(mContext).inflate(ResourceUtil.getLayout(mContext, "lib_alert_title_dialog"), null);
        TextView tvTitle = (TextView) view
                .findViewById(ResourceUtil.getId(mContext, "tv_title"));
        View titleLine =  view.findViewById(ResourceUtil.getId(mContext, "title_line"));
        tvMsg = (TextView) view.findViewById(ResourceUtil.getId(mContext, "tv_msg"));

        Button positiveButton = (Button) view.findViewById(ResourceUtil.getId(mContext, "positiveButton"));
        Button negativeButton = (Button) view.findViewById(ResourceUtil.getId(mContext, "negativeButton"));
        // Unlike the other branches, this one has no null checks, so an ALERT dialog needs both
        // buttons in the layout. The margin is changed on the params object in place and is
        // applied when the view is first laid out.
        if (mType == TypeValue.ALERT) {
            negativeButton.setVisibility(View.GONE);
            android.widget.LinearLayout.LayoutParams p = (android.widget.LinearLayout.LayoutParams) positiveButton.getLayoutParams();
            p.leftMargin = 0;
        }
        // The title and its divider are shown or hidden together; a null title hides both, while
        // an empty title keeps them visible with no text.
        if (tvTitle != null) {
            if (mAlertTitle != null) {
                tvTitle.setText(mAlertTitle);
                tvTitle.setVisibility(View.VISIBLE);
                titleLine.setVisibility(View.VISIBLE);
            } else {
                tvTitle.setVisibility(View.GONE);
                titleLine.setVisibility(View.GONE);
            }
        }

        if (tvMsg != null) {
            // Only null falls back to the default string; an empty message is shown as empty.
            if (mMessage != null) {
                tvMsg.setText(mMessage);
            } else {
                tvMsg.setText(ResourceUtil.getString(mContext, "lib_alert_dialog_msg"));
            }
        }

        if(positiveButton != null) {
            if (mPositiveButtonText != null) {
                positiveButton.setText(mPositiveButtonText);
            } else {
                positiveButton.setText(ResourceUtil.getString(mContext, "lib_alert_dialog_positive_text"));
            }
            // The listener runs before dismiss, while the dialog is still showing, and the dialog
            // closes even when no listener was given.
            positiveButton.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(mPositiveButtonListener != null) {
                        mPositiveButtonListener.onClick(v);
                    }
                    AlertTitleDialog.this.dismiss();
                }
            });
        }
        if (negativeButton != null) {
            if (mNegativeButtonText != null) {
                negativeButton.setText(mNegativeButtonText);
            } else {
                negativeButton.setText(ResourceUtil.getString(mContext, "lib_alert_dialog_negative_text"));
            }
            negativeButton.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mNegativeButtonListener != null) {
                        mNegativeButtonListener.onClick(v);
                    }
                    AlertTitleDialog.this.dismiss();
                }
            });
        }
        if (mCustomContentView != null) {
            setContentView(mCustomContentView);
        } else {
            setContentView(view);
        }

    }

    /**
     * Returns null until initView has run, and also when the layout has no tv_msg view.
     */
    public TextView getMessageTextView() {
        return tvMsg;
    }

    @Override
    public void show() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        // For example, a 720-pixel-wide display gives (int)(720 * 0.8) = 576 pixels of width; the
        // height wraps the content.
        params.width = (int) (((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getWidth() * 0.8);
        params.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        DensityUtil.adjustDialog(this);
        DensityUtil.adjustWindow(window);
        super.show();
    }

    public static class Builder {
        private TypeValue mTypeValue = TypeValue.CONFIRM;

        private final Context mContext;

        private CharSequence mTitle;
        private CharSequence mMessage;
        /**
         * A value of 0 or less means no theme, and create() then uses the constructor without a
         * theme.
         */
        private int mResStyleId;

        private CharSequence mPositiveText;
        private android.view.View.OnClickListener mPositiveListener;

        private CharSequence mNegativeText;
        private android.view.View.OnClickListener mNegativeListener;

        private View mCustomContentView;

        public Builder(Context context) {
            this.mContext = context;
        }

        public Builder(Context context, int theme) {
            this.mContext = context;
            this.mResStyleId = theme;
        }

        public Builder setAlertTitle(CharSequence title) {
            this.mTitle = title;
            return this;
        }

        public Builder setAlertMessage(CharSequence message) {
            this.mMessage = message;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, final android.view.View.OnClickListener listener) {
            mPositiveText = text;
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, final android.view.View.OnClickListener listener) {
            mNegativeText = text;
            mNegativeListener = listener;
            return this;
        }

        public Builder setTypeValue(TypeValue type) {
            this.mTypeValue = type;
            return this;
        }

        public AlertTitleDialog create() {
            AlertTitleDialog dialog = null;
            if (mResStyleId > 0) {
                dialog = new AlertTitleDialog(this.mContext, mResStyleId, mTypeValue);
            } else {
                dialog = new AlertTitleDialog(this.mContext, mTypeValue);
            }
            dialog.setAlertTitle(mTitle);
            dialog.setMessage(mMessage);
            // Tapping outside does not close the dialog; the back key still can, because onKeyDown
            // only passes the event to Dialog.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setNegativeButton(mNegativeText, mNegativeListener);
            dialog.setPositiveButton(mPositiveText, mPositiveListener);
            dialog.setCustomContentView(mCustomContentView);
            // initView runs here, so the returned dialog is already built, and Builder changes
            // made after create() do not reach it.
            dialog.initView();
            return dialog;
        }

        /**
         * Only the most recently shown dialog is kept; it is recorded before show() runs, and
         * dismiss() does nothing if show() was never called.
         */
        private AlertTitleDialog mShownDialog;

        public AlertTitleDialog show() {
            AlertTitleDialog dialog = create();
            mShownDialog = dialog;
            dialog.show();
            return dialog;
        }

        public void dismiss() {
            AlertTitleDialog dialog = mShownDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        /**
         * Unlike the other setters, this one returns nothing, so it cannot be chained, and it has
         * to be called before create() to take effect.
         */
        public void setCustomContentView(View view) {
            this.mCustomContentView = view;
        }
    }

    /**
     * 对话框类型
     */
    public enum TypeValue {
        CONFIRM, ALERT
    }

}
