package com.evdavan.sdk.ui.setting.controller;

import android.content.Context;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.net.ResultCallback;
import com.evdavan.sdk.network.RequestCallback;
import com.evdavan.sdk.ui.setting.recovery.CellphoneAuthTasks;

/**
 * The lite API's entry to CellphoneAuthTasks. As there, an empty phone number makes no request and
 * calls no callback.
 */
public class PhoneBindController {

    private PhoneBindController() {
    }

    private static ResultCallback<Object> adapt(final RequestCallback<Object> callback) {
        return new ResultCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(int code, String message) {
                callback.onFail(code, message);
            }
        };
    }

    public static void checkUsername(Context context, String username, boolean showLoading, RequestCallback<Object> callback) {
        CellphoneAuthTasks.checkUserName(context, username, showLoading, adapt(callback));
    }

    /**
     * Sends a code to phoneNumber in country countryIdOrPhone, or, with no phoneNumber, to the phone
     * passed as countryIdOrPhone.
     */
    public static void sendPhoneCaptcha(Context context, Account account, String countryIdOrPhone, String phoneNumber,
                                        int sendType, boolean showLoading, RequestCallback<Object> callback) {
        String cellphone = phoneNumber != null ? phoneNumber : countryIdOrPhone;
        String countryCode = phoneNumber != null ? countryIdOrPhone : null;
        CellphoneAuthTasks.sendPhoneCaptchaForAccount(context, account, cellphone, countryCode, sendType, showLoading,
                adapt(callback));
    }

    /**
     * Moves the account to phoneNumber once the code sent there checks out.
     */
    public static void checkCaptchaAndChangeBind(Context context, long userId, String token, String password, String code,
                                                 String cellphoneId, String phoneNumber, boolean showLoading,
                                                 RequestCallback<Object> callback) {
        CellphoneAuthTasks.checkPhoneCaptchaAndChangeBind(context, userId, token, phoneNumber, null, code, showLoading,
                adapt(callback));
    }

    /**
     * Binds phoneNumber once the code sent there checks out; the password goes in the captcha key.
     */
    public static void checkCaptchaAndBind(Context context, long userId, String token, String password, String code,
                                           String phoneNumber, boolean showLoading, RequestCallback<Object> callback) {
        CellphoneAuthTasks.checkPhoneCaptchaAndBind(context, userId, token, phoneNumber, null, code, password, showLoading,
                adapt(callback));
    }

    public static void checkPhoneCaptcha(Context context, Account account, String phone, String captcha, boolean showLoading,
                                         RequestCallback<Object> callback) {
        CellphoneAuthTasks.checkPhoneCaptcha(context, account, phone, captcha, showLoading, adapt(callback));
    }

    /**
     * Adds phoneNumber as the current account's contact phone; the server takes no email here.
     */
    public static void addContactInfo(Context context, String phoneNumber, String code, String email, boolean showLoading,
                                      final OnContactInfoListener listener) {
        CellphoneAuthTasks.bindContactInfo(context, null, phoneNumber, code, showLoading, new CellphoneAuthTasks.AuthCallback() {
            @Override
            public void onComplete() {
                listener.onSuccess();
            }

            @Override
            public void onError(int code, String message) {
                listener.onFail(code, message);
            }
        });
    }

    public interface OnContactInfoListener {
        void onSuccess();

        void onFail(int code, String message);
    }
}
