/*
 * Builds a dialog with no title whose whole content, made in the constructor, is a white vertical
 * list with one centred 48dp text row per string in items, in array order. A tap on a row passes
 * that row's index to the listener, if one is set, and then dismisses the dialog. The listener
 * field is read only at tap time, so it can be set any time before the tap.
 */
package com.evdavan.sdk.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdavan.sdk.util.DensityUtil;
import com.evdavan.sdk.util.ResourceUtil;

/**
 * A dialog listing the given items one under another; picking one tells the listener its
 * position and closes the dialog.
 */
public class SelectDialog extends Dialog {

    public interface LibOnItemSelectedListener {
        void onItemSelected(int position);
    }

    private LibOnItemSelectedListener onItemSelectedListener;

    public SelectDialog(Context context, String[] items) {
        super(context, ResourceUtil.getStyleId(context, "LibDialog"));
        // The window feature has to be requested before setContentView below; requesting it after
        // content is added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        int height = DensityUtil.dip2px(context, 48);
        for (int i = 0; i < items.length; i++) {
            // A final copy of the index for the anonymous click listener, which cannot capture the
            // changing loop variable i.
            final int position = i;
            TextView item = new TextView(context);
            item.setText(items[i]);
            item.setGravity(Gravity.CENTER);
            item.setTextColor(Color.parseColor("#242424"));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemSelectedListener != null) {
                        onItemSelectedListener.onItemSelected(position);
                    }
                    dismiss();
                }
            });
            list.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        }
        setContentView(list);
    }

    public void setOnItemSelectedListener(LibOnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }
}
