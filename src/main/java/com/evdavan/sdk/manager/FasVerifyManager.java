package com.evdavan.sdk.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.wpsdk.fas.ui.FaceActivity;

/**
 * Face capture through the face SDK (com.wpsdk.fas), for a facial ticket. startDetect shows the SDK's capture page, FaceActivity, started with the ticket as extra "token".
 * The page answers once with a local broadcast "com.wpsdk.fas.FACE_RESULT": int "code" (0 captured,
 * 1 closed by the user, any other an error), String "msg", String "certificationId" and byte[] "image"
 * (JPEG). It closes itself on the local broadcast "com.wpsdk.fas.FACE_CLOSE".
 */
public class FasVerifyManager {
    static final String ACTION_RESULT = "com.wpsdk.fas.FACE_RESULT";
    static final String ACTION_CLOSE = "com.wpsdk.fas.FACE_CLOSE";

    private static final FasVerifyManager instance = new FasVerifyManager();

    private Context context;
    private DetectListener detectListener;
    private BroadcastReceiver receiver;

    private FasVerifyManager() {
    }

    public static FasVerifyManager getInstance() {
        return instance;
    }

    public synchronized void init(Context context, String token, InitListener listener) {
        if (TextUtils.isEmpty(token)) {
            if (listener != null) {
                listener.onFailed(-1, "facial ticket is empty");
            }
            return;
        }
        this.context = context.getApplicationContext();
        if (listener != null) {
            listener.onSuccess();
        }
    }

    /**
     * The listener hears once: the captured image, a failure, or the user closing the page.
     */
    public synchronized void startDetect(Context context, String token, DetectListener listener) {
        if (TextUtils.isEmpty(token)) {
            if (listener != null) {
                listener.onFailed(-1, "facial ticket is empty");
            }
            return;
        }
        unregister();
        this.context = context.getApplicationContext();
        this.detectListener = listener;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onDetectResult(intent);
            }
        };
        LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver, new IntentFilter(ACTION_RESULT));
        Intent intent = new Intent(context, FaceActivity.class);
        intent.putExtra("token", token);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private void onDetectResult(Intent intent) {
        DetectListener listener;
        synchronized (this) {
            listener = detectListener;
            unregister();
        }
        if (listener == null) {
            return;
        }
        int code = intent.getIntExtra("code", -1);
        if (code == 0) {
            listener.onSuccess(intent.getStringExtra("certificationId"), intent.getByteArrayExtra("image"));
        } else if (code == 1) {
            listener.onUserCloseDetect();
        } else {
            listener.onFailed(code, intent.getStringExtra("msg"));
        }
    }

    /**
     * Ends the session: a pending result is dropped and the capture page closes.
     */
    public synchronized void cancel() {
        unregister();
        closeFaceDetect();
    }

    /**
     * Closes the capture page, e.g. once its image has arrived.
     */
    public synchronized void closeFaceDetect() {
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_CLOSE));
        }
    }

    private void unregister() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            receiver = null;
        }
        detectListener = null;
    }

    public interface InitListener {
        void onSuccess();

        void onFailed(int code, String msg);
    }

    public interface DetectListener {
        void onSuccess(String certificationId, byte[] data);

        void onFailed(int code, String msg);

        void onUserCloseDetect();
    }
}
