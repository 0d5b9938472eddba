package com.evdavan.pay.payment;

/**
 * Outcome of one payment; payType names the way it was paid (6 for Alipay).
 */
public interface PayCallback {
    void onSuccess(int payType);

    void onFailure(int payType);

    void onPending(int payType, String resultStatus, String resultMessage);
}
