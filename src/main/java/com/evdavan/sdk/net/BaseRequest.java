package com.evdavan.sdk.net;

/**
 * A request descriptor that {@link RequestManager#request} runs.
 */
public abstract class BaseRequest extends CallState {
}
