package com.evdavan.sdk.bean;

/**
 * App id and key of the carrier one-key login, read from the server's oneKeySmsLogin config.
 */
public interface AdConfig {

    String getAppId();

    String getAppKey();
}
