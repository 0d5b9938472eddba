package com.evdavan.sdk.common;

/**
 * How a login verification code is delivered.
 */
public enum CaptchaType {
    SMS,
    VOICE
}
