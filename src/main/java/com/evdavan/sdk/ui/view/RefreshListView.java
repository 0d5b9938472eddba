/*
 * Two flags keep loads one at a time: refreshing is set by a pull and cleared only by
 * onRefreshComplete, and loadingMore is set by startLoadMore and cleared only by
 * onGetMoreComplete, so the caller must call these when its request ends. The constructor installs
 * its own scroll listener on super; the overridden setter only stores an external listener, which
 * receives every event after the internal handling. hasMore starts false, so more() never runs
 * until setHasMore(true).
 */
package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavan.sdk.util.DensityUtil;
import com.evdavan.sdk.util.ResourceUtil;

/**
 * ListView with a pull-down header (tips text; pulling far enough calls onRefresh) and a loading
 * footer (scrolling to the end while more pages exist calls more()). The header is the list's
 * first row, so adapter positions are list positions minus one.
 */
public class RefreshListView extends ListView {

    public interface RefreshListener {
        void onRefresh();

        void more();
    }

    /**
     * Its height starts at 0 and follows the finger during a pull.
     */
    private final TextView headerView;
    private final TextView footerView;
    /**
     * 50dp serves as both the pull threshold and the header height held during a refresh.
     */
    protected final int refreshHeight;
    private RefreshListener refreshListener;
    private OnScrollListener externalScrollListener;
    private boolean refreshEnable = true;
    private boolean hasMore;
    private boolean refreshing;
    private boolean loadingMore;
    /**
     * Set by the first non-idle scroll state and cleared only by onGetMoreComplete, so scroll
     * callbacks that come from layout, such as a short list whose end is visible from the start,
     * cannot load before the user scrolls.
     */
    private boolean userScrolled;
    /**
     * A value of -1 means no pull is being tracked.
     */
    private float pullStartY = -1;

    public RefreshListView(Context context) {
        this(context, null);
    }

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refreshHeight = DensityUtil.dip2px(context, 50);

        LinearLayout header = new LinearLayout(context);
        headerView = new TextView(context);
        headerView.setGravity(Gravity.CENTER);
        header.addView(headerView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        // The header row is not selectable, which is why adapter positions are shifted by one.
        addHeaderView(header, null, false);

        footerView = new TextView(context);
        footerView.setGravity(Gravity.CENTER);
        footerView.setMinHeight(refreshHeight);
        footerView.setText(ResourceUtil.getString(context, "lib_evdavan_loading"));
        footerView.setVisibility(GONE);
        LinearLayout footer = new LinearLayout(context);
        footer.addView(footerView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addFooterView(footer, null, false);

        // Set on super so the overridden setter below cannot replace the internal listener.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState != SCROLL_STATE_IDLE) {
                    userScrolled = true;
                    onUserScroll();
                }
                if (externalScrollListener != null) {
                    externalScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (userScrolled && isLoadEdgeReached(firstVisibleItem, visibleItemCount, totalItemCount)) {
                    startLoadMore();
                }
                if (externalScrollListener != null) {
                    externalScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
    }

    /**
     * The end of the list is in view (the footer row counts).
     */
    protected boolean isLoadEdgeReached(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With 10 rows plus the header and footer, totalItemCount is 12; first 5 with 7 visible
        // gives 12 >= 12, so the edge is reached.
        return totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
    }

    /** Called when the user starts scrolling the list. */
    protected void onUserScroll() {
    }

    /** Shows or hides the loading state while more() runs: the footer here. */
    protected void showLoading(boolean show) {
        footerView.setVisibility(show ? VISIBLE : GONE);
    }

    private void startLoadMore() {
        // Allows only one load at a time, never during a refresh, and only while more pages exist.
        if (!hasMore || loadingMore || refreshing || refreshListener == null) {
            return;
        }
        loadingMore = true;
        showLoading(true);
        refreshListener.more();
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        externalScrollListener = listener;
    }

    public void setOnRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    public void setRefreshEnable(boolean enable) {
        refreshEnable = enable;
    }

    public void setTipsText(String text) {
        headerView.setText(text);
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
        // Hides the footer but leaves loadingMore unchanged; onGetMoreComplete still has to be
        // called.
        if (!hasMore) {
            footerView.setVisibility(GONE);
        }
    }

    public void onRefreshComplete() {
        refreshing = false;
        setHeaderHeight(0);
    }

    public void onGetMoreComplete() {
        loadingMore = false;
        userScrolled = false;
        showLoading(false);
    }

    protected void setHeaderHeight(int height) {
        // A negative height from an upward drag is clamped to 0.
        headerView.getLayoutParams().height = Math.max(0, height);
        headerView.requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Pull tracking pauses while any load runs, but events still reach the list below.
        if (refreshEnable && refreshListener != null && !refreshing && !loadingMore) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Tracking starts only if the header row is visible when the finger goes down.
                    pullStartY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A drag that reaches the top mid-gesture starts tracking from that point.
                    if (pullStartY < 0 && getFirstVisiblePosition() == 0) {
                        pullStartY = ev.getY();
                    }
                    if (pullStartY >= 0) {
                        // The header grows at half the finger distance: a 140px drag gives a 70px
                        // header.
                        setHeaderHeight((int) ((ev.getY() - pullStartY) / 2));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The pull must reach twice refreshHeight: at 150px (50dp at density 3), a
                    // 300px drag starts a refresh, and the header stays at 150px until
                    // onRefreshComplete.
                    if (pullStartY >= 0 && (ev.getY() - pullStartY) / 2 >= refreshHeight) {
                        refreshing = true;
                        setHeaderHeight(refreshHeight);
                        refreshListener.onRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                    pullStartY = -1;
                    break;
                default:
                    break;
            }
        }
        // Always passed on, so the list keeps scrolling during a pull.
        return super.onTouchEvent(ev);
    }
}
