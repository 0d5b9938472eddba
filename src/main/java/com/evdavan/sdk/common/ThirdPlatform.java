package com.evdavan.sdk.common;

/**
 * Third-party login platforms.
 */
public enum ThirdPlatform {
    WEIXIN,
    QQ,
    SINA,
    TAPTAP
}
