/*
 * Sends a scanned QR code string to the server for the current account and routes the reply to a
 * ScanCodeCallback. runInBackground hands off to queryScanResult, and the outcome reaches the
 * hooks overridden from ResponseDialogCallback. onTaskResult sorts the returned QrCodeInfo into
 * three accepted types, onScanFailed turns a failure code into a callback error, and onScanError
 * only records an event. For the second type, checkChargeQr fetches the order and starts payment,
 * logging the account out once payment completes. Every path that needs a Context reads it from a
 * weak reference and stops early if it has been cleared.
 */
package com.evdavan.sdk.ui.scanCode.task;

import android.content.Context;
import android.text.TextUtils;

import com.evdavan.pay.BasePayer;
import com.evdavan.pay.PayController;
import com.evdavan.pay.PayInfoSource;
import com.evdavan.pay.util.EventTracker;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.OrderInfo;
import com.evdavan.sdk.bean.QrCodeInfo;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.common.CommonParams;
import com.evdavan.sdk.net.ApiClient;
import com.evdavan.sdk.net.NetworkRequest;
import com.evdavan.sdk.net.RequestManager;
import com.evdavan.sdk.ui.ResponseDialogCallback;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ResourceUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class ScanCodeTask extends ResponseDialogCallback {

    /**
     * Held weakly so the task does not keep the Context alive; each hook re-reads it and returns
     * early when it is null.
     */
    private final WeakReference<Context> contextRef;
    private final String qrCode;
    /**
     * May be null; every call on it is guarded.
     */
    private final ScanCodeCallback callback;

    @Override
    protected Object runInBackground(Object[] objects) {
        return queryScanResult(objects);
    }

    public ScanCodeTask(final Context context, final String qrCode, final ScanCodeCallback callback) {
        // The loading message is looked up with the same Context before anything is stored, so the
        // context must be non-null at construction.
        super(context, ResourceUtil.getString(context, "lib_loading_wait_msg"));
        contextRef = new WeakReference<>(context);
        this.qrCode = qrCode;
        this.callback = callback;
    }

    /**
     * Reads the current account when the background work runs, not at construction, so an account
     * change in between is picked up.
     */
    protected StandardBaseResult<?> queryScanResult(Object... objects) {
        final ApiClient apiClient = new ApiClient(contextRef.get());
        return apiClient.scanQrCode(CorePlatform.getInstance().getCurrentAccount(contextRef.get()), qrCode);
    }

    @Override
    protected void onTaskResult(StandardBaseResult<?> standardBaseResult) {
        super.onTaskResult(standardBaseResult);
        final Context context = contextRef.get();
        if (context == null) {
            return;
        }
        // The three type checks are tried in order, so a code that reports more than one type
        // takes the first matching branch.
        final QrCodeInfo qrcodeInfo = (QrCodeInfo) standardBaseResult.getResult();

        if (qrcodeInfo.isFirstType()) {
            HashMap<String, String> params = CommonParams.getEventParams(context);
            // Type "0" marks the first-type branch in the success event; the other accepted types
            // send no success event.
            params.put("type", Integer.toString(0));
            EventTracker.getInstance().trackEvent(context, "scanSuccessOnMobileClient", params);

            if (callback != null) {
                callback.onScanSuccess(qrcodeInfo);
            }
        } else if (qrcodeInfo.isSecondType()) {
            // 为扫描充值二维码支付。
            checkChargeQr(qrcodeInfo.getOrderId());

            // The callback fires right after the order lookup is handed to RequestManager, not
            // from that request's onSuccess, so the caller hears of the scan before payment
            // starts.
            if (callback != null) {
                callback.onScanSuccess(qrcodeInfo);
            }
        } else if (qrcodeInfo.isThirdType()) {
            if (callback != null) {
                callback.onScanSuccess(qrcodeInfo);
            }
        } else {
            if (callback != null) {
                // Any other type counts as unsupported: the caller gets 20001 and the failure is
                // reported with the server result code, even though the scan call itself
                // succeeded.
                callback.onScanError(20001, ResourceUtil.getString(context, "lib_only_support_type_qrcode"));
            }
            reportScanFailure(standardBaseResult.getCode());
        }
    }

    /**
     * Works in two stages: the execute callback fetches OrderInfo for the id, then onSuccess pays
     * it using the current account's user id and token. With no logged-in account it only logs an
     * error and no payment starts. When PayController reports completion the platform logs the
     * account out; the pay result code is only logged.
     */
    private void checkChargeQr(final long orderId) {
        final Context context = contextRef.get();
        if (context == null) {
            return;
        }
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .setExecuteCallback(new RequestManager.ExecuteCallback<OrderInfo>() {
                    @Override
                    public StandardBaseResult<OrderInfo> onExecuteEvdavanNetworkInterface() {
                        // Uses the Context read at method entry, which the anonymous callbacks
                        // hold strongly for the life of the request.
                        ApiClient apiClient = new ApiClient(context);
                        return apiClient.getOrderInfo(orderId);
                    }
                })
                .setResultCallback(new RequestManager.SimpleResponseCallback<OrderInfo>() {
                    @Override
                    public void onSuccess(StandardBaseResult<OrderInfo> orderInfoBaseResult) {
                        super.onSuccess(orderInfoBaseResult);
                        OrderInfo orderInfo = orderInfoBaseResult.getResult();
                        Account account = CorePlatform.getInstance().getCurrentAccount(context);
                        if (account != null) {
                            PayInfoSource payInfoSource = new PayInfoSource();
                            payInfoSource.setUserId(account.getUserId());
                            payInfoSource.setToken(account.getToken());
                            // Pays with the order id from the fetched OrderInfo, not the id that
                            // came from the QR result.
                            PayController.getInstance(context).payWithId(context, orderInfo.getOrderId(), payInfoSource, new BasePayer.PayCompleteListener() {
                                @Override
                                public void onPayComplete() {
                                    CorePlatform.getInstance().logout(context);
                                }
                            }, new BasePayer.PayResultListener() {
                                @Override
                                public void onPayResult(int retCode) {
                                    Logger.debug(TAG, "onPayOrderResult: code = " + retCode);
                                }
                            });
                        } else {
                            Logger.error(TAG, "checkChargeQR: current account is null");
                        }
                    }
                })
                .setUrl(ResourceUtil.getString(context, "lib_evdavan_loading"))
                .build();
        RequestManager.getInstance().request(context, networkRequest);
    }

    /**
     * Maps the failure to a callback error: server code 102 becomes 20002 with a
     * refresh-and-rescan message; any other code becomes -1 with the server message, or the
     * invalid-code string when that message is empty. For example code 5 with an empty message
     * gives (-1, lib_scan_invalid_code text). Each path then reports the failure.
     */
    @Override
    protected void onScanFailed(StandardBaseResult<?> result) {
        super.onScanFailed(result);
        final Context context = contextRef.get();
        if (context == null) {
            return;
        }
        // 1、扫码不成功需要提示用户扫描不成功，可能是错误的二维码。
        if (result.getCode() != 102) {
            // 2、扫码不成功需要提示用户扫描不成功，可能是错误的二维码。
            if (TextUtils.isEmpty(result.getMessage())) {
                if (callback != null) {
                    callback.onScanError(-1, ResourceUtil.getString(context, "lib_scan_invalid_code"));
                }
            } else {
                if (callback != null) {
                    callback.onScanError(-1, result.getMessage());
                }
            }
        } else {
            if (callback != null) {
                callback.onScanError(20002, ResourceUtil.getString(context, "lib_refresh_and_rescan"));
            }
        }
        reportScanFailure(result.getCode());
    }

    @Override
    protected void onCancelled(StandardBaseResult<?> result) {
    }

    /**
     * Only records the failure event; the callback is not told.
     */
    @Override
    protected void onScanError(StandardBaseResult<?> result) {
        reportScanFailure(result.getCode());
    }

    /**
     * Uses the base event params, which need no Context, plus the error code; the Context is
     * needed only for trackEvent, so nothing is sent once it is cleared.
     */
    private void reportScanFailure(int errorCode) {
        final Context context = contextRef.get();
        if (context == null) {
            return;
        }

        HashMap<String, String> params = CommonParams.getBaseEventParams();
        params.put("errorcode", String.valueOf(errorCode));
        EventTracker.getInstance().trackEvent(context, "scanFailOnMobileClient", params);
    }

    /**
     * Outcome receiver: onScanSuccess gets the parsed info for the three accepted types, and
     * onScanError gets 20001 for an unsupported type, 20002 for server code 102, or -1 for other
     * failures.
     */
    public interface ScanCodeCallback {

        void onScanSuccess(QrCodeInfo qrcodeInfo);

        void onScanError(int code, String message);
    }
}
