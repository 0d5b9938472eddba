package com.evdavan.pay.ui.pay;

import com.evdavan.pay.PayController;
import com.evdavan.pay.support.UrlBuilder;
import com.evdavan.pay.ui.OrderActivity;
import com.evdavan.pay.ui.PaymentFragment;
import com.evdavan.sdk.bean.OrderInfo;
import com.evdavan.sdk.bean.StandardBaseResult;

/**
 * The web pay page for the order PayController holds (no native pay, e.g. QR code pay mode or an
 * emulator): creates the order on the pay server, then shows its page.
 */
public class PayFragment extends PaymentFragment {

    private static final int PAY_TYPE_WEB = 1;

    @Override
    protected void onInitViewData() {
        final OrderActivity host = (OrderActivity) mActivity;
        host.createOrder(PAY_TYPE_WEB, new OrderActivity.OrderCallback() {
            @Override
            public void onSuccess(StandardBaseResult<OrderInfo> result) {
                orderId = result.getResult().getOrderId();
                webView.loadUrl(new UrlBuilder(host).build(PayController.getInstance(host).getAppId(), orderId));
            }
        });
    }
}
