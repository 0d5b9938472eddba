/*
 * Hosts a web page in a dialog and lets the page's script exchange a ticket result with native
 * code. newInstance parks the login data in the arguments, and onCreate reads it back.
 * onViewCreated configures the WebView, registers the bridge object and then loads the data's URL.
 * Results from the page go to the listener set through setListener and close the dialog, while
 * close requests only notify it. The inner clients drive the progress bar and swap the WebView for
 * an error layout when a load fails.
 */
package com.evdavan.sdk.ui.login;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.evdavan.sdk.base.BaseDialogFragment;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.bean.AppTicketRequest;
import com.evdavan.sdk.bean.TicketResult;
import com.evdavan.sdk.bean.WanmeiLoginData;
import com.evdavan.sdk.jsbridge.SliderCaptchaCallNative;
import com.evdavan.sdk.ui.view.webkit.HybridWebChromeClient;
import com.evdavan.sdk.ui.view.webkit.HybridWebViewClient;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.ResourceUtil;
import com.evdavan.sdk.util.ViewInjector;

public class SliderCaptchaDialog extends BaseDialogFragment {

    @ViewMapping(str_ID = "lib_webview")
    private WebView webView;

    @ViewMapping(str_ID = "lib_webview_progressbar")
    public ProgressBar progressBar;

    @ViewMapping(str_ID = "Lib_net_error_layout")
    protected View networkErrorLayout;

    /**
     * Taken from getActivity in onCreateView, which runs before onViewCreated, so it is set by the
     * time the web clients and bridge are built.
     */
    private Context context;
    /**
     * Supplies the page URL plus the app id and ticket handed to the bridge.
     */
    private WanmeiLoginData loginData;
    /**
     * May stay null; each bridge callback checks it before forwarding.
     */
    private SliderCaptchaListener listener;

    public interface SliderCaptchaListener {
        void onResult(TicketResult ticketResult);

        void onClose();
    }

    /**
     * The context is only used to look up the dialog style. The data travels in the arguments
     * bundle, so a recreated fragment can read it again in onCreate.
     */
    public static SliderCaptchaDialog newInstance(Context context, WanmeiLoginData data) {
        SliderCaptchaDialog dialog = new SliderCaptchaDialog();
        dialog.setStyle(STYLE_NORMAL, ResourceUtil.getStyleId(context, "LibDialog"));
        Bundle bundle = new Bundle();
        bundle.putParcelable("login_data", data);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            loginData = getArguments().getParcelable("login_data");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();
        try {
            View layout = inflater.inflate(ResourceUtil.getLayoutId(context, "lib_dialog_slider_captcha"), null);
            return layout;
        } catch (Exception e) {
            Logger.error("SliderCaptchaDialogFragment", "onCreateView: ", e);
            dismiss();
            return null;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewInjector.injectViews(this, view);
        WebSettings settings = webView.getSettings();
        // JavaScript must be on for the bridge, and LOAD_NO_CACHE makes each opening fetch the
        // page again.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Registered before loadUrl because an interface added to a WebView is only visible to
        // pages loaded after the call.
        addJsBridge();
        webView.setWebViewClient(new SliderCaptchaWebViewClient(context));
        webView.setWebChromeClient(new SliderCaptchaWebChromeClient(context));
        webView.loadUrl(loginData.getUrl());
    }

    private void addJsBridge() {
        AppTicketRequest appTicketRequest = new AppTicketRequest(loginData.getAppId(), loginData.getTicket());
        SliderCaptchaCallNative.SliderCaptchaCallback callback = new SliderCaptchaCallNative.SliderCaptchaCallback() {

            @Override
            public void onResult(TicketResult ticketResult) {
                if (listener != null) {
                    listener.onResult(ticketResult);
                }
                // A result both notifies the listener and closes the dialog. onClose below only
                // notifies, and leaves closing to the listener.
                dismiss();
            }

            @Override
            public void onCallback(String functionName, String argument) {
                // Builds a call back into the page; for example, functionName "done" with argument
                // "1" produces "javascript:done(1)".
                evaluateScript(String.format("javascript:%s(%s)", functionName, argument));
            }

            @Override
            public void onClose() {
                if (listener != null) {
                    listener.onClose();
                }
            }

        };
        webView.addJavascriptInterface(new SliderCaptchaCallNative(context, appTicketRequest, callback), "sliderCaptcha");
    }

    @SuppressLint("ObsoleteSdkInt")
    private void evaluateScript(String script) {
        // Below KitKat there is no evaluateJavascript, so the script is run by loading it as a
        // URL.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.loadUrl(script);
        } else {
            webView.evaluateJavascript(script, null);
        }
    }

    public void setListener(SliderCaptchaListener listener) {
        this.listener = listener;
    }

    private class SliderCaptchaWebViewClient extends HybridWebViewClient {

        /**
         * Set by every error callback and never cleared here, so once set, onPageFinished keeps
         * the error layout showing.
         */
        private boolean hasError = false;

        protected SliderCaptchaWebViewClient(Context context) {
            super(context);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            progressBar.setVisibility(View.GONE);
            if (!hasError) {
                networkErrorLayout.setVisibility(View.GONE);
                SliderCaptchaDialog.this.webView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // From API 23 errors are handled by the request-based overload below, so this legacy
            // callback only reacts on older versions.
            if (Build.VERSION.SDK_INT >= 23) return;
            showErrorView();
            hasError = true;
        }

        @TargetApi(21)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            showErrorView();
            hasError = true;
        }

        @TargetApi(21)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Failures on the main page or on any subresource show the error layout; only a failed
            // favicon request is just logged.
            if (request.isForMainFrame()) {
                showErrorView();
                hasError = true;
            } else if (request.getUrl().getPath().endsWith("/favicon.ico")) {
                Logger.warn("SliderCaptchaDialogFragment", "favicon.ico onReceivedHttpError" + errorResponse.getStatusCode() + errorResponse.getReasonPhrase());
            } else {
                showErrorView();
                hasError = true;
            }
            super.onReceivedHttpError(view, request, errorResponse);
        }

        protected void showErrorView() {
            networkErrorLayout.setVisibility(View.VISIBLE);
            SliderCaptchaDialog.this.webView.setVisibility(View.GONE);
        }
    }

    private class SliderCaptchaWebChromeClient extends HybridWebChromeClient {

        public SliderCaptchaWebChromeClient(Context context) {
            super(context);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Mirrors the 0 to 100 load progress onto the bar that onPageStarted shows and
            // onPageFinished hides.
            progressBar.setProgress(newProgress);
        }
    }
}
