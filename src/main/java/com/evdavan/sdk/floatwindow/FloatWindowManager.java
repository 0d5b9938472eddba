/*
 * Keeps one shared floating-window controller that stores layout settings and creates or tears
 * down a single FloatViewHelper. applyConfig copies settings from a FloatConfig and marks the
 * manager ready. startFloatService builds a view only once it is ready, no view exists, the window
 * isn't hidden and SdkManager allows it. stopFloatService destroys the view and can clear the
 * ready flag, so applyConfig must run again before the next start.
 */
package com.evdavan.sdk.floatwindow;

import android.content.Context;

import com.evdavan.sdk.SdkManager;
import com.evdavan.sdk.util.Logger;

/**
 * 描述: 浮动窗口管理类
 */
public final class FloatWindowManager {

    /**
     * Created lazily by the synchronized getInstance, so every caller shares one set of settings.
     */
    private static FloatWindowManager instance = null;

    private FloatViewHelper floatView;
    /**
     * Set by applyConfig; while false, startFloatService creates nothing and stopFloatService
     * returns at once.
     */
    private boolean receiverRegistered;
    private AbstractFloatView.Direction direction;
    private boolean adsorb;
    private short gravity;
    private float ratio;
    // 浮层悬浮窗是否隐藏, 默认不隐藏，true:隐藏
    private boolean hidden = false;

    private FloatWindowManager() {
    }

    public static synchronized FloatWindowManager getInstance() {
        if (instance == null) {
            instance = new FloatWindowManager();
        }
        return instance;
    }

    /**
     * 应用浮窗配置
     */
    public void applyConfig(FloatConfig floatConfig) {
        this.receiverRegistered = true;

        this.direction = floatConfig.getDirection();
        this.ratio = floatConfig.getRatio();
        this.adsorb = floatConfig.isAdsorb();
        this.gravity = floatConfig.getGravity();
    }

    /**
     * 浮层开启
     */
    public void startFloatService(Context context) {
        Logger.e("floatView",
                "startFloatService()===context=" + context + "===="
                        + (receiverRegistered ? "regist Receiver" : " ---")
                        + "mIsHide = " + hidden);
        // Returning early keeps at most one view alive, so a repeated start changes nothing.
        if (floatView != null || hidden) {
            return;
        }
        if (receiverRegistered) {
            if (!SdkManager.getInstance().shouldShowFloatView(context)) {
                return;
            }
            // Values changed through setDirection or setRatio after applyConfig are used here,
            // because the config is rebuilt from the fields.
            FloatConfig.Builder builder = new FloatConfig.Builder(gravity).direction(direction).ratio(ratio).adsorb(
                    adsorb);
            FloatConfig floatConfig = builder.build();
            floatView = new FloatViewHelper(context);
            floatView.createFloatView(floatConfig);
        }
    }

    /**
     * 浮层关闭
     *
     * @param keepReceiver 为 true 时同时清除接收者注册状态
     */
    public void stopFloatService(boolean keepReceiver) {
        Logger.e("floatView",
                "stopFloatService()===="
                        + (receiverRegistered ? "UnRegist Receiver" : " ---"));
        if (!receiverRegistered) {
            return;
        }

        if (floatView != null) {
            floatView.destroy();
            floatView = null;
        }
        // Passing true clears the flag, so a later start needs applyConfig first; false leaves it
        // set so starting works again.
        receiverRegistered = !keepReceiver;
    }

    /**
     * 设置浮窗方向
     */
    public void setDirection(AbstractFloatView.Direction direction) {
        this.direction = direction;
    }

    /**
     * 设置浮窗是否隐藏
     */
    public void setHidden(boolean isHide) {
        // Checked only by startFloatService, so it does not remove a view already shown.
        hidden = isHide;
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
    }

    public float getRatio() {
        return ratio;
    }

    public AbstractFloatView.Direction getDirection() {
        return direction;
    }

}
