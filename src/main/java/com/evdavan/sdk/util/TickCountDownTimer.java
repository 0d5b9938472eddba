/*
 * Counts down to a deadline on the elapsed-realtime clock, calling onTick about every
 * countDownInterval and onFinish once time runs out. start() stores the deadline and posts a
 * message. Each handled message reschedules itself until the deadline passes or cancel() sets the
 * flag, both under the object's lock. The handler is bound to the looper of the thread that
 * constructs the timer, so callbacks run on that thread.
 */
package com.evdavan.sdk.util;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class TickCountDownTimer {

    private final long millisInFuture;

    private final long countDownInterval;

    private long stopTimeMillis;

    private boolean cancelled = false;

    public TickCountDownTimer(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    public final synchronized void cancel() {
        // Removing queued messages stops future ticks, and the flag also stops a message already
        // being dispatched.
        cancelled = true;
        handler.removeMessages(MSG);
    }

    public final synchronized TickCountDownTimer start() {
        cancelled = false;
        // A non-positive duration finishes at once on the calling thread, with no onTick.
        if (millisInFuture <= 0) {
            onFinish();
            return this;
        }
        stopTimeMillis = SystemClock.elapsedRealtime() + millisInFuture;
        handler.sendMessage(handler.obtainMessage(MSG));
        return this;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    private static final int MSG = 1;

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            synchronized (TickCountDownTimer.this) {
                if (cancelled) {
                    return;
                }

                final long millisLeft = stopTimeMillis - SystemClock.elapsedRealtime();

                if (millisLeft <= 0) {
                    onFinish();
                } else if (millisLeft < countDownInterval) {
                    sendMessageDelayed(obtainMessage(MSG), millisLeft);
                } else {
                    long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(millisLeft);

                    long delay = lastTickStart + countDownInterval - SystemClock.elapsedRealtime();
                    while (delay < 0) delay += countDownInterval;

                    sendMessageDelayed(obtainMessage(MSG), delay);
                }
            }
        }
    };
}
