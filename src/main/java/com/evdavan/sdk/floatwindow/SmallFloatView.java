/*
 * Implements the small floating icon's behaviour on top of AbstractFloatView, while
 * FloatViewGroupSmall holds its windows. Touch input arrives on the group's root layout and is
 * forwarded to the current state object. Timed work runs through one Handler keyed by message
 * codes: edge snapping, a repeating ring animation, fetching tips, hiding a tip and showing the
 * next queued tip. The last edge and vertical ratio are stored in FloatWindowManager, which the
 * group reads to place menus and tips.
 */
package com.evdavan.sdk.floatwindow;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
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

public class SmallFloatView extends AbstractFloatView {

    /**
     * Message codes: 0 runs a Runnable carried in obj, 1 snaps to an edge, 2 repeats the ring
     * animation, 4 fetches tips from the network, 7 hides the visible tip and 8 shows the next
     * queued tip.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case 1:
                // 自动吸附移动
                if (!mCanAdsorbMove) {
                    return;
                }
                setCanClick(false);
                setCanTouch(false);
                // The icon snaps to whichever edge is nearer, so on a 1080 px wide screen x 540
                // still goes left; touch and click stay off until the move ends.
                if (mCurrentX <= mScreenWidth / 2.0F) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Moves 20 px every 5 ms until x is no longer positive, so x 310 ends
                            // at -10 and a start that is a multiple of 20 ends at exactly 0.
                            if (mCurrentX > 0) {
                                mCurrentX -= 20;
                                getMenuGroup().updatePosition(mCurrentX, mCurrentY);
                                postDelayed(this, 5);
                            } else {
                                // 到达左侧
                                mCurrentDirection = Direction.LEFT;
                                setCanClick(true);
                                setCanTouch(true);
                                FloatWindowManager.getInstance().setDirection(mCurrentDirection);
                                FloatWindowManager.getInstance().setRatio(mCurrentY / mScreenHeight);
                            }
                        }
                    }, 10);
                } else {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mCurrentX < mScreenWidth) {
                                mCurrentX += 20;
                                getMenuGroup().updatePosition(mCurrentX, mCurrentY);
                                postDelayed(this, 5);
                            } else {
                                // 到达右侧
                                mCurrentDirection = Direction.RIGHT;
                                setCanClick(true);
                                setCanTouch(true);
                                FloatWindowManager.getInstance().setDirection(mCurrentDirection);
                                FloatWindowManager.getInstance().setRatio(mCurrentY / mScreenHeight);
                            }
                        }
                    }, 10);
                }
                break;
            case 2:
                // 有新消息时每隔一分钟播放一次背景动画
                if (getNewMessage()) {
                    getMenuGroup().startBgAnimation();
                    // Removing pending code-2 messages first keeps a single repeating timer, which
                    // stops once getNewMessage() returns false.
                    removeMessages(2);
                    sendMessageDelayed(obtainMessage(2), 1000 * 60);
                    setState(mActiveFoldMenuState);
                }
                break;
            case 4:
                // The request is built in a fresh post to the main looper; nothing is fetched
                // without a current account, and the cached time from TipsQueueManager is passed
                // to fetchMessageTips.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        long updateTime = TipsQueueManager.getInstance().getCacheTime(mContext);
                        Account account = CorePlatform.getInstance().getCurrentAccount(mContext);
                        if (account != null) {
                            NetworkRequest.Builder builder = new NetworkRequest.Builder();
                            builder.setExecuteCallback(new RequestManager.ExecuteCallback() {

                                @Override
                                public StandardBaseResult onExecuteEvdavanNetworkInterface() {
                                    ApiClient apiClient = new ApiClient(mContext);
                                    return apiClient.fetchMessageTips(account, updateTime);
                                }
                            }).setResultCallback(new RequestManager.SimpleResponseCallback() {
                                @Override
                                public void onSuccess(StandardBaseResult result) {
                                    super.onSuccess(result);
                                    MessageTypeCollect data = (MessageTypeCollect) result.getResult();
                                    // A null result leaves the tip queue unchanged.
                                    if (data != null) {
                                        TipsQueueManager.getInstance().update(mContext, data);
                                    }
                                }
                            });
                            RequestManager.getInstance().request(mContext, builder.build());
                        }
                    }
                });
                break;
            case 7:
                if (getMenuGroup().isShowing()) {
                    getMenuGroup().hideMessage();
                }
                break;
            case 8:
                // An empty queue hands the handler to sendMessageTipShowMsg instead of showing
                // anything.
                MessageType tip = TipsQueueManager.getInstance().poll();
                if (tip != null) {
                    getMenuGroup().showMessage(mCurrentDirection, tip);
                } else {
                    sendMessageTipShowMsg(this);
                }
                break;
            case 0:
                // 执行消息携带的Runnable
                Runnable r = (Runnable) msg.obj;
                r.run();
                break;
            }
        };
    };

    public SmallFloatView(Context context, Direction direction, float ratio,
            boolean canAdsorbMove, FloatViewListener listener) {
        super();
        initFields(context, direction, ratio, canAdsorbMove, listener);
        initStates();
    }

    private void initFields(Context context, Direction direction, float ratio,
            boolean canAdsorbMove, FloatViewListener listener) {
        mContext = context;
        mCurrentDirection = direction;

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Touch slop is fixed at 5 px instead of the system value, and a press counts as a click
        // within the pressed-state duration plus the tap timeout.
        mTouchSlop = 5;
        mClickTimeout = ViewConfiguration.getPressedStateDuration() + ViewConfiguration.getTapTimeout();
        mCanTouch = true;
        mCanClick = true;
        mCanAdsorbMove = canAdsorbMove;
        initScreenInfo(ratio);
        // Screen info must be set before the window group is built, and the touch listener can
        // only be attached once the group's root layout exists.
        mFloatViewGroup = new FloatViewGroupSmall(this, mContext, windowManager, mCurrentDirection, ratio, listener);
        getMenuGroup().getRootLayout().setOnTouchListener(mTouchListener);
    }

    @Override
    protected View getFloatView() {
        return getMenuGroup().getRootLayout().findViewById(CommonParams.getViewId(mContext,"evdavan"));
    }

    @Override
    protected FloatViewGroup getFloatViewGroup() {
        return getMenuGroup();
    }

    protected FloatViewGroupSmall getMenuGroup() {
        return (FloatViewGroupSmall)mFloatViewGroup;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    protected boolean smallType(){
        return true;
    }

    /**
     * All windows are removed first, then pending messages for codes 0, 1, 2, 4 and 7 and the
     * tip-show messages are dropped; the group's parent checks make repeated removal harmless.
     */
    @Override
    public void destroyView() {
        FloatViewGroupSmall smallLayout = ((FloatViewGroupSmall) mFloatViewGroup);
        smallLayout.removeRootView();
        smallLayout.removeMenuWindows();
        smallLayout.removeMessageWindows();
        smallLayout.release();

        handler.removeMessages(1);
        handler.removeMessages(0);
        handler.removeMessages(2);
        handler.removeMessages(4);
        handler.removeMessages(7);
        clearMessageTipShowMsg(handler);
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
    public void onUp(boolean b) {
        mState.onUp(b);
    }

    @Override
    protected void fold() {
        ((FloatViewGroupSmall) mFloatViewGroup).foldMenu();
    }

    /**
     * Any open tip is hidden first, then the menu opens at the edge and ratio last saved in
     * FloatWindowManager.
     */
    @Override
    protected void spread() {
        if (((FloatViewGroupSmall) mFloatViewGroup).isShowing()) {
            ((FloatViewGroupSmall) mFloatViewGroup).hideMessage();
        }
        ((FloatViewGroupSmall) mFloatViewGroup).updateSpread(FloatWindowManager.getInstance().getDirection(),
                FloatWindowManager.getInstance().getRatio());
    }
}
