package com.evdavan.sdk.floatwindow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.evdavan.sdk.floatwindow.a.CompactAccountButton;
import com.evdavan.sdk.floatwindow.a.CompactCommunityButton;
import com.evdavan.sdk.floatwindow.a.DividerView;
import com.evdavan.sdk.util.DensityUtil;

/**
 * Content of a float menu window: the account entry, a divider and the forum entry (tagged
 * "community_item_tag", shown only while the forum is on).
 */
public class SpreadVerticalLayout extends LinearLayout {

    public SpreadVerticalLayout(Context context) {
        this(context, null);
    }

    public SpreadVerticalLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams row = new LayoutParams(LayoutParams.WRAP_CONTENT, DensityUtil.dip2px(context, 36));
        addView(ownWidth(new CompactAccountButton(context)), row);
        addView(new DividerView(context));
        View community = ownWidth(new CompactCommunityButton(context));
        community.setTag("community_item_tag");
        addView(community, new LayoutParams(row));
    }

    /**
     * Each row is 36dp high, as the menu window counts it (the buttons' single line would undo
     * their own height), and as wide as the button sets itself, not the theme's button minimum.
     */
    private static View ownWidth(View button) {
        button.setMinimumWidth(0);
        return button;
    }
}
