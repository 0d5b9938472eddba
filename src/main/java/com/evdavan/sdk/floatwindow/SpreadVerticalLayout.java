package com.evdavan.sdk.floatwindow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.evdavan.sdk.floatwindow.a.CompactAccountButton;
import com.evdavan.sdk.floatwindow.a.CompactCommunityButton;
import com.evdavan.sdk.floatwindow.a.DividerView;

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
        addView(new CompactAccountButton(context));
        addView(new DividerView(context));
        View community = new CompactCommunityButton(context);
        community.setTag("community_item_tag");
        addView(community);
    }
}
