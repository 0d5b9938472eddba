/*
 * Collects floating-button settings from the host (style, side, vertical position and snapping)
 * and turns them into a FloatConfig for FloatWindowManager when showFloatView is called. It also
 * starts and stops the float service and records whether visibility was set explicitly.
 * shouldShowFloatView and CorePlatform's logout handling read that record.
 */
package com.evdavan.sdk;

import android.app.Activity;
import android.content.Context;

import com.evdavan.sdk.bean.FloatViewType;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.floatwindow.AbstractFloatView;
import com.evdavan.sdk.floatwindow.FloatConfig;
import com.evdavan.sdk.floatwindow.FloatViewController;
import com.evdavan.sdk.floatwindow.FloatWindowManager;
import com.evdavan.sdk.util.DensityUtil;
import com.evdavan.sdk.util.ToastUtil;

public final class FloatViewManager implements FloatViewController {

    /**
     * Zero means setCanAdsorbMove was never called, which changes the snapping value showFloatView
     * sends.
     */
    private int adsorbChangeCount;//记录setCanAdsorbMove的调用次数
    private AbstractFloatView.Direction menuDirection = AbstractFloatView.Direction.LEFT;
    private float directionY = 0.2F;
    private boolean canAdsorbMove = true;
    private short menuType = FloatViewType.getDefaultFloatViewType();//悬浮按钮样式
    private boolean useSmallFloatView;

    private static final FloatViewManager INSTANCE = new FloatViewManager();

    private FloatViewManager() {}

    public static FloatViewManager getInstance() {
        return INSTANCE;
    }

    /**
     * 应用悬浮窗配置
     */
    public void showFloatView(Context context) {

        // 未调用过setCanAdsorbMove时使用默认值的取反
        FloatConfig config = new FloatConfig.Builder(menuType)
                .setDirection(menuDirection)
                .setDirectionY(directionY)
                .setCanAdsorbMove(adsorbChangeCount != 0 ? canAdsorbMove : !canAdsorbMove)
                .build();
        // With no setCanAdsorbMove call, canAdsorbMove is still true, so the config receives
        // false; after setCanAdsorbMove(true) it receives true.
        FloatWindowManager.getInstance().applyConfig(config);
    }

    /**
     * 启动悬浮窗，context必须是Activity
     */
    public void startFloatView(Context con) {
        // The helper returns true for a non-Activity context after showing a toast, so the service
        // is started only for an Activity.
        if (checkContextIsActivity(con)) {
            return;
        }
        FloatWindowManager.getInstance().startFloatService(con);
    }

    public void setFloatVisible(Context context, boolean visible) {
        if (visible) {
            FloatWindowManager.getInstance().startFloatService(context);
        } else {
            FloatWindowManager.getInstance().stopFloatService(false);
        }
    }

    public void updateFloatVisibility(Context con, boolean forbid, boolean isBeforeLogin) {
        // Marks visibility as explicitly set; from then on shouldShowFloatView returns true and
        // logout no longer stops the service.
        floatStarted = true;
        FloatWindowManager.getInstance().setHidden(forbid);
        if (forbid) {
            FloatWindowManager.getInstance().stopFloatService(false);
        } else if (!isBeforeLogin) {
            FloatWindowManager.getInstance().startFloatService(con);
        }
    }


    @Override
    public void setCanAdsorbMove(boolean canMove) {
        this.canAdsorbMove = canMove;
        adsorbChangeCount++;
    }

    @Override
    public boolean getCanAdsorbMove() {
        return this.canAdsorbMove;
    }

    @Override
    public void setDirection(AbstractFloatView.Direction direction) {
        menuDirection = direction;
    }

    @Override
    public void setDirectionY(float directionY) {
        this.directionY = directionY;
    }


    /**
     * 使用小悬浮窗口
     *
     * @param isUse 是否使用小窗口
     * @see FloatViewManager#setFloatViewMenuHorizontal(Context, boolean)
     */
    @Override
    public void setUseSmallFloatView(boolean isUse) {
        useSmallFloatView = isUse;
    }

    /**
     * 设置悬浮按钮的样式
     */
    @Override
    public void setFloatViewMenuHorizontal(Context context, boolean horizontal) {
        if (context == null) throw new IllegalArgumentException(" Context can't be null ! ");
        // The small view always uses type 3; a horizontal request shows a not-supported toast but
        // still gets type 3.
        if (useSmallFloatView) {
            if (!horizontal) {
                menuType = 3;
            } else {
                menuType = 3;
                ToastUtil.show(context, CommonParams.getString(context, "lib_EvdavanPlatform_not_support"));
            }
        } else {
            // Without the small view, type 1 is horizontal and type 2 is vertical.
            menuType = horizontal ? (short) 1 : (short) 2;
        }
    }

    //是否允许显示悬浮按钮
    private boolean floatEnabled = true;
    public boolean isFloatEnabled() {
        return floatEnabled;
    }

    public void setFloatEnabled(boolean enabled) {
        this.floatEnabled = enabled;
    }

    /**
     * 是否能显示float view
     */
    public static boolean canShowFloatView(Activity context) {
        // Requires both the global enable flag and a valid Activity according to DensityUtil.
        return getInstance().isFloatEnabled()
                && DensityUtil.isActivityValid(context);
    }

    /**
     * 检查context是否为Activity，不是则提示并返回true
     */
    private boolean checkContextIsActivity(Context con) {
        if (!(con instanceof Activity)) {
            ToastUtil.show(con, CommonParams.getString(con, "lib_startFloatView_context_error"));
            return true;
        }
        return false;
    }

    // float view是否已调用过show/hide
    private boolean floatStarted;

    /**
     * 根据条件来获取float view是隐藏还是显示
     */
    public boolean shouldShowFloatView(Context context) {
        // Once updateFloatVisibility has run, this returns true even if that call forbade the
        // view; before that, it requires both a login and a completed login success.
        if (floatStarted) {
            return true;
        } else {
            return CorePlatform.getInstance().isLoggedIn(context) && CorePlatform.getInstance().isLoginSucceeded();
        }
    }

    public boolean isFloatStarted() {
        return floatStarted;
    }
}
