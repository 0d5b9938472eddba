/*
 * Builds a centred dialog with no title bar, a message and up to two buttons, using either a
 * layout looked up by name or a view supplied by the caller. Builder collects the settings.
 * create() copies them onto a new dialog and calls initView, which fills in the message and button
 * labels, using default strings when a value is null, and wires each button to run its listener
 * and then dismiss. show() sizes the window to 80% of the screen width before displaying it.
 * initView reads the fields only once, so setters called on the dialog after create() change
 * nothing unless initView runs again.
 */
package com.evdavan.sdk.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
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

/**
 * 提示对话框
 */
public class AlertDialog extends Dialog {

    /**
     * CONFIRM shows both buttons; ALERT hides the negative button in initView.
     */
    private TypeValue mType = TypeValue.CONFIRM;
    private int mResId;
    private CharSequence mMessage;

    private CharSequence mPositiveButtonText;
    private android.view.View.OnClickListener mPositiveButtonListener;

    private CharSequence mNegativeButtonText;
    private android.view.View.OnClickListener mNegativeButtonListener;

    private View mCustomContentView;

    private TextView mTvMessage;

    private Context mContext;

    /**
     * The title feature is removed in every constructor because window features have to be
     * requested before setContentView, which initView calls later.
     */
    private AlertDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.mContext = context;
    }

    private AlertDialog(Context context, int theme) {
        super(context, theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.mContext = context;
    }

    /**
     * Resolves a resource by its name within the app package; Resources.getIdentifier returns 0
     * when no resource of that name and type exists.
     */
    private int getResId(String id, String type) {
        int identifier = mContext.getResources().getIdentifier(id, type,
                mContext.getPackageName());
        return identifier;
    }

    private AlertDialog(Context context, TypeValue type) {
        this(context);
        this.mType = type;
    }

    /**
     * This is the only non-private constructor, so subclasses can supply both a theme and a type;
     * other callers go through Builder.
     */
    protected AlertDialog(Context context, int theme, TypeValue type) {
        this(context, theme);
        this.mType = type;
    }

    public void setIcon(int resId) {
        mResId = resId;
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

    public TextView getMessageView() {
        return mTvMessage;
    }

    /**
     * Must run before show(); create() calls it. Each view is looked up by id and skipped when
     * absent, so a layout may leave out the message or either button.
     */
    public void initView() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view;
        if (mCustomContentView != null) {
            view = mCustomContentView;
        } else {
            view = inflater.inflate(getResId("lib_alert_dialog", "layout"), null);
        }
        // When a custom view is set, these ids are searched inside it, so a custom layout that
        // reuses them gets the same text and click handling.
        mTvMessage = (TextView) view.findViewById(getResId("tv_msg", "id"));
        Button positiveButton = (Button) view.findViewById(getResId("positiveButton", "id"));
        Button negativeButton = (Button) view.findViewById(getResId("negativeButton", "id"));
        if (mType == TypeValue.ALERT) {
            if (negativeButton != null) {
                negativeButton.setVisibility(View.GONE);
            }

            if(positiveButton != null) {
                // This cast needs the positive button's parent to be a LinearLayout; with any
                // other parent it throws a ClassCastException.
                android.widget.LinearLayout.LayoutParams p = (android.widget.LinearLayout.LayoutParams) positiveButton.getLayoutParams();

                p.leftMargin = 0;
                positiveButton.setLayoutParams(p);
            }
        }

        Resources resources = mContext.getResources();

        if (mTvMessage != null) {
            // Only null falls back to the default string; an empty message is shown as empty.
            if (mMessage != null) {
                mTvMessage.setText(mMessage);
            } else {
                mTvMessage.setText(resources.getString(getResId("lib_alert_dialog_msg", "string")));
            }
        }

        if(positiveButton != null) {

            if (mPositiveButtonText != null) {
                positiveButton.setText(mPositiveButtonText);
            } else {
                positiveButton.setText(resources.getString(getResId("lib_alert_dialog_positive_text", "string")));
            }

            // The caller's listener runs before dismiss, while the dialog is still showing; the
            // dialog is dismissed even when no listener was given.
            positiveButton.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(mPositiveButtonListener != null) {
                        mPositiveButtonListener.onClick(v);
                    }
                    AlertDialog.this.dismiss();
                }
            });
        }

        if (negativeButton != null) {
            if (mNegativeButtonText != null) {
                negativeButton.setText(mNegativeButtonText);
            } else {
                negativeButton.setText(resources.getString(getResId("lib_alert_dialog_negative_text", "string")));
            }

            negativeButton.setOnClickListener(new android.view.View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mNegativeButtonListener != null) {
                        mNegativeButtonListener.onClick(v);
                    }
                    AlertDialog.this.dismiss();
                }
            });
        }

        // Both branches set the same view, because view already is mCustomContentView whenever
        // that field is not null.
        if (mCustomContentView != null) {
            setContentView(mCustomContentView);
        } else {
            setContentView(view);
        }
    }

    @Override
    public void show() {
        // The width is taken from the default display; for example, a 1080-pixel-wide screen gives
        // (int)(1080 * 0.8) = 864 pixels, while the height wraps the content.
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = (int) (((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getWidth() * 0.8);
        params.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
        DensityUtil.adjustDialog(this);
        DensityUtil.adjustWindow(window);
        super.show();
    }

    public static class Builder {
        private TypeValue mTypeValue = TypeValue.CONFIRM;
        private int mResId;
        private CharSequence mMessage;
        private Context mContext;
        private int mResStyleId;

        private CharSequence mPositiveText;
        private android.view.View.OnClickListener mPositiveListener;

        private CharSequence mNegativeText;
        private android.view.View.OnClickListener mNegativeListener;

        private View mCustomContentView;

        /**
         * Only the dialog from the most recent show() call is kept, so dismiss() closes just that
         * one and does nothing if show() was never called.
         */
        private AlertDialog mShownDialog;

        public Builder(Context context) {
            this.mContext = context;
        }

        public Builder(Context context, int theme) {
            this.mContext = context;
            this.mResStyleId = theme;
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

        public Builder setIcon(int resId) {
            this.mResId = resId;
            return this;
        }

        public Builder setTypeValue(TypeValue type) {
            this.mTypeValue = type;
            return this;
        }

        public Builder setCustomContentView(View contentView) {
            this.mCustomContentView = contentView;
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = null;
            // A theme of 0 (the default when none is given) or a negative theme uses the
            // constructor without a theme.
            if (mResStyleId > 0) {
                dialog = new AlertDialog(this.mContext, mResStyleId, mTypeValue);
            } else {
                dialog = new AlertDialog(this.mContext, mTypeValue);
            }
            dialog.setIcon(mResId);
            dialog.setMessage(mMessage);
            // Tapping outside the dialog does not close it; the back key still can, because
            // onKeyDown only passes the event to Dialog.
            dialog.setCanceledOnTouchOutside(false);

            dialog.setNegativeButton(mNegativeText, mNegativeListener);
            dialog.setPositiveButton(mPositiveText, mPositiveListener);
            dialog.setCustomContentView(mCustomContentView);
            // Because initView runs here, the returned dialog is ready to show, and Builder
            // changes made after create() do not reach it.
            dialog.initView();
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            mShownDialog = dialog;
            return dialog;
        }

        public void dismiss() {
            if (mShownDialog != null) {
                mShownDialog.dismiss();
            }
        }
    }

    /**
     * 对话框类型
     */
    public enum TypeValue {
        CONFIRM, ALERT
    }
}
