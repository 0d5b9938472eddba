/*
 * onInitData reads the URL, the title and the button flags from the arguments before the title and
 * view are built. The view step then inflates the layout, binds the annotated views, sets up the
 * buttons and starts loading. PageClient and PageChromeClient share the fragment's views: the
 * progress bar follows the page's start, progress and finish, and a main-frame error recorded
 * during a load swaps the page for the error layout when the load finishes.
 */
package com.evdavan.sdk.ui.game;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.annotation.ViewMappingLimit;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.view.webkit.HybridWebChromeClient;
import com.evdavan.sdk.ui.view.webkit.HybridWebViewClient;
import com.evdavan.sdk.util.ViewInjector;

/**
 * Full-screen web page for "extra_url_to_load". The "extra_wether_*" arguments show the title bar
 * and the refresh and back/forward buttons; the title is "extra_web_title" or the page's own.
 * Back goes back in the page history first.
 */
@ViewMappingLimit
public class GameSupportWebviewFragment extends BaseFragment {

    /**
     * Bound by ViewInjector.injectViewsToLimit in onInitView from these id names; setupButtons
     * checks the button fields for null.
     */
    @ViewMapping(str_ID = "lib_webview")
    protected WebView webView;
    @ViewMapping(str_ID = "lib_webview_progressbar")
    protected ProgressBar progressBar;
    @ViewMapping(str_ID = "Lib_net_error_layout")
    protected View networkErrorLayout;
    @ViewMapping(str_ID = "lib_web_refresh")
    protected View refreshButton;
    @ViewMapping(str_ID = "lib_web_previous")
    protected View previousButton;
    @ViewMapping(str_ID = "lib_web_next")
    protected View nextButton;

    protected String url;
    private String title;
    private boolean showTitle;
    private boolean showRefresh;
    private boolean showNextPrevious;

    @Override
    protected void onInitData() {
        super.onInitData();
        setFragmentSize(FULL_FRAGMENT_DIALOG);
        if (getArguments() != null) {
            url = getArguments().getString("extra_url_to_load");
            title = getArguments().getString("extra_web_title");
            // All three flags default to false, so arguments without them give a page with no
            // title and no buttons.
            showTitle = getArguments().getBoolean("extra_wether_show_web_title", false);
            showRefresh = getArguments().getBoolean("extra_wether_show_refresh_button", false);
            showNextPrevious = getArguments().getBoolean("extra_wether_show_next_previous_button", false);
        }
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        // The isShowTitle argument is ignored; the extra decides what is passed to the base class.
        super.onInitTitle(showTitle);
        // When there is no explicit title, PageChromeClient fills it in later from the page's own
        // title.
        if (showTitle && title != null) {
            mTitleLayout.setTitle(title);
        }
    }

    @Override
    protected View onInitView(View rootView) {
        setBackgroundWhite();
        View v = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_game_support_webview"), null);
        // Injection has to run before setupButtons and the settings calls, because both read the
        // bound fields.
        ViewInjector.injectViewsToLimit(this, v);
        setupButtons();
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are switched on for every page this fragment loads.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new PageChromeClient());
        // Nothing is loaded when the URL is missing or empty, so the WebView stays blank.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
        return v;
    }

    private void setupButtons() {
        // A button keeps its layout visibility unless its view exists and its flag is set.
        if (refreshButton != null && showRefresh) {
            refreshButton.setVisibility(View.VISIBLE);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.reload();
                }
            });
        }
        // Both the back and forward views must exist for either of them to be shown or wired.
        if (previousButton != null && nextButton != null && showNextPrevious) {
            previousButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    }
                }
            });
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webView.canGoForward()) {
                        webView.goForward();
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // The null check covers a back press that arrives while no WebView is bound.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed after the base teardown and must not be used after this.
        if (webView != null) {
            webView.destroy();
        }
    }

    private class PageClient extends HybridWebViewClient {
        /**
         * Per-load flag: cleared when each page starts, set by main-frame errors and read when the
         * page finishes.
         */
        private boolean hasError;

        PageClient() {
            super(mContext);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Example: after a failed load the user taps refresh; the reload's start clears the
            // flag, so a successful reload shows the page again.
            hasError = false;
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            // The error layout and the WebView swap visibility each time a page finishes loading.
            networkErrorLayout.setVisibility(hasError ? View.VISIBLE : View.GONE);
            webView.setVisibility(hasError ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only main-frame failures count; an error on an image or script leaves the page
            // visible.
            if (request.isForMainFrame()) {
                hasError = true;
            }
        }
    }

    private class PageChromeClient extends HybridWebChromeClient {

        PageChromeClient() {
            super(mContext);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // newProgress runs from 0 to 100 and is passed to the bar unchanged.
            progressBar.setProgress(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String pageTitle) {
            super.onReceivedTitle(view, pageTitle);
            // The page's title is used only when the title bar is enabled, no explicit title was
            // given and the title layout exists.
            if (showTitle && title == null && mTitleLayout != null) {
                mTitleLayout.setTitle(pageTitle);
            }
        }
    }
}
