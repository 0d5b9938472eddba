/*
 * Drives the big float icon through one handler: touch and state code post numbered messages, and
 * handleMessage sends each to the glide to the edge, the new-message pulse, the tip fetch, the
 * edge tuck or the tip show/hide cycle. The constructor fills the base fields, then builds the
 * VerticalFloatViewGroup that owns the windows. It attaches the base touch listener to that
 * group's root view and only then creates the states. Position lives in mCurrentX/mCurrentY,
 * shared with the base touch code, while the side and height the menu opens at are read back from
 * FloatWindowManager.
 */
package com.evdavan.sdk.floatwindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.MessageType;
import com.evdavan.sdk.bean.MessageTypeCollect;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.floatwindow.b.TipsQueueManager;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.net.NetworkRequest;
import com.evdavan.sdk.net.RequestManager;

/**
 * Big float icon with a vertical menu (VerticalFloatViewGroup). Besides what the small icon does,
 * it tucks itself half behind the edge after resting (what=5).
 */
public class VerticalFloatView extends AbstractFloatView {

    /**
     * Built with the no-argument constructor, so it uses the looper of the thread that creates the
     * view, and that thread must have one; the message numbers are shared with the base class and
     * FloatViewGroup.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // A what=0 message must carry a Runnable in obj, otherwise the cast throws
                // ClassCastException.
                case 0:
                    ((Runnable) msg.obj).run();
                    break;
                case 1:
                    glideToEdge();
                    break;
                case 2:
                    // The pulse repeats every 60 s only while the new-message flag stays set; once
                    // it is cleared, the next tick does nothing and the chain ends.
                    if (getNewMessage()) {
                        getGroup().startBgAnimation();
                        removeMessages(2);
                        sendMessageDelayed(obtainMessage(2), 1000 * 60);
                        setState(mActiveFoldMenuState);
                    }
                    break;
                case 4:
                    fetchTips();
                    break;
                case 5:
                    tuck();
                    break;
                case 7:
                    if (getGroup().isShowing()) {
                        getGroup().hideMessage();
                    }
                    break;
                case 8:
                    // A shown tip queues no next poll here; only an empty queue retries after the
                    // show interval.
                    MessageType tip = TipsQueueManager.getInstance().poll();
                    if (tip != null) {
                        getGroup().showMessage(mCurrentDirection, tip);
                    } else {
                        sendMessageTipShowMsg(this);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public VerticalFloatView(Context context, Direction direction, float ratio, boolean canAdsorbMove,
                             FloatViewListener listener) {
        super();
        mContext = context;
        mCurrentDirection = direction;
        // The slop is in raw pixels, compared with getRawX/Y deltas; the click timeout is in
        // milliseconds of event time.
        mTouchSlop = 5;
        mClickTimeout = ViewConfiguration.getPressedStateDuration() + ViewConfiguration.getTapTimeout();
        mCanTouch = true;
        mCanClick = true;
        mCanAdsorbMove = canAdsorbMove;
        initScreenInfo(ratio);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mFloatViewGroup = new VerticalFloatViewGroup(this, context, windowManager, direction, ratio, listener);
        getGroup().getRootView().setOnTouchListener(mTouchListener);
        // The states are built after the group, and their onInit first runs in showFloatView.
        initStates();
    }

    private VerticalFloatViewGroup getGroup() {
        return (VerticalFloatViewGroup) mFloatViewGroup;
    }

    /**
     * Moves 20px every 5ms to the nearer side (the midline goes left), with touch and click off
     * until the edge is reached; the side and height are then stored for the menu and the tips.
     */
    private void glideToEdge() {
        if (!mCanAdsorbMove) {
            return;
        }
        setCanClick(false);
        setCanTouch(false);
        // The side is fixed once at the start; an x of exactly half the width goes left.
        final boolean left = mCurrentX <= mScreenWidth / 2.0F;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Steps of 20px can pass the edge: from x = 50 going left the steps are 30, 10,
                // -10, and the loop stops at -10, which tuck still counts as the edge because it
                // tests x <= 0.
                if (left ? mCurrentX > 0 : mCurrentX < mScreenWidth) {
                    mCurrentX += left ? -20 : 20;
                    getGroup().updatePosition(mCurrentX, mCurrentY);
                    handler.postDelayed(this, 5);
                } else {
                    // Touch and click come back only here, so any drag or tap during the glide is
                    // ignored.
                    mCurrentDirection = left ? Direction.LEFT : Direction.RIGHT;
                    setCanClick(true);
                    setCanTouch(true);
                    FloatWindowManager.getInstance().setDirection(mCurrentDirection);
                    FloatWindowManager.getInstance().setRatio(mCurrentY / mScreenHeight);
                }
            }
        }, 10);
    }

    /**
     * Asks for tips newer than the cached time; nothing is fetched without a current account.
     */
    private void fetchTips() {
        final long updateTime = TipsQueueManager.getInstance().getCacheTime(mContext);
        final Account account = CorePlatform.getInstance().getCurrentAccount(mContext);
        if (account == null) {
            return;
        }
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.setExecuteCallback(new RequestManager.ExecuteCallback() {
            @Override
            public StandardBaseResult onExecuteEvdavanNetworkInterface() {
                return new ApiClient(mContext).fetchMessageTips(account, updateTime);
            }
        }).setResultCallback(new RequestManager.SimpleResponseCallback() {
            @Override
            public void onSuccess(StandardBaseResult result) {
                super.onSuccess(result);
                MessageTypeCollect data = (MessageTypeCollect) result.getResult();
                // A successful result without data leaves the tip queue unchanged.
                if (data != null) {
                    TipsQueueManager.getInstance().update(mContext, data);
                }
            }
        });
        RequestManager.getInstance().request(mContext, builder.build());
    }

    /**
     * An icon resting on an edge slides half out of the screen and shows the half of its logo
     * that stays visible, faded.
     */
    private void tuck() {
        final View icon = getFloatView();
        boolean atEdge = mCurrentX <= 0 || mCurrentX >= mScreenWidth;
        // Nothing happens while the glide or an open menu keeps touch off, when the id finds no
        // view, or when x is not at or beyond 0 or the screen width.
        if (icon == null || !atEdge || !mCanTouch || sCurrentState == FloatState.UNFOLDMENU_STATE) {
            return;
        }
        final boolean left = mCurrentX <= 0;
        // The offset is half the icon width toward the edge: for a 100px icon on the left, -50.
        getGroup().playSlideAnimation(icon, 0, (left ? -icon.getWidth() : icon.getWidth()) / 2f, 0, 0,
                new ImageProcessor.Callback() {
                    @Override
                    public Bitmap process(Bitmap src) {
                        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
                        Paint paint = new Paint();
                        paint.setAlpha(128);
                        // The output keeps the source size; shifting the draw by half the width
                        // leaves half of the logo inside it (a 100px logo on the left puts its
                        // right half at 0–50) at alpha 128 of 255, and the rest transparent.
                        new Canvas(out).drawBitmap(src, (left ? -src.getWidth() : src.getWidth()) / 2f, 0, paint);
                        return out;
                    }
                });
    }

    @Override
    protected View getFloatView() {
        // Can return null when the id resolves to no view in the root; tuck and setState check for
        // that.
        return getGroup().getRootView().findViewById(CommonParams.getViewId(mContext, "evdavan"));
    }

    @Override
    protected FloatViewGroup getFloatViewGroup() {
        return mFloatViewGroup;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    protected boolean smallType() {
        // False makes setState restore the big logo selector when the icon leaves the tucked
        // state.
        return false;
    }

    @Override
    public void destroyView() {
        // Windows come off and animators are cancelled before the handler is cleared.
        VerticalFloatViewGroup group = getGroup();
        group.removeRootView();
        group.removeSpreadWindows();
        group.removeMessageWindows();
        group.release();
        // Drops every pending message (0, 1, 2, 4, 5, 7, 8) and the glide steps.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void fold() {
        getGroup().foldSpreadWindows();
    }

    @Override
    protected void spread() {
        // A showing tip is hidden first; the menu then opens at the side and ratio stored in
        // FloatWindowManager, not at mCurrentX, so it follows the last finished glide or drag.
        if (getGroup().isShowing()) {
            getGroup().hideMessage();
        }
        getGroup().expandSpread(FloatWindowManager.getInstance().getDirection(),
                FloatWindowManager.getInstance().getRatio());
    }
}
