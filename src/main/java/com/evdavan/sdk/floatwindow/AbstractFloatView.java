package com.evdavan.sdk.floatwindow;

import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.floatwindow.b.TipsQueueManager;

/**
 * Common part of the three float icons: position, touch handling (drag, tap) and the states
 * that decide what a drag or a tap does. The icon windows themselves live in a FloatViewGroup.
 */
public abstract class AbstractFloatView implements FloatViewEventListener {

    /** Delay before a resting icon tucks itself against the edge (what=5). */
    static final long IDLE_DELAY = 3000L;

    public enum Direction {
        LEFT, RIGHT
    }

    public interface FloatViewListener {
        void onRefresh();
    }

    public enum FloatState {
        INACTIVE_STATE, ACTIVE_FOLDMENU_STATE, UNFOLDMENU_STATE, ADSORB_STATE
    }

    /**
     * VerticalFloatViewGroup's name for the states.
     */
    public static final class State {
        public static final FloatState INACTIVE_STATE = FloatState.INACTIVE_STATE;

        private State() {
        }
    }

    /**
     * Where the icon rests: the side, and the top band (ratio up to 0.2), the bottom band (from
     * 0.8) or the edge between them.
     */
    public enum Location {
        LEFT_TOP, LEFT_EDGE, LEFT_BOTTOM, RIGHT_TOP, RIGHT_EDGE, RIGHT_BOTTOM
    }

    public static FloatState sCurrentState = FloatState.INACTIVE_STATE;

    protected Context mContext;
    protected Direction mCurrentDirection;
    protected float mCurrentX;
    protected float mCurrentY;
    protected int mScreenWidth;
    protected int mScreenHeight;
    protected int mTouchSlop;
    protected int mClickTimeout;
    protected boolean mCanTouch;
    protected boolean mCanClick;
    protected boolean mCanAdsorbMove;
    protected FloatViewGroup mFloatViewGroup;
    protected FloatViewEventListener mState;
    protected FloatViewEventListener mActiveFoldMenuState;
    private FloatViewEventListener mActiveUnfoldMenuState;
    private AdsorbState mAdsorbState;
    private boolean mNewMessage;

