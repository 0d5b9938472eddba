/*
 * Dialog fragment that shows a terms page in a WebView with agree and disagree buttons. Each
 * button notifies FaceTermsClickListener, if one is set, and then dismisses the dialog.
 * newInstance stores the URL in the arguments and applies the LibDialog style. onCreate reads the
 * URL back, onCreateView inflates the layout, and setupViews binds the annotated fields through
 * ViewInjector and loads the page, using a built-in address when the URL is blank. Links tapped
 * inside the page open as a separate web page, and on a configuration change the content view is
 * rebuilt inside the same dialog.
 */
package com.evdavan.sdk.ui.login;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.evdavan.sdk.SdkConfig;
import com.evdavan.sdk.base.BaseDialogFragment;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.ui.ActivityContainer;
import com.evdavan.sdk.ui.BaseWebViewClient;
import com.evdavan.sdk.ui.view.TitleSampleLayout;
import com.evdavan.sdk.util.DensityUtil;
import com.evdavan.sdk.util.ResourceUtil;
import com.evdavan.sdk.util.ViewInjector;

public class FacialTermsDialog extends BaseDialogFragment {


    @ViewMapping(str_ID = "title_layout")
    private TitleSampleLayout titleLayout;//title布局
    @ViewMapping(str_ID = "webview")
    private WebView webView;//条款网页内容
    @ViewMapping(str_ID = "btn_positive")
    private Button agreeBtn;//同意按钮
    @ViewMapping(str_ID = "btn_negative")
    private Button disAgreeBtn;//不同意按钮

    private String termsUrl;

    private FaceTermsClickListener termsListener;

    /**
     * The URL travels in the arguments bundle, which the fragment framework restores when it
     * recreates the fragment.
     */
    public static FacialTermsDialog newInstance(Context context, String termsUrl) {
        FacialTermsDialog dialog = new FacialTermsDialog();
        Bundle args = new Bundle();
        args.putString("terms_url", termsUrl);
        dialog.setArguments(args);
        // The style has to be set before the dialog is created, which is why it is applied here.
        dialog.setStyle(STYLE_NORMAL, ResourceUtil.getStyleId(context, "LibDialog"));
        return dialog;
    }

    /**
     * Kept only in a field. Both buttons check it for null, so without a listener a tap just
     * dismisses.
     */
    public void setTermsListener(FaceTermsClickListener termsListener) {
        this.termsListener = termsListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments termsUrl stays null, and setupViews then falls back to the default
        // page.
        if (getArguments() != null) {
            termsUrl = getArguments().getString("terms_url");
        }
    }

    private Context mContext;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // setupViews reads mContext, so onCreateView must run before it; onConfigurationChanged
        // keeps that order.
        mContext = getActivity();
        DensityUtil.setupDialog(getDialog());
        if (SdkConfig.getInstance().shouldShowFastLogin(mContext)) {
            DensityUtil.adaptWindow(getDialog().getWindow());
        }
        View dialogView = inflater.inflate(ResourceUtil.getLayoutId(mContext, "lib_dialog_facial_terms"), null);
        return dialogView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    private void setupViews(View view) {
        final Dialog dialog = getDialog();
        // Taps outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);
        // Must come before any use of titleLayout, webView, agreeBtn or disAgreeBtn, which are
        // only filled in here.
        ViewInjector.injectViews(this, view);
        // The page is fetched fresh rather than served from the WebView cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        titleLayout.setReturnListener(null);
        titleLayout.showSolidLine();
        titleLayout.setTitle(ResourceUtil.getString(mContext, "lib_tips_title"));
        webView.setWebViewClient(new TermsWebViewClient(mContext));
        // Null and empty strings both fall back to the built-in page.
        if (TextUtils.isEmpty(termsUrl)) {
            termsUrl = "https://safestatic.games.sdk-vendor.example/facial/facecontract.html";
        }
        webView.loadUrl(termsUrl);
        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (termsListener != null) {
                    termsListener.onAgree(v);
                }
                // The listener runs before dismiss in both buttons.
                dismiss();
            }
        });
        disAgreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (termsListener != null) {
                    termsListener.onDisagree(v);
                }
                dismiss();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Clears the existing content, runs onCreateView again, which also reapplies the window
        // setup for the new configuration, rebinds everything through setupViews and adds the new
        // view back. The dialog stays open while this happens.
        ViewGroup parent = (ViewGroup) getView();
        if (parent != null) {
            parent.removeAllViewsInLayout();
            View v = onCreateView(getActivity().getLayoutInflater(), parent, null);
            setupViews(v);
            parent.addView(v);
        }
    }

    /**
     * Every URL that BaseWebViewClient passes to urlIntercept opens in a separate web page titled
     * with lib_tips_title. Returning true reports that the URL was handled.
     */
    private static class TermsWebViewClient extends BaseWebViewClient {
        private final Context mContext;

        private TermsWebViewClient(Context context) {
            super(context);
            this.mContext = context;
        }

        @Override
        public boolean urlIntercept(WebView webView, String url) {
            ActivityContainer.startWebPage(mContext, ResourceUtil.getString(mContext, "lib_tips_title"), url);
            return true;
        }
    }
}
