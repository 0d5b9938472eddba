package com.evdavan.sdk.ui.view.webkit;

import android.content.Context;

import com.evdavan.sdk.ui.BaseWebViewClient;

/**
 * WebViewClient of the hybrid pages, the counterpart of HybridWebChromeClient; pages load in the
 * WebView itself.
 */
public class HybridWebViewClient extends BaseWebViewClient {

    public HybridWebViewClient(Context context) {
        super(context);
    }
}
