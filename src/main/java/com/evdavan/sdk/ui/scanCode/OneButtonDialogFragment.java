/*
 * Shows a frameless dialog with a title, a message and a single button. The two factory methods
 * put the texts, and optionally a flag that hides the title, into the arguments bundle.
 * onCreateView inflates the layout, fills the annotated views through ViewInjector, and bindData
 * copies the bundle into them. Pressing the button dismisses the dialog first and then passes the
 * click to the listener given to setClickListener. That listener is kept only in a field, not in
 * the arguments bundle.
 */
package com.evdavan.sdk.ui.scanCode;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.util.ViewInjector;

/**
 *  只有一个确认按钮的dialog
 */
public class OneButtonDialogFragment extends DialogFragment {

    /**
     * Set by setClickListener; while it is null, the button only dismisses the dialog.
     */
    private View.OnClickListener clickListener;

    @ViewMapping(str_ID = "lib_common_content", type = "id")
    private TextView contentView;

    @ViewMapping(str_ID = "lib_common_btn", type = "id")
    private Button confirmButton;

    @ViewMapping(str_ID = "lib_common_title", type = "id")
    private TextView titleView;

    /**
     * No KEY_HAS_TITLE is stored here, so bindData falls back to true and the title is shown.
     */
    public static OneButtonDialogFragment newInstanceWithTitle(Context context, String title, String content, String buttonText) {
        OneButtonDialogFragment fragment = new OneButtonDialogFragment();
        fragment.setStyle(STYLE_NO_FRAME, CommonParams.getStyleId(context, "LibCommonDialog"));
        Bundle bundle = new Bundle();
        bundle.putString("KEY_TITLE", title);
        bundle.putString("KEY_CONTENT", content);
        bundle.putString("KEY_BUTTON", buttonText);
        fragment.setArguments(bundle);
        return fragment;
    }

    //可选择是否显示标题的弹窗
    public static OneButtonDialogFragment newInstanceWithTitleFlag(Context context, String content, String buttonText, boolean hasTitle) {
        // No KEY_TITLE is stored, so the title view gets "" even when hasTitle is true.
        OneButtonDialogFragment fragment = new OneButtonDialogFragment();
        fragment.setStyle(STYLE_NO_FRAME, CommonParams.getStyleId(context, "LibCommonDialog"));
        Bundle bundle = new Bundle();
        bundle.putString("KEY_CONTENT", content);
        bundle.putString("KEY_BUTTON", buttonText);
        bundle.putBoolean("KEY_HAS_TITLE", hasTitle);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(CommonParams.getLayoutId(getContext(), "lib_common_dialog_one_btn"), null);
        // Must run before bindData, which uses the three annotated fields that are filled here
        // from the inflated view.
        ViewInjector.injectViews(this, view);
        bindData(getArguments(), view);
        return view;
    }

    private void bindData(Bundle bundle, View view) {
        // A missing key falls back to "", so each text view gets a non-null string with either
        // factory.
        titleView.setText(bundle.getString("KEY_TITLE", ""));
        contentView.setText(bundle.getString("KEY_CONTENT", ""));
        confirmButton.setText(bundle.getString("KEY_BUTTON", ""));
        // Defaults to true when the key is absent, which is the case for dialogs built by
        // newInstanceWithTitle.
        boolean hasTitle = bundle.getBoolean("KEY_HAS_TITLE", true);
        if(hasTitle) {
            titleView.setVisibility(View.VISIBLE);
        }else{
            titleView.setVisibility(View.GONE);
        }
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses before calling the listener, so the listener runs with the dialog
                // already closing.
                dismiss();
                if (clickListener != null) {
                    clickListener.onClick(view);
                }
            }
        });
    }

    /**
     * 设置弹窗点击监听事件*/
    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }
}
