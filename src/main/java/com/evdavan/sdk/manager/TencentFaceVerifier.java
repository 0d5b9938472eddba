/*
 * Runs one face verification through WbCloudFaceVerifySdk and turns its outcome into at most one
 * FaceVerifyCallback call, logging tracking events along the way. launchFaceVerify builds the SDK
 * input and a Bundle, then calls initAdvSdk. Verification is started from inside onLoginSuccess,
 * and its result comes back to onFinish, which sorts it into success, cancel or failure. A login
 * failure is reported from onLoginFailed instead. One params map is created per launch and shared
 * by every event tracked in that run, including the ones sent from the asynchronous listeners.
 */
package com.evdavan.sdk.manager;

import android.content.Context;
import android.os.Bundle;

import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.bean.TFacialInitInfo;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ResourceUtil;
import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import java.util.HashMap;

public class TencentFaceVerifier {

    /**
     * Returns as soon as initAdvSdk is called; every outcome arrives later through the listeners.
     * info is dereferenced at once, so it must be non-null. callback may be null because each use
     * of it is guarded.
     */
    public static void launchFaceVerify(Context context, TFacialInitInfo info, FaceVerifyCallback callback) {
        // The listeners below capture this same map, so a "msg" key put in by a failure branch is
        // still present in any event tracked with it afterwards.
        HashMap<String, String> params = CommonParams.getSdkParams(context);
        EventTracker.getInstance().track(context, "initTencentFaceSDKBegin", params);
        Bundle bundle = new Bundle();
        // Arguments are positional in the InputData constructor. The mode is fixed to GRADE and
        // the version string to "1.0.0"; all other values come from info.
        WbCloudFaceVerifySdk.InputData inputData =
                new WbCloudFaceVerifySdk.InputData(
                        info.faceId,
                        info.orderNo,
                        info.wbAppId,
                        "1.0.0",
                        info.nonce,
                        info.uid,
                        info.sign,
                        FaceVerifyStatus.Mode.GRADE, info.licence);
        Logger.i("WbCloudFaceVerify", "openCloudFaceService： " + inputData);
        bundle.putSerializable("inputData", inputData);
        bundle.putString("dialogTitle", ResourceUtil.getStringResource(context, "lib_wbcloud_dialog_tips_title"));
        bundle.putString("dialogText", ResourceUtil.getStringResource(context, "lib_wbcloud_dialog_tips_text"));
        // The SDK's own logging follows Logger.isDebugEnabled, so it is on only when the app's
        // debug logging is.
        bundle.putBoolean("isEnableLog", Logger.isDebugEnabled());
        Logger.i("WbCloudFaceVerify", "WbCloudFaceVerifySdk initSdk");

        // 初始化刷脸SDK，成功后启动刷脸
        WbCloudFaceVerifySdk.getInstance().initAdvSdk(context, bundle, new WbCloudFaceVerifyLoginListener() {
            @Override
            public void onLoginSuccess() {
                EventTracker.getInstance().track(context, "initTencentFaceSDKSuccess", params);
                Logger.d("WbCloudFaceVerify", "onLoginSuccess");
                // Verification is started only after login succeeds, so a failed login never
                // reaches onFinish.
                WbCloudFaceVerifySdk.getInstance().startWbFaceVerifySdk(context, new WbCloudFaceVerifyResultListener() {

                    //sdk执行完任务后会进行回调，并将结果返回给上层，处理结果有三种
                    //1.用户刷脸验证成功
                    //2.用户刷脸验证失败
                    //3.用户人为取消
                    @Override
                    public void onFinish(WbFaceVerifyResult result) {
                        // A null result is reported as failure code "-1002".
                        if (result != null) {
                            if (result.isSuccess()) { //刷脸成功
                                EventTracker.getInstance().track(context, "callBackTencentFaceSDKSuccess", params);
                                if (callback != null) {
                                    callback.onVerifySuccess();
                                }
                                Logger.i("WbCloudFaceVerify", "刷脸成功! "
                                        + "liveRate=" + result.getLiveRate() + "; "
                                        + "similarity=" + result.getSimilarity()
                                );
                            } else { // 刷脸失败
                                WbFaceError error = result.getError();
                                if (error != null) {
                                    Logger.i("WbCloudFaceVerify", "刷脸失败！"
                                            + "domain=" + error.getDomain()
                                            + " ;code= " + error.getCode()
                                            + " ;desc=" + error.getDesc()
                                            + ";reason=" + error.getReason());
                                    // The compare-server domain only adds the liveRate and
                                    // similarity to the log. The callback and the tracked event
                                    // are the same as for any other failure.
                                    if (error.getDomain().equals("WBFaceErrorDomainCompareServer")) {
                                        Logger.i("WbCloudFaceVerify", "对比失败，"
                                                + "liveRate=" + result.getLiveRate() + "; "
                                                + "similarity=" + result.getSimilarity());
                                    }

                                    // 用户手动放弃刷脸
                                    if (error.getCode().equals("41000")) {
                                        // Code "41000" goes to onVerifyCancel instead of
                                        // onVerifyFail, and no "msg" is added to params for it.
                                        if (callback != null) {
                                            callback.onVerifyCancel();
                                        }
                                        EventTracker.getInstance().track(context, "callBackTencentFaceSDKCancel", params);
                                        Logger.i("WbCloudFaceVerify", "用户取消刷脸！");

                                    } else {
                                        if (callback != null) {
                                            callback.onVerifyFail(error.getCode(), error.getDesc());
                                        }
                                        // The SDK code is stored after the callback runs, so the
                                        // tracked fail event carries it under "msg".
                                        params.put("msg", error.getCode());
                                        EventTracker.getInstance().track(context, "callBackTencentFaceSDKFail", params);
                                    }
                                } else {
                                    // A failed result with no error object gets the local code
                                    // "-1001".
                                    if (callback != null) {
                                        callback.onVerifyFail("-1001", "刷脸失败，错误为空");
                                    }
                                    Logger.e("WbCloudFaceVerify", "sdk返回error为空！");
                                    params.put("msg", "-1001");
                                    EventTracker.getInstance().track(context, "callBackTencentFaceSDKFail", params);
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.onVerifyFail("-1002", "刷脸失败，结果为空");
                            }
                            params.put("msg", "-1002");
                            EventTracker.getInstance().track(context, "callBackTencentFaceSDKFail", params);
                            Logger.e("WbCloudFaceVerify", "sdk返回结果为空！");
                        }
                        // Runs after every branch above, including a null result, so the SDK is
                        // released once per finished verification.
                        WbCloudFaceVerifySdk.getInstance().release();
                    }
                });
            }

            // Reports the SDK's code and description when an error object is present, and the
            // local code "-1000" when it is not.
            @Override
            public void onLoginFailed(WbFaceError error) {
                Logger.d("WbCloudFaceVerify", "onLoginFailed!");
                if (error != null) {
                    Logger.i("WbCloudFaceVerify", "登录失败！"
                            + "domain=" + error.getDomain()
                            + " ;code= " + error.getCode()
                            + " ;desc=" + error.getDesc()
                            + ";reason=" + error.getReason());
                    if (callback != null) {
                        callback.onVerifyFail(error.getCode(), error.getDesc());
                    }
                    params.put("msg", error.getCode());
                } else {
                    if (callback != null) {
                        callback.onVerifyFail("-1000", "刷脸失败，登录失败");
                    }
                    params.put("msg", "-1000");
                }
                // Tracked after both branches, so either way the event carries the "msg" value set
                // just above.
                EventTracker.getInstance().track(context, "initTencentFaceSDKFail", params);
            }
        });
    }


    /**
     * Error codes are passed as strings: either the SDK's own codes or the local "-1000", "-1001"
     * and "-1002".
     */
    public interface FaceVerifyCallback {
        void onVerifySuccess();
        void onVerifyFail(String errorCode, String errorMessage);
        void onVerifyCancel();
    }
}
