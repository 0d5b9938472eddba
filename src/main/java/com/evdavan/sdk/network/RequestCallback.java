package com.evdavan.sdk.network;

import com.evdavan.sdk.lite.EvdavanResponseCallback;

/**
 * Same shape as the lite {@link EvdavanResponseCallback}: onSuccess(T), onFail(code, message).
 */
public interface RequestCallback<T> extends EvdavanResponseCallback<T> {
}
