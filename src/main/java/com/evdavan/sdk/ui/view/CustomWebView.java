/*
 * Records where a touch goes down and decides on the up event whether it was a go-back swipe, a
 * tap (turned into performClick) or neither. Every event still reaches WebView, so the page
 * scrolls and handles its own taps as usual. Scroll listener calls come from onScrollChanged after
 * the WebView's own handling.
 */
package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebView;

/**
 * WebView that reports scrolling, turns a tap into a click, and treats a left-to-right swipe
 * at least the go-back width long as "go back".
 */
public class CustomWebView extends WebView {

    public interface IGoBackListener {
        void finish();
    }

    public interface IScrollListener {
        void onScroll();
    }

    /**
     * With 0, the default, the swipe never fires, because the check requires a positive width.
     */
    private int gobackWidth;
    private IGoBackListener goBackListener;
    private IScrollListener scrollListener;
    private float downX;
    private float downY;

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGobackWidth(int width) {
        gobackWidth = width;
    }

    public void setGoBackListener(IGoBackListener listener) {
        goBackListener = listener;
    }

    public void setScrollListener(IScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScroll();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // Only a rightward swipe at least gobackWidth long that is mostly horizontal
                // counts: with a width of 200, dx 240 and dy 100 pass (100 < 120), but dy 130
                // fails. A leftward dx is negative and never passes.
                if (goBackListener != null && gobackWidth > 0 && dx >= gobackWidth && Math.abs(dy) < dx / 2) {
                    goBackListener.finish();
                } else if (Math.abs(dx) < slop && Math.abs(dy) < slop) {
                    // Only a touch that stays within the touch slop on both axes counts as a tap;
                    // a long swipe that fails the go-back test is neither.
                    performClick();
                }
                break;
            default:
                break;
        }
        // The event is always passed on, even after finish or performClick.
        return super.onTouchEvent(event);
    }
}
