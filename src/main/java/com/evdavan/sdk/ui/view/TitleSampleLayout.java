package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdavan.sdk.util.DensityUtil;
import com.evdavan.sdk.util.ResourceUtil;

/**
 * Title bar: a back arrow on the left (hidden without a listener), a centred title and an
 * optional line along the bottom. The inner views are built in code.
 */
public class TitleSampleLayout extends RelativeLayout {

    protected final ImageView returnView;
    protected final TextView titleView;
    protected final View solidLine;

    public TitleSampleLayout(Context context) {
        this(context, null);
    }

    public TitleSampleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight(DensityUtil.dip2px(context, 48));
        int padding = DensityUtil.dip2px(context, 12);

        returnView = new ImageView(context);
        returnView.setImageResource(ResourceUtil.getDrawableId(context, "evdavan_ic_title_back"));
        returnView.setPadding(padding, padding, padding, padding);
        returnView.setVisibility(GONE);
        LayoutParams returnParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        returnParams.addRule(ALIGN_PARENT_LEFT);
        returnParams.addRule(CENTER_VERTICAL);
        addView(returnView, returnParams);

        titleView = new TextView(context);
        titleView.setTextSize(17);
        titleView.setTextColor(Color.parseColor("#242424"));
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(CENTER_IN_PARENT);
        addView(titleView, titleParams);

        solidLine = new View(context);
        solidLine.setBackgroundColor(Color.parseColor("#E5E5E5"));
        solidLine.setVisibility(GONE);
        LayoutParams lineParams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        lineParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(solidLine, lineParams);
    }

    /**
     * Wrapping its content, the bar keeps its own height: measured against the room offered, the
     * RelativeLayout would stretch to it for the line aligned to its bottom.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * null hides the back arrow.
     */
    public void setReturnListener(OnClickListener listener) {
        returnView.setOnClickListener(listener);
        returnView.setVisibility(listener == null ? GONE : VISIBLE);
    }

    public void showSolidLine() {
        solidLine.setVisibility(VISIBLE);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
