// Stand-in for the QQ Connect SDK: why a login failed.
package com.tencent.tauth;

public class UiError {
    public final String errorDetail;

    public UiError(String errorDetail) {
        this.errorDetail = errorDetail;
    }
}
