package com.evdavan.sdk.lite.params;

/**
 * The kind of account authentication: by the bound phone or by identity (face).
 */
public enum AuthType {
    MOBILE,
    IDENTITY
}
