package com.evdavan.sdk.floatwindow;

/**
 * One state of the float icon: what a first show, a drag and a release do in it.
 */
public interface FloatViewEventListener {

    void onInit();

    void onDrag();

    /**
     * @param tap true for a tap on the icon, false for the end of a drag
     */
    void onUp(boolean tap);
}
