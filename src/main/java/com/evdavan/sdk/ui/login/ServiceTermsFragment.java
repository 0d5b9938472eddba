/*
 * Shows a terms notice taken from the sevice_terms_url argument in a large cornered dialog. If the
 * text holds an "https" to "index" range, that range is coloured and the go button opens it
 * through ActivityContainer.createWebIntent. Otherwise the go button is hidden and the text is
 * shown plain. Cancel finishes the hosting activity.
 */
package com.evdavan.sdk.ui.login;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.ui.ActivityContainer;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.util.DrawableUtil;
import com.evdavan.sdk.util.ViewInjector;

public class ServiceTermsFragment extends BaseFragment {

    @ViewMapping(str_ID = "lib_textview")
    protected TextView termsTextView;
    @ViewMapping(str_ID = "lib_btn_cancel")
    protected Button cancelButton;
    @ViewMapping(str_ID = "lib_btn_goto")
    protected Button gotoButton;
    /**
     * Holds the whole notice text, not only a link; setupTermsText cuts the link out of it.
     */
    private String termsUrl = null;

    @Override
    protected void onInitData() {
        super.onInitData();
        setFragmentSize(BIG_FRAGMENT_DIALOG_CORNERS);
        if (getArguments() != null) {
            termsUrl = getArguments().getString("sevice_terms_url", null);
        }
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        // true is always passed, whatever isShowTitle is. The left arrow is then hidden, so the
        // title has no back affordance.
        super.onInitTitle(true);
        hideTitleLeftArrow();
        showSolidLine();
        mTitleLayout.setTitle(getResString("lib_serve_terms_tips"));
    }

    protected void setupTermsText() {
        // The link runs from the first "https" to the end of the first "index". Example: with
        // "https" at 4 and "index" at 14, the substring and the coloured span both cover
        // characters 4 up to 19 exclusive.
        int start = termsUrl.indexOf("https");
        int end = termsUrl.indexOf("index");
        if (start != -1 && end != -1) {
            final String link = termsUrl.substring(start, end + "index".length());
            SpannableStringBuilder ssb = new SpannableStringBuilder(termsUrl);
            ssb.setSpan(new ForegroundColorSpan(DrawableUtil.getColor(mContext, "evdavan_login_privacy_link_text_color")),
                    start, end + "index".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            termsTextView.setText(ssb);
            gotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(ActivityContainer.createWebIntent(mContext, link));
                }
            });
        } else {
            // Without both markers there is no link to open, so the go button is removed from the
            // layout.
            gotoButton.setVisibility(View.GONE);
            termsTextView.setText(termsUrl);
        }
        // This colour applies to the whole text; the ForegroundColorSpan set above still wins over
        // it for the link range.
        termsTextView.setTextColor(DrawableUtil.getColor(mContext, "evdavan_login_privacy_text_color"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the whole hosting activity rather than going back a page.
                finishActivity();
            }
        });
    }

    @Override
    protected View onInitView(View root) {
        setBackgroundTransparent();
        View v = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_kind_tips"), null);
        ViewInjector.injectViews(this, v);
        // setupTermsText uses the injected views, so it must run after injection.
        setupTermsText();
        return v;
    }
}
