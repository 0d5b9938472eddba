/*
 * Requests a captcha for a phone number or email address and reports the outcome to an
 * OnSendCaptchaStateListener. doInBackground delegates to sendCaptchaInBackground, which picks the
 * API call. onSuccess and onFailure run the base handling first and then notify the listener, if
 * there is one.
 */
package com.evdavan.sdk.ui.login.page;

import android.content.Context;

import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CaptchaType;
import com.evdavan.sdk.lite.OnSendCaptchaStateListener;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.ui.ResponseDialogCallback;
import com.evdavan.sdk.util.ResourceUtil;
import com.evdavan.sdk.util.StringUtils;

public class SendCaptchaTask extends ResponseDialogCallback {

    private final String cellphone;
    private final String areaCode;
    private final OnSendCaptchaStateListener stateListener;

    /**
     * Defaults to SMS, but the constructor always overwrites it; a null argument stays null and
     * falls through to the non-voice branches.
     */
    private CaptchaType captchaType = CaptchaType.SMS;

    @Override
    protected Object doInBackground(Object[] params) {
        return sendCaptchaInBackground(params);
    }

    public SendCaptchaTask(Context context, String areaCode, String cellphone, CaptchaType captchaType,
                           OnSendCaptchaStateListener stateListener) {
        super(context, ResourceUtil.getString(context, "lib_sending"));
        this.cellphone = cellphone;
        this.areaCode = areaCode;
        this.captchaType = captchaType;
        this.stateListener = stateListener;
    }

    protected StandardBaseResult sendCaptchaInBackground(Object... params) {
        // Checked in order: an email address gets an email captcha whatever captchaType is; VOICE
        // sends type 17; an area code that StringUtils.isEmptyValue accepts sends 18; anything
        // else sends 16. For example, a phone with a non-empty area code and SMS type sends 16.
        ApiClient apiClient = new ApiClient(mContextRef.get());
        if (StringUtils.isEmail(cellphone)) {
            return apiClient.sendEmailCaptcha(cellphone);
        }
        if (captchaType == CaptchaType.VOICE) {
            return apiClient.sendCaptcha(areaCode, cellphone, 17);
        }

        if (StringUtils.isEmptyValue(areaCode)) {
            return apiClient.sendCaptcha(areaCode, cellphone, 18);
        }

        return apiClient.sendCaptcha(areaCode, cellphone, 16);
    }

    @Override
    protected void onSuccess(StandardBaseResult result) {
        super.onSuccess(result);
        if (stateListener != null) {
            stateListener.onSuccess();
        }
    }

    @Override
    protected void onFailure(StandardBaseResult<?> response) {
        super.onFailure(response);
        if (stateListener != null) {
            stateListener.onFail(response.getCode(), response.getMessage());
        }
    }
}
