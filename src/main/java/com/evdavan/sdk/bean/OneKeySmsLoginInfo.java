package com.evdavan.sdk.bean;

/**
 * The parameters that switch the one-click (103) and one-key (101) auth channels on.
 */
public interface OneKeySmsLoginInfo {

    String getOneClickParam();

    String getOneKeyParam();
}