    /**
     * A move beyond the touch slop (while touching is allowed) starts a drag; the icon then
     * follows the finger. Releasing after a drag ends it, and with adsorb on the icon glides to
     * the nearest edge (what=1). A release within the click timeout without a drag is a tap.
     */
    protected View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        private float downX;
        private float downY;
        private float startX;
        private float startY;
        private long downTime;
        private boolean dragging;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = mCurrentX;
                    startY = mCurrentY;
                    downTime = event.getEventTime();
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    if (!dragging && mCanTouch && (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop)) {
                        dragging = true;
                        onDrag();
                    }
                    if (dragging) {
                        mCurrentX = Math.max(0, Math.min(mScreenWidth, startX + dx));
                        mCurrentY = Math.max(0, Math.min(mScreenHeight, startY + dy));
                        mFloatViewGroup.updatePosition(mCurrentX, mCurrentY);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) {
                        dragging = false;
                        onUp(false);
                        if (mCanAdsorbMove) {
                            getHandler().sendEmptyMessage(1);
                        } else {
                            // Without the glide, the side and height are recorded here instead.
                            mCurrentDirection = mCurrentX <= mScreenWidth / 2.0F ? Direction.LEFT : Direction.RIGHT;
                            FloatWindowManager.getInstance().setDirection(mCurrentDirection);
                            FloatWindowManager.getInstance().setRatio(mCurrentY / mScreenHeight);
                        }
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP && mCanClick
                            && event.getEventTime() - downTime <= mClickTimeout) {
                        onUp(true);
                    }
                    return true;
                default:
                    return false;
            }
        }
    };

    protected AbstractFloatView() {
    }

    /**
     * Screen size from the display. The icon starts at the left edge (x 0) or the right edge (x
     * the screen width), at ratio × height when the ratio is in (0, 1], else at the top.
     */
    protected void initScreenInfo(float ratio) {
        readScreenSize(mContext);
        mCurrentX = mCurrentDirection == Direction.RIGHT ? mScreenWidth : 0;
        mCurrentY = ratio > 0 && ratio <= 1 ? mScreenHeight * ratio : 0;
    }

    private void readScreenSize(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;
    }

    /**
     * Builds the states. Needs the handler, since FloatViewStateHandler reads it.
     */
    protected void initStates() {
        mActiveFoldMenuState = new ActiveFoldMenuState();
        mActiveUnfoldMenuState = new ActiveUnfoldMenuState();
        mAdsorbState = new AdsorbState();
        mState = new FloatViewStateHandler(this);
        sCurrentState = FloatState.INACTIVE_STATE;
    }

    /**
     * Adds the icon window, enters the initial state and starts the message tips: one fetch
     * (what=4), then a tip every show interval (what=8).
     */
    public void showFloatView() {
        mFloatViewGroup.addRootView();
        onInit();
        getHandler().sendEmptyMessage(4);
        sendMessageTipShowMsg(getHandler());
    }

    public abstract void destroyView();

    public void setNewMessage(boolean hasNewMessage) {
        mNewMessage = hasNewMessage;
    }

    protected boolean getNewMessage() {
        return mNewMessage;
    }

    /**
     * After a configuration change: new screen size, and an icon on the right stays on the right
     * edge.
     */
    public void updateScreenParams(Context context) {
        readScreenSize(context);
        mFloatViewGroup.initScreenSize(context);
        if (mCurrentDirection == Direction.RIGHT) {
            mCurrentX = mScreenWidth;
        }
        mCurrentY = Math.min(mCurrentY, mScreenHeight);
        mFloatViewGroup.updatePosition(mCurrentX, mCurrentY);
    }

    protected abstract void fold();

    protected abstract void spread();

    protected abstract View getFloatView();

    protected abstract FloatViewGroup getFloatViewGroup();

    public abstract Handler getHandler();

    protected abstract boolean smallType();

    void setCanClick(boolean canClick) {
        mCanClick = canClick;
    }

    void setCanTouch(boolean canTouch) {
        mCanTouch = canTouch;
    }

    void setState(FloatViewEventListener state) {
        if (mState == mAdsorbState && state != mAdsorbState && getFloatView() != null) {
            // Leaving the tucked look: the icon gets its normal logo back.
            getFloatView().setBackgroundResource(CommonParams.getDrawableId(mContext,
                    smallType() ? "lib_floatview_small_logo_selector" : "lib_floatview_logo_selector"));
        }
        mState = state;
        if (state == mActiveUnfoldMenuState) {
            sCurrentState = FloatState.UNFOLDMENU_STATE;
        } else if (state == mActiveFoldMenuState) {
            sCurrentState = FloatState.ACTIVE_FOLDMENU_STATE;
        } else if (state == mAdsorbState) {
            sCurrentState = FloatState.ADSORB_STATE;
        } else {
            sCurrentState = FloatState.INACTIVE_STATE;
        }
    }

    FloatViewEventListener getActiveFoldMenuState() {
        return mActiveFoldMenuState;
    }

    FloatViewEventListener getActiveUnfoldMenuState() {
        return mActiveUnfoldMenuState;
    }

    AdsorbState getAdsorbState() {
        return mAdsorbState;
    }

    protected void sendMessageTipShowMsg(Handler handler) {
        handler.removeMessages(8);
        handler.sendEmptyMessageDelayed(8, TipsQueueManager.getInstance().getShowInterval());
    }

    protected void clearMessageTipShowMsg(Handler handler) {
        handler.removeMessages(8);
    }

    @Override
    public void onInit() {
        mState.onInit();
    }

    @Override
    public void onDrag() {
        mState.onDrag();
    }

    @Override
    public void onUp(boolean tap) {
        mState.onUp(tap);
    }

    /**
     * Opens the menu, as the initial state does on a tap.
     */
    private void openMenu() {
        getHandler().removeMessages(2);
        getHandler().removeMessages(5);
        setState(mActiveUnfoldMenuState);
        setCanTouch(false);
        spread();
    }

    /** Icon touched, menu closed. */
    private class ActiveFoldMenuState implements FloatViewEventListener {
        @Override
        public void onInit() {
        }

        @Override
        public void onDrag() {
            getHandler().removeMessages(5);
        }

        @Override
        public void onUp(boolean tap) {
            if (tap) {
                openMenu();
            } else {
                getHandler().sendEmptyMessageDelayed(5, IDLE_DELAY);
            }
        }
    }

    /** Menu open: a tap on the icon closes it. */
    private class ActiveUnfoldMenuState implements FloatViewEventListener {
        @Override
        public void onInit() {
        }

        @Override
        public void onDrag() {
            fold();
        }

        @Override
        public void onUp(boolean tap) {
            if (tap) {
                fold();
                getHandler().sendEmptyMessageDelayed(5, IDLE_DELAY);
            }
        }
    }

    /** Icon tucked against the edge after resting; it comes back on any touch. */
    public final class AdsorbState implements FloatViewEventListener {

        public Location getLocation() {
            float ratio = mScreenHeight > 0 ? mCurrentY / mScreenHeight : 0;
            boolean left = mCurrentDirection != Direction.RIGHT;
            if (ratio <= 0.2f) {
                return left ? Location.LEFT_TOP : Location.RIGHT_TOP;
            } else if (ratio >= 0.8f) {
                return left ? Location.LEFT_BOTTOM : Location.RIGHT_BOTTOM;
            }
            return left ? Location.LEFT_EDGE : Location.RIGHT_EDGE;
        }

        @Override
        public void onInit() {
        }

        @Override
        public void onDrag() {
            setState(mActiveFoldMenuState);
        }

        @Override
        public void onUp(boolean tap) {
            if (tap) {
                openMenu();
            }
        }
    }
}
