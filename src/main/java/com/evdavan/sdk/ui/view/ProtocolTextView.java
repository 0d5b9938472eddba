/*
 * At construction, builds one spannable string: a prefix, the first title as a link, a joining
 * word, and the second title as a link. Each title is passed through a shared format string. Each
 * link's span holds its own URL and reads the listener only when tapped, so a listener set after
 * construction still takes effect.
 */
package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.evdavan.sdk.util.ResourceUtil;

/**
 * The "I agree to the user agreement and the privacy policy" line. Both titles are links; a tap
 * hands the document's URL to the listener.
 */
public class ProtocolTextView extends TextView {

    public interface OnProtocolClickListener {
        void onProtocolClick(String url);
    }

    /**
     * Handed to the listener when the first link is tapped; the view does not open it itself.
     */
    private static final String AGREEMENT_URL = "https://www.sdk-vendor.example/safestatic/contract.html";
    private static final String PRIVACY_URL = "https://www.sdk-vendor.example/safestatic/privacy.html";

    private OnProtocolClickListener protocolClickListener;

    public ProtocolTextView(Context context) {
        this(context, null);
    }

    public ProtocolTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Hides the press highlight that LinkMovementMethod paints over a tapped span.
        setHighlightColor(Color.TRANSPARENT);
        // Without a movement method, the ClickableSpans never receive taps.
        setMovementMethod(LinkMovementMethod.getInstance());
        setText(buildText(context));
    }

    public void setProtocolClickListener(OnProtocolClickListener listener) {
        protocolClickListener = listener;
    }

    private SpannableStringBuilder buildText(Context context) {
        // One format string is shared by both titles and filled once for each.
        String titleFormat = ResourceUtil.getString(context, "lib_title_number");
        SpannableStringBuilder builder = new SpannableStringBuilder(
                ResourceUtil.getString(context, "lib_protocol_content_prefix"));
        appendLink(builder, String.format(titleFormat,
                ResourceUtil.getString(context, "lib_wanmei_user_agreement")), AGREEMENT_URL);
        builder.append(ResourceUtil.getString(context, "lib_protocol_and"));
        appendLink(builder, String.format(titleFormat,
                ResourceUtil.getString(context, "lib_wanmei_personal_information_policy")), PRIVACY_URL);
        return builder;
    }

    private void appendLink(SpannableStringBuilder builder, String title, final String url) {
        // The start is taken before the append, so the span covers exactly the appended title;
        // EXCLUSIVE_EXCLUSIVE keeps text later inserted at either edge outside the link.
        int start = builder.length();
        builder.append(title);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (protocolClickListener != null) {
                    protocolClickListener.onProtocolClick(url);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                // Underline is off, and the link color is looked up from resources each time the
                // span is drawn.
                ds.setColor(ResourceUtil.getColor(getContext(), "evdavan_login_privacy_link_text_color"));
            }
        }, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
