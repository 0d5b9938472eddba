package com.evdavan.sdk.ui.auth;

import android.app.Activity;

/**
 * 授权登录处理者接口
 */
public interface AuthHandler {

    /**
     * 绑定Activity上下文
     */
    void attach(Activity activity);

    /**
     * 设置授权回调
     */
    void setCallback(AuthCallback callback);

}
