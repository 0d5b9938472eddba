/*
 * Owns the lifecycle of one floating icon. It builds the icon variant named by a config, keeps the
 * icon's new-message flag in step with login state through account refresh callbacks, and folds an
 * open menu when the device rotates. The constructor runs init, which registers the configuration
 * receiver and the account listener, and destroy removes both registrations.
 */
package com.evdavan.sdk.floatwindow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.WindowManager;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.FloatViewManager;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ToastUtil;

/**
 * float window控件的辅助类
 */
public class FloatViewHelper implements AbstractFloatView.FloatViewListener, AccountManager.AccountRefreshListener {
    private WindowManager windowManager;
    private AbstractFloatView floatView;

    private Context context;
    /**
     * Last seen display rotation, used to tell an actual rotation apart from other configuration
     * changes.
     */
    private int rotation;

    /**
     * Every configuration change refreshes the screen size; only when float is not enabled and the
     * rotation value differs is the stored rotation updated and an unfolded menu folded.
     */
    public BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (floatView != null && action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                floatView.updateScreenParams(FloatViewHelper.this.context);
                if (!FloatViewManager.getInstance().isFloatEnabled()) {
                    if(rotation != windowManager.getDefaultDisplay().getRotation()) {
                        rotation = windowManager.getDefaultDisplay().getRotation();
                        Logger.log("FloatViewHelper", "onReceiver : action(CONFIGURATION_CHANGED)DeviceRotation - currentState" + rotation + "-" + AbstractFloatView.sCurrentState);
                        if (AbstractFloatView.sCurrentState == AbstractFloatView.FloatState.UNFOLDMENU_STATE) {
                            floatView.fold();
                        }
                    }
                }
            }
        }
    };

    public FloatViewHelper(Context context) {
        this.context = context;
        init();
    }

    public void init() {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        rotation = windowManager.getDefaultDisplay().getRotation();
        AccountManager.getInstance().addAccountRefreshListener(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        context.registerReceiver(configReceiver, intentFilter);
    }

    /**
     * Only one icon exists at a time, and later calls are ignored until destroy clears it. Type 3
     * builds the small icon, 1 the standard one and 2 the vertical one; any other type shows a
     * toast and no icon. onRefresh runs before showing so the icon starts with the right message
     * flag.
     */
    public void createFloatView(FloatConfig config) {
        if(floatView != null) {
            return;
        }

        if(config.getType() == 3) {
            floatView = new SmallFloatView(context,config.getDirection(),config.getRatio(),config.isCanAdsorbMove(), this);
        } else if(config.getType() == 1) {
            floatView = new FloatView(context,config.getDirection(),config.getRatio(),config.isCanAdsorbMove(), this);
        } else if(config.getType() == 2) {
            floatView = new VerticalFloatView(context,config.getDirection(),config.getRatio(),config.isCanAdsorbMove(), this);
        } else {
            ToastUtil.showToast(context.getApplicationContext(), "启动浮标参数错误！");
        }
        onRefresh();
        if(floatView != null){
            floatView.showFloatView();
        }
    }

    public void destroy() {
        if(floatView != null) {
            floatView.destroyView();
            floatView = null;
        }
        context.unregisterReceiver(configReceiver);
        AccountManager.getInstance().removeAccountRefreshListener(this);
    }

    /**
     * The new-message flag is true only when a local login is available.
     */
    @Override
    public void onRefresh() {
        boolean showNewMessage = false;
        if(CorePlatform.getInstance().isLocalLoginAvailable(context.getApplicationContext())){
            showNewMessage = true;
        }
        if(floatView != null) {
            floatView.setNewMessage(showNewMessage);
        }
    }
}
