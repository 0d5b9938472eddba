package com.evdavan.pay.async;

/**
 * The same loader under the package name ChatMessageFragment imports.
 */
public abstract class AsyncLoader<Params, Progress, Result> extends com.evdavan.pay.task.AsyncLoader<Params, Progress, Result> {
}
