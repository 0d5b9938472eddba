package com.evdavan.sdk.bean;

/**
 * Float button styles: 1 horizontal, 2 vertical, 3 small.
 */
public class FloatViewType {

    public static short getDefaultFloatViewType() {
        return 1;
    }
}
