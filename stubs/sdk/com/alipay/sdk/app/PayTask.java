// Stand-in for Alipay's pay SDK (com.alipay.sdk.app). Billing: every payment answers unpaid, cancelled by
// the user (status 6001), unless a test's own call to setNextResult gave the next payment's result.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicReference;

public class PayTask {

    private static final String CANCELLED = "resultStatus={6001};memo={cancelled by the user};result={}";
    private static final AtomicReference<String> nextResult = new AtomicReference<>();

    public PayTask(Activity activity) {
    }

    // For tests: the raw result, "resultStatus={..};memo={..};result={..}", that the next pay returns.
    public static void setNextResult(String result) {
        nextResult.set(result);
    }

    public String pay(String orderInfo, boolean showLoading) {
        String result = nextResult.getAndSet(null);
        return result != null ? result : CANCELLED;
    }
}
