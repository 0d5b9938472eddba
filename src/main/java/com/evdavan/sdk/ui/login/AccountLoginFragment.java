package com.evdavan.sdk.ui.login;

import android.support.annotation.NonNull;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.ui.ActivityContainer;
import com.evdavan.sdk.util.ViewInjector;

/**
 * The user-terms page shown before login. "sevice_terms_url" holds the terms as escaped HTML and
 * "sevice_terms_disagree_url" the text shown once the user disagrees. Agreeing resumes the login
 * through CorePlatform.onForeground; disagreeing a second time (or on the first time when there is
 * no disagree text) ends it through onBackground. Links open in the SDK web page.
 */
public class AccountLoginFragment extends ServiceTermsFragment {

    private String termsText;
    private String disagreeText;
    private boolean disagreeShown;

    @Override
    protected void onInitData() {
        super.onInitData();
        if (getArguments() != null) {
            termsText = getArguments().getString("sevice_terms_url");
            disagreeText = getArguments().getString("sevice_terms_disagree_url");
        }
    }

    @Override
    protected View onInitView(View root) {
        setBackgroundTransparent();
        View v = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_kind_tips"), null);
        // depth 2: the view fields are declared in ServiceTermsFragment
        ViewInjector.injectViews(this, v, 2);
        setupTermsText();
        return v;
    }

    @Override
    protected void setupTermsText() {
        showText(disagreeShown ? disagreeText : termsText);
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        gotoButton.setText(getResString("lib_serve_terms_agree"));
        cancelButton.setText(getResString("lib_serve_terms_disagree"));
        gotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CorePlatform.getInstance().onForeground();
                finishActivity();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (!disagreeShown && !TextUtils.isEmpty(disagreeText)) {
            disagreeShown = true;
            showText(disagreeText);
            return;
        }
        CorePlatform.getInstance().onBackground();
        finishActivity();
    }

    private void showText(String escapedHtml) {
        if (escapedHtml == null) {
            escapedHtml = "";
        }
        // The text arrives entity-escaped (&lt;p&gt;...), so it is decoded once before parsing.
        Spanned html = Html.fromHtml(Html.fromHtml(escapedHtml).toString());
        SpannableStringBuilder ssb = new SpannableStringBuilder(html);
        for (final URLSpan span : ssb.getSpans(0, ssb.length(), URLSpan.class)) {
            int start = ssb.getSpanStart(span);
            int end = ssb.getSpanEnd(span);
            ssb.removeSpan(span);
            ssb.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    startActivity(ActivityContainer.createWebIntent(mContext, span.getURL()));
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        termsTextView.setText(ssb);
    }
}
