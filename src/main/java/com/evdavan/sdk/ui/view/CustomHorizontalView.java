/*
 * Lays the adapter's item views side by side in one horizontal LinearLayout inside the scroll
 * view. Nothing updates on its own: setAdapter only stores the adapter, and the row is built only
 * by refreshLayout. That call drops every child, asks the adapter for fresh views, wires clicks,
 * then lets subclasses append views through addExtraItems.
 */
package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontally scrolling row of the adapter's item views, rebuilt by refreshLayout.
 */
public class CustomHorizontalView extends HorizontalScrollView {

    protected final LinearLayout container;
    protected BaseAdapter adapter;
    /**
     * Subclasses set this. It is read only while the row is rebuilt, so a change takes effect at
     * the next refreshLayout.
     */
    protected AdapterView.OnItemClickListener itemClickListener;

    public CustomHorizontalView(Context context) {
        this(context, null);
    }

    public CustomHorizontalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        // The container wraps its width, so it can grow wider than the scroll view and be
        // scrolled.
        addView(container, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Rebuilds the row from the adapter; true then scrolls to its end.
     */
    public void refreshLayout(boolean scrollToEnd) {
        container.removeAllViews();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                final int position = i;
                // A null convertView means each rebuild creates new views; nothing is recycled.
                final View item = adapter.getView(i, null, container);
                if (itemClickListener != null) {
                    item.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The parent argument is null because no AdapterView is involved.
                            itemClickListener.onItemClick(null, item, position, adapter.getItemId(position));
                        }
                    });
                }
                container.addView(item);
            }
        }
        // Runs even without an adapter, so subclass entries always appear.
        addExtraItems();
        if (scrollToEnd) {
            // Posting defers the scroll until the rebuilt row has been laid out; scrolling at once
            // would use the old width and stop short of the new end.
            post(new Runnable() {
                @Override
                public void run() {
                    fullScroll(FOCUS_RIGHT);
                }
            });
        }
    }

    /** Views after the adapter's items; none here. */
    protected void addExtraItems() {
    }
}
