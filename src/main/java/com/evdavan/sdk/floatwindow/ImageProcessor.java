package com.evdavan.sdk.floatwindow;

import android.graphics.Bitmap;

/**
 * Turns the logo bitmap into the picture the icon shows while it rests against the edge.
 */
public final class ImageProcessor {

    private ImageProcessor() {
    }

    public interface Callback {
        Bitmap process(Bitmap src);
    }
}
