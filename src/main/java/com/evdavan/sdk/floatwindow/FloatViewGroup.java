package com.evdavan.sdk.floatwindow;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.evdavan.sdk.floatwindow.b.TipsQueueManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the WindowManager windows of one float icon: the icon window (root), and in the
 * subclasses the menu and message windows. Not a View itself.
 */
public abstract class FloatViewGroup {

    protected AbstractFloatView floatView;
    protected Context context;
    protected WindowManager windowManager;
    protected int screenWidth;
    protected int screenHeight;

    // FloatViewGroupSmall's names for the icon window
    protected RelativeLayout rootLayout;
    protected View bgView1;
    protected View bgView2;
    protected View bgView3;
    protected WindowManager.LayoutParams mainLayoutParams;

    // VerticalFloatViewGroup's names for the same parts
    protected RelativeLayout rootView;
    protected View floatViewBg1;
    protected View floatViewBg2;
    protected View floatViewBg3;
    protected WindowManager.LayoutParams layoutParams;

    /** The message window now showing, or null. */
    protected View mainView;

    protected List<AnimatorSet> bgAnimatorSets = new ArrayList<>();

    protected FloatViewGroup(AbstractFloatView floatView) {
        this.floatView = floatView;
    }

    void initScreenSize(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    void initBase(Context context) {
        initScreenSize(context);
    }

    private WindowManager.LayoutParams rootParams() {
        return mainLayoutParams != null ? mainLayoutParams : layoutParams;
    }

    /**
     * One ring of the new-message pulse: grows to the given scale while fading from alpha to 0,
     * then hides itself.
     */
    AnimatorSet createScaleAnimator(final View target, float scaleX, float scaleY, float alpha,
                                    long durationMs, long startDelayMs) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(target, "scaleX", 1f, scaleX),
                ObjectAnimator.ofFloat(target, "scaleY", 1f, scaleY),
                ObjectAnimator.ofFloat(target, "alpha", alpha, 0f));
        set.setDuration(durationMs);
        set.setStartDelay(startDelayMs);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                target.setVisibility(View.INVISIBLE);
                target.setScaleX(1f);
                target.setScaleY(1f);
                target.setAlpha(1f);
            }
        });
        return set;
    }

    public void startBgAnimation() {
        bgAnimatorSets.clear();
        bgAnimatorSets.add(createScaleAnimator(floatViewBg1, 1.7f, 1.7f, 0.9f, 1600, 0L));
        bgAnimatorSets.add(createScaleAnimator(floatViewBg2, 1.7f, 1.7f, 0.8f, 800, 0L));
        bgAnimatorSets.add(createScaleAnimator(floatViewBg3, 1.7f, 1.7f, 0.7f, 400, 0L));
        floatViewBg1.setVisibility(View.VISIBLE);
        floatViewBg2.setVisibility(View.VISIBLE);
        floatViewBg3.setVisibility(View.VISIBLE);
        for (AnimatorSet animatorSet : bgAnimatorSets) {
            animatorSet.start();
        }
    }

    /**
     * A tip that is not of type 8 hides itself after the hide interval (what=7).
     */
    void scheduleHideMessage() {
        Handler handler = floatView.getHandler();
        handler.removeMessages(7);
        handler.sendEmptyMessageDelayed(7, TipsQueueManager.getInstance().getHideInterval());
    }

    void updateAdsorbLayout() {
        scheduleHideMessage();
    }

    /**
     * Shows the message window chosen for a tip; a tip still showing is hidden first.
     */
    void showMessageView(View view) {
        if (mainView != null && mainView != view) {
            mainView.setVisibility(View.GONE);
        }
        mainView = view;
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the tip and queues the next one after the show interval.
     */
    void hideMessage() {
        if (mainView != null) {
            mainView.setVisibility(View.GONE);
            mainView = null;
        }
        floatView.sendMessageTipShowMsg(floatView.getHandler());
    }

    public abstract boolean isShowing();

    public ViewGroup getRootLayout() {
        return rootLayout != null ? rootLayout : rootView;
    }

    public ViewGroup getRootView() {
        return getRootLayout();
    }

    public void updateMessageLayout() {
    }

    boolean isExpanded() {
        return AbstractFloatView.sCurrentState == AbstractFloatView.FloatState.UNFOLDMENU_STATE;
    }

    void fold() {
        floatView.fold();
    }

    /**
     * Moves the icon window; a tip that shows follows it.
     */
    void updatePosition(float x, float y) {
        WindowManager.LayoutParams params = rootParams();
        params.x = (int) x;
        params.y = (int) y;
        if (getRootLayout().getParent() != null) {
            windowManager.updateViewLayout(getRootLayout(), params);
            updateMessageLayout();
        }
    }

    void addRootView() {
        if (getRootLayout().getParent() == null) {
            windowManager.addView(getRootLayout(), rootParams());
        }
    }

    void removeRootView() {
        if (getRootLayout().getParent() != null) {
            windowManager.removeViewImmediate(getRootLayout());
        }
    }

    void release() {
        for (AnimatorSet animatorSet : bgAnimatorSets) {
            animatorSet.cancel();
        }
        bgAnimatorSets.clear();
    }
}
