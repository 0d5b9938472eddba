package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdavan.sdk.ui.forum.PhotoSelector;
import com.evdavan.sdk.util.DensityUtil;
import com.evdavan.sdk.util.ResourceUtil;

/**
 * Photo panel of the forum editors: the chosen photos (with their delete buttons) followed by a
 * camera entry and an album entry. It shows while the toggle button is selected.
 */
public class CustomPhotoSelectView extends CustomHorizontalView {

    private PhotoSelector photoSelector;

    public CustomPhotoSelectView(Context context) {
        this(context, null);
    }

    public CustomPhotoSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPhotoSelectListener(PhotoSelector selector) {
        photoSelector = selector;
    }

    /**
     * Positions are indexes into the selected photos.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Shows the panel while the toggle is selected, hides it otherwise.
     */
    public void resetLayout(View toggle) {
        setVisibility(toggle.isSelected() ? VISIBLE : GONE);
        refreshLayout(false);
    }

    @Override
    protected void addExtraItems() {
        addEntry("PhotoSelect_1", PhotoSelector.LaunchType.LAUNCH_CAMERA);
        addEntry("PhotoSelect_2", PhotoSelector.LaunchType.LAUNCH_ALBUM);
    }

    private void addEntry(String textName, final PhotoSelector.LaunchType type) {
        TextView entry = new TextView(getContext());
        entry.setText(ResourceUtil.getString(getContext(), textName));
        entry.setGravity(Gravity.CENTER);
        entry.setTextColor(Color.parseColor("#999999"));
        entry.setBackgroundColor(Color.parseColor("#F2F2F2"));
        entry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photoSelector != null) {
                    photoSelector.startSelect(type);
                }
            }
        });
        int size = DensityUtil.dip2px(getContext(), 80);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.leftMargin = DensityUtil.dip2px(getContext(), 8);
        params.gravity = Gravity.CENTER_VERTICAL;
        container.addView(entry, params);
    }
}
