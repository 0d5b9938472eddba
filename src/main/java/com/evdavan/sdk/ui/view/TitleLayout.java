/*
 * Extends the basic title bar with three more views, all hidden at first, that the constructor
 * adds after the base's back arrow, title and line. A close icon and a text button are both
 * anchored to the right edge and centred vertically. A spinner with a caption is centred in the
 * bar where the title sits. The setters reveal or hide these views, and showMiddleProgressView and
 * hiddenMiddleProgressView swap the caption and the title, so they are called as a pair.
 */
package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdavan.sdk.util.DensityUtil;
import com.evdavan.sdk.util.ResourceUtil;

/**
 * Title bar of the SDK screens: back arrow, title, a close button and a text button on the right,
 * and a spinner with a text that takes the title's place while something loads.
 */
public class TitleLayout extends TitleSampleLayout {

    private final ImageView closeView;
    private final TextView rightView;
    private final LinearLayout progressLayout;
    private final TextView progressText;

    public TitleLayout(Context context) {
        this(context, null);
    }

    /**
     * The super call has already added the arrow, title and line, so the views added here come
     * after them and are drawn over them where they overlap.
     */
    public TitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = DensityUtil.dip2px(context, 12);

        closeView = new ImageView(context);
        closeView.setImageResource(ResourceUtil.getDrawableId(context, "evdavan_ic_title_close"));
        closeView.setPadding(padding, padding, padding, padding);
        closeView.setVisibility(GONE);
        LayoutParams closeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        closeParams.addRule(ALIGN_PARENT_RIGHT);
        closeParams.addRule(CENTER_VERTICAL);
        addView(closeView, closeParams);

        rightView = new TextView(context);
        rightView.setGravity(Gravity.CENTER);
        rightView.setTextColor(Color.parseColor("#242424"));
        rightView.setVisibility(GONE);
        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Same anchor as closeView, but kept 12dp in from the edge by rightMargin; the two share
        // the right end of the bar.
        rightParams.addRule(ALIGN_PARENT_RIGHT);
        rightParams.addRule(CENTER_VERTICAL);
        rightParams.rightMargin = padding;
        addView(rightView, rightParams);

        progressLayout = new LinearLayout(context);
        progressLayout.setGravity(Gravity.CENTER_VERTICAL);
        progressLayout.setVisibility(GONE);
        int size = DensityUtil.dip2px(context, 20);
        progressLayout.addView(new ProgressBar(context), new LinearLayout.LayoutParams(size, size));
        progressText = new TextView(context);
        progressText.setTextColor(Color.parseColor("#242424"));
        // Half the 12dp padding separates the caption from the 20dp spinner.
        progressText.setPadding(padding / 2, 0, 0, 0);
        progressLayout.addView(progressText);
        LayoutParams progressParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressParams.addRule(CENTER_IN_PARENT);
        addView(progressLayout, progressParams);
    }

    public void hideSolidLine() {
        solidLine.setVisibility(GONE);
    }

    public void setTitleMaxWidth(int maxWidth) {
        titleView.setMaxWidth(maxWidth);
    }

    /**
     * Shows the close button, which calls the listener.
     */
    public void setCloseListener(OnClickListener listener) {
        closeView.setOnClickListener(listener);
        // A null listener hides the icon again, as setReturnListener does for the back arrow.
        closeView.setVisibility(listener == null ? GONE : VISIBLE);
    }

    public void setRightText(String text) {
        rightView.setText(text);
        rightView.setVisibility(VISIBLE);
    }

    public void setRightTextViewColor(int color) {
        rightView.setTextColor(color);
    }

    /**
     * Width and height are pixels or the LayoutParams constants. The params object set in the
     * constructor is changed in place, so its right-edge rules and margin stay, and
     * setLayoutParams makes the new size take effect.
     */
    public void setRightTextViewSize(int width, int height) {
        LayoutParams params = (LayoutParams) rightView.getLayoutParams();
        params.width = width;
        params.height = height;
        rightView.setLayoutParams(params);
    }

    /**
     * Sets the right button's background and shows the button.
     */
    public void setRightTextViewDrawable(int drawableResId) {
        rightView.setBackgroundResource(drawableResId);
        rightView.setVisibility(VISIBLE);
    }

    public void setRightTextViewEnable(boolean enable) {
        rightView.setEnabled(enable);
    }

    /**
     * Unlike setCloseListener, the button is shown even for a null listener.
     */
    public void setRightListener(OnClickListener listener) {
        rightView.setOnClickListener(listener);
        rightView.setVisibility(VISIBLE);
    }

    public void showMiddleProgressView(String text) {
        progressText.setText(text);
        progressLayout.setVisibility(VISIBLE);
        // INVISIBLE rather than GONE, so the title keeps its measured space while the caption
        // stands in its place.
        titleView.setVisibility(INVISIBLE);
    }

    public void hiddenMiddleProgressView() {
        progressLayout.setVisibility(GONE);
        // Shows the title again whatever its visibility was before showMiddleProgressView.
        titleView.setVisibility(VISIBLE);
    }
}
