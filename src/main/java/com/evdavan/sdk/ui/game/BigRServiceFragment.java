package com.evdavan.sdk.ui.game;

/**
 * The big-R (key account) service page: the SDK web page opened on the cached service URL.
 */
public class BigRServiceFragment extends GameSupportWebviewFragment {
}
