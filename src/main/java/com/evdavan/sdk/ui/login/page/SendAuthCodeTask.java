/*
 * Sends a verification code for password recovery, by email when the account string is an email
 * address and by SMS otherwise. doInBackground delegates to sendCodeInBackground, which picks the
 * API call. onSuccess and onFailure each notify the AuthCodeCallback, then track a result event
 * with result 1 or 0 under emailCodeResult or smsCodeResult. showErrorMessage falls back to a
 * localized text when the server message is empty.
 */
package com.evdavan.sdk.ui.login.page;

import android.content.Context;
import android.text.TextUtils;

import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.ui.ResponseDialogCallback;
import com.evdavan.sdk.util.ResourceUtil;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;

import java.util.HashMap;

public class SendAuthCodeTask extends ResponseDialogCallback {

    private final String areaCode;
    private final String account;
    private final String verifyCode;
    private final AuthCodeCallback callback;

    @Override
    protected Object doInBackground(Object[] params) {
        return sendCodeInBackground(params);
    }

    /**
     * Receives the area code and account on success, or the server code and message on failure.
     */
    public interface AuthCodeCallback {
        void onSendSuccess(String areaCode, String phone);

        void onSendFail(int errorCode, String message);
    }

    public SendAuthCodeTask(Context context, String areaCodeStr, String phone, String verifyCodeStr,
                            AuthCodeCallback callbackObj) {
        super(context, ResourceUtil.getString(context, "lib_send_auth_code_verifying"));
        this.areaCode = areaCodeStr;
        this.account = phone;
        this.verifyCode = verifyCodeStr;
        this.callback = callbackObj;
    }

    protected StandardBaseResult<?> sendCodeInBackground(Object... params) {
        ApiClient apiClient = new ApiClient(mContextRef.get());
        // verifyCode goes with both requests; the area code is not sent and appears only in
        // tracking.
        if (StringUtils.isEmail(account)) {
            return apiClient.sendEmailCode(account, verifyCode);
        }
        return apiClient.sendSmsCode(account, verifyCode);
    }

    @Override
    protected void onSuccess(StandardBaseResult<?> result) {
        if (callback != null) {
            // The callback runs even when the context is gone; only tracking needs the context.
            callback.onSendSuccess(areaCode, account);
        }

        Context context = mContextRef.get();
        if (context == null) {
            return;
        }
        HashMap<String, String> map = CommonParams.buildParams(context);
        map.put("result","1");
        // Email events carry the address under the cellphone key with type findpwd; SMS events
        // carry the area code with type 16.
        if (StringUtils.isEmail(account)) {
            // 邮箱找回密码
            map.put("cellphone", account);
            map.put("type","findpwd");
            EventTracker.getInstance().track(context, "emailCodeResult", map);
        }else {
            // 手机找回密码
            map.put("areaCode", areaCode);
            map.put("type", String.valueOf(16));
            EventTracker.getInstance().track(context, "smsCodeResult", map);

        }
    }

    @Override
    protected void showErrorMessage(StandardBaseResult<?> response) {
        Context context = mContextRef.get();
        if (context == null) {
            return;
        }
        // A null or empty server message falls back to the localized send-failure text.
        if (TextUtils.isEmpty(response.getMessage())) {
            ToastUtil.show(context, ResourceUtil.getString(context, "lib_send_auth_code_verify_failed"));
        } else {
            ToastUtil.show(context, "" + response.getMessage());
        }
    }

    @Override
    protected void onFailure(StandardBaseResult<?> response) {
        // The base failure handling runs before the callback and the tracking.
        super.onFailure(response);
        if (callback != null) {
            callback.onSendFail(response.getCode(), response.getMessage());
        }

        Context context = mContextRef.get();
        if (context == null) {
            return;
        }
        HashMap<String, String> map = CommonParams.buildParams(context);
        map.put("result","0");

        if (StringUtils.isEmail(account)) {
            // 邮箱找回密码
            map.put("cellphone", account);
            map.put("type","findpwd");
            EventTracker.getInstance().track(context, "emailCodeResult", map);
        }else {
            // 手机找回密码
            map.put("areaCode", areaCode);
            map.put("type", String.valueOf(16));
            EventTracker.getInstance().track(context, "smsCodeResult", map);
        }
    }
}
