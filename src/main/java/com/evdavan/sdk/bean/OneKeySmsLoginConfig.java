package com.evdavan.sdk.bean;

/**
 * The oneKeySmsLogin object of ServerConfig; the same JSON as OneKeySmsLogin.
 */
public class OneKeySmsLoginConfig extends OneKeySmsLogin {
}
