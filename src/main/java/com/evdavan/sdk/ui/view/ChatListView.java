package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Chat history list: older messages are prepended, so more() runs when the user scrolls up to
 * the top while older pages exist. The scroll listener hears of every user scroll.
 */
public class ChatListView extends RefreshListView {

    public interface IScrollListener {
        void onScroll();
    }

    private IScrollListener scrollListener;

    public ChatListView(Context context) {
        this(context, null);
    }

    public ChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollListener(IScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onUserScroll() {
        if (scrollListener != null) {
            scrollListener.onScroll();
        }
    }

    /** Older pages load at the top, so the header (with the tips text) shows the loading. */
    @Override
    protected void showLoading(boolean show) {
        setHeaderHeight(show ? refreshHeight : 0);
    }

    @Override
    protected boolean isLoadEdgeReached(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        return firstVisibleItem == 0 && totalItemCount > 0;
    }
}
