package com.evdavan.pay.task;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * Background work with results on the main thread. A cancelled task gets onCancelled instead of
 * onPostExecute.
 */
public abstract class AsyncLoader<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * The pool that ResponseDialogCallback.execute() runs its requests on.
     */
    protected static Executor executor = THREAD_POOL_EXECUTOR;
}
