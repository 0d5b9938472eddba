/*
 * Runs an Alipay PayTask on a background thread and hands its raw result string back to the main
 * thread. There it is parsed and routed to a PayCallback as success, failure or pending.
 */
package com.evdavan.pay.payment;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.alipay.sdk.app.PayTask;
import com.evdavan.pay.bean.PayResult;
import com.evdavan.pay.support.AliPayResultParser;
import com.evdavan.sdk.util.Logger;

public class AliPayPayer {

    private final int msgWhat = 1000;
    /**
     * Bound to the main looper so callbacks run on the UI thread; a null parse result is dropped
     * without any callback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == msgWhat) {
                PayResult payResult = AliPayResultParser.parse(msg.obj.toString());
                if (payResult != null) {
                    Logger.d("AliPaySecurePayer", "handleMessage: " + payResult);
                    if (payResult.isSuccess()) {
                        if (callback != null) callback.onSuccess(6);
                    } else {
                        if (payResult.isFailure()) {
                            if (callback != null)
                                callback.onFailure(6);
                        } else {
                            // A result that is neither success nor failure counts as pending and
                            // passes on the raw status and message.
                            if (callback != null)
                                callback.onPending(6, payResult.getResultStatus(), payResult.getResultMessage());
                        }
                    }
                }
            }
        }
    };

    /**
     * Overwritten by every pay2 call, and the handler reads it when the message arrives, so
     * overlapping payments all report to the latest callback.
     */
    private PayCallback callback;

    public void pay2(String orderInfo, final Activity activity, PayCallback callback) {
        this.callback = callback;
        final String orderInfo0 = orderInfo;
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // PayTask.pay blocks until the payment flow ends, which is why it runs on its own
                // thread rather than the caller's.
                PayTask alipay = new PayTask(activity);
                String result = alipay.pay(orderInfo0, true);
                Message msg = new Message();
                msg.what = msgWhat;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
