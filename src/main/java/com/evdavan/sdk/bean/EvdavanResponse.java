package com.evdavan.sdk.bean;

/**
 * Result handed to the lite API callers: the same code, message and result keys as
 * StandardBaseResult, whose result is the data.
 */
public class EvdavanResponse<T> extends StandardBaseResult<T> {

    public T getData() {
        return getResult();
    }
}
