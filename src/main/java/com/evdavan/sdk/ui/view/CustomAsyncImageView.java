package com.evdavan.sdk.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evdavan.sdk.net.ImageLoader;

/**
 * Head image loaded from a URL through ImageLoader's head cache. An empty URL keeps the image
 * already set (e.g. a built-in avatar).
 */
public class CustomAsyncImageView extends ImageView {

    public CustomAsyncImageView(Context context) {
        super(context);
    }

    public CustomAsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param fetch false while the list flings: only a cached image is shown, nothing is
     *              downloaded
     */
    public void setUrl(String url, boolean fetch) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        ImageLoader.getInstance(getContext()).showHeadImageOrFetch(this, url, fetch);
    }
}
