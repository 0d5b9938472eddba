/*
 * Builds its view in code: an order summary, an Alipay button, and a web-pay button placed before
 * or after Alipay by the last saved pay type. Alipay asks the host OrderActivity to create the
 * order with pay type 6, then hands the returned pay string to AliPayPayer; success and failure
 * close the screen through deliverResult, while a pending answer only shows a toast. The web
 * button swaps in PayFragment, which creates its own order.
 */
package com.evdavan.pay.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdavan.pay.BasePayer;
import com.evdavan.pay.payment.AliPayPayer;
import com.evdavan.pay.payment.PayCallback;
import com.evdavan.pay.payment.PayPrefs;
import com.evdavan.pay.ui.pay.PayFragment;
import com.evdavan.sdk.bean.OrderInfo;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.util.ToastUtil;

/**
 * The native order page: shows the order and pays it with Alipay or on the pay page, the way used
 * last first. Arguments: order_amount, app_order, product_id.
 */
public class OrderFragment extends BaseFragment {

    /**
     * These values go to createOrder as payType, which saves them, and are compared with PayPrefs'
     * last pay type to order the buttons.
     */
    private static final int PAY_TYPE_ALIPAY = 6;
    private static final int PAY_TYPE_WEB = 1;

    private final AliPayPayer aliPayPayer = new AliPayPayer();

    @Override
    protected void onInitData() {
        setFragmentSize(SMALL_FRAGMENT_DIALOG);
    }

    @Override
    protected View onInitView(View rootView) {
        // Missing arguments fall back to an empty Bundle, so the summary is formatted with null
        // strings and an amount of 0 instead of throwing.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        LinearLayout layout = new LinearLayout(mActivity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView info = new TextView(mActivity);
        info.setText(getString(getResId("lib_pay_order_info", "string"), args.getString("product_id"),
                args.getString("app_order"), args.getInt("order_amount")));
        layout.addView(info);
        Button pay = new Button(mActivity);
        pay.setText(getResString("lib_pay_alipay"));
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payWithAlipay();
            }
        });
        layout.addView(pay);
        Button web = new Button(mActivity);
        web.setText(getResString("lib_pay_web"));
        web.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFragment(PayFragment.class, null);
            }
        });
        // The summary is child 0, so index 1 puts the web button above Alipay; any other saved
        // value puts it at index 2, after Alipay.
        layout.addView(web, PayPrefs.getInstance().getLastPayType(mActivity) == PAY_TYPE_WEB ? 1 : 2);
        return layout;
    }

    private void payWithAlipay() {
        // The cast requires the host to be OrderActivity or a subclass such as PayActivity.
        final OrderActivity host = (OrderActivity) mActivity;
        host.createOrder(PAY_TYPE_ALIPAY, new OrderActivity.OrderCallback() {
            @Override
            public void onSuccess(StandardBaseResult<OrderInfo> result) {
                // Runs only once the server has created the order; a failed creation has already
                // closed the screen through OrderCallback.
                aliPayPayer.pay2(result.getResult().getPayInfo(), host, new PayCallback() {
                    @Override
                    public void onSuccess(int payType) {
                        host.deliverResult(BasePayer.PAY_SUCCESS);
                    }

                    @Override
                    public void onFailure(int payType) {
                        host.deliverResult(BasePayer.PAY_FAILURE);
                    }

                    @Override
                    public void onPending(int payType, String resultStatus, String resultMessage) {
                        // Pending leaves the screen open, so the user can retry or close it, and
                        // closing is reported as cancelled by OrderActivity.onDestroy.
                        ToastUtil.show(host, host.getString(getResId("lib_pay_pending", "string"), resultMessage));
                    }
                });
            }
        });
    }
}
