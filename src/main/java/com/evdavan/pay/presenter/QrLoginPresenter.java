package com.evdavan.pay.presenter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evdavan.pay.bean.QrLoginResult;
import com.evdavan.pay.task.AsyncLoader;
import com.evdavan.sdk.bean.StandardBaseResult;
import com.evdavan.sdk.net.ApiClient;

/**
 * Follows a login QR code shown on this device: asks the server for its status every two seconds
 * and reports each change on the main thread, until the code expires or its login is confirmed.
 */
public class QrLoginPresenter {

    public enum State {
        INIT, WAITING, EXPIRED, SCANNED, LOGIN_SUCCESS
    }

    public interface StateListener {
        void onStateChanged(State state, QrLoginResult result);
    }

    private static final long INTERVAL_MS = 2000;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private StateListener listener;
    private State state = State.INIT;
    private String qrValue;
    /**
     * Grows at every start and stop, so an answer to an earlier round is dropped.
     */
    private int round;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            query(round, qrValue);
        }
    };

    /**
     * type: the kind of code shown; 0 when unknown.
     */
    public QrLoginPresenter(Context context, int type) {
        this.context = context.getApplicationContext();
    }

    public void setListener(StateListener listener) {
        this.listener = listener;
    }

    public void startPolling(Context context, String qrValue) {
        stop();
        this.qrValue = qrValue;
        state = State.INIT;
        handler.post(poll);
    }

    public void stop() {
        round++;
        handler.removeCallbacks(poll);
    }

    /**
     * Tells the listener, if one is set, even when the state does not change.
     */
    public void updateState(State state, QrLoginResult result) {
        this.state = state;
        if (listener != null) {
            listener.onStateChanged(state, result);
        }
    }

    private void query(final int expected, final String value) {
        new AsyncLoader<Void, Void, StandardBaseResult<QrLoginResult>>() {
            @Override
            protected StandardBaseResult<QrLoginResult> doInBackground(Void... params) {
                return new ApiClient(context).queryQrLoginState(value);
            }

            @Override
            protected void onPostExecute(StandardBaseResult<QrLoginResult> answer) {
                if (expected != round) {
                    return;
                }
                State next = toState(answer);
                if (next != null && next != state) {
                    updateState(next, answer.getResult());
                }
                if (expected == round && next != State.EXPIRED && next != State.LOGIN_SUCCESS) {
                    handler.postDelayed(poll, INTERVAL_MS);
                }
            }
        }.execute();
    }

    /**
     * Null when the server could not be reached: the next round asks again. A code the server
     * refuses counts as expired, since it can never log in.
     */
    private static State toState(StandardBaseResult<QrLoginResult> answer) {
        if (answer == null || answer.getCode() == -1) {
            return null;
        }
        QrLoginResult result = answer.getResult();
        if (answer.getCode() != 0 || result == null) {
            return State.EXPIRED;
        }
        switch (result.getStatus()) {
            case QrLoginResult.STATUS_WAITING:
                return State.WAITING;
            case QrLoginResult.STATUS_SCANNED:
                return State.SCANNED;
            case QrLoginResult.STATUS_CONFIRMED:
                return result.getTicket() == null ? State.EXPIRED : State.LOGIN_SUCCESS;
            default:
                return State.EXPIRED;
        }
    }
}
