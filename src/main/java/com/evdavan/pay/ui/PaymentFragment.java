/*
 * Shows a full-size WebView with JavaScript enabled and loads the URL from its arguments;
 * subclasses such as PayFragment may set orderId and load a page themselves. Back first walks the
 * WebView history; at its start, an orderId of 0 reports cancelled at once, otherwise the host
 * asks the server and delivers success or cancel.
 */
package com.evdavan.pay.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evdavan.pay.BasePayer;
import com.evdavan.sdk.bean.OrderInfo;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.view.webkit.HybridWebChromeClient;

/**
 * The pay server's web page for an order (arguments "url" and "evdavanOrderId"). Leaving it asks
 * the server whether the order was paid: paid is success, unpaid is cancelled.
 */
public class PaymentFragment extends BaseFragment {

    protected WebView webView;
    protected long orderId;

    @Override
    protected void onInitData() {
        setFragmentSize(FULL_FRAGMENT_DIALOG);
    }

    @Override
    protected View onInitView(View rootView) {
        webView = new WebView(mActivity);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing it
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new HybridWebChromeClient(mActivity));
        return webView;
    }

    @Override
    protected void onInitViewData() {
        Bundle args = getArguments();
        // Without a url the page stays blank and orderId stays 0.
        if (args != null && args.getString("url") != null) {
            orderId = args.getLong("evdavanOrderId");
            webView.loadUrl(args.getString("url"));
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        final OrderActivity host = (OrderActivity) mActivity;
        if (orderId == 0) {
            host.deliverResult(BasePayer.PAY_CANCEL);
            return;
        }
        // Query failures go through OrderCallback, which delivers failure.
        host.queryOrder(orderId, new OrderActivity.OrderCallback() {
            @Override
            public void onSuccess(StandardBaseResult<OrderInfo> result) {
                host.deliverResult(result.getResult().isPaid() ? BasePayer.PAY_SUCCESS : BasePayer.PAY_CANCEL);
            }
        });
    }
}
