package com.evdavan.sdk.ui.auth;

import com.evdavan.sdk.bean.RawResult;

/**
 * 授权登录回调
 */
public interface AuthCallback {

    /**
     * 授权成功回调
     */
    void onSuccess(RawResult result);

    /**
     * 授权异常失败回调
     */
    void onError(int errorCode, String error);

    /**
     * 授权被取消回调
     */
    void onCancel();
}
