// Stand-in for the maker's face capture screen (com.wpsdk.fas). No camera here: with the setting
// stub.face=pass it "captures" a placeholder picture, else the user closes the page. It answers once with
// the local broadcast com.wpsdk.fas.FACE_RESULT (int code: 0 captured, 1 closed; certificationId; image)
// and finishes on com.wpsdk.fas.FACE_CLOSE.
package com.wpsdk.fas.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;

public class FaceActivity extends Activity {

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        lbm.registerReceiver(closeReceiver, new IntentFilter("com.wpsdk.fas.FACE_CLOSE"));
        final String token = getIntent().getStringExtra("token");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent result = new Intent("com.wpsdk.fas.FACE_RESULT");
                if ("pass".equals(System.getProperty("stub.face"))) {
                    Bitmap face = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
                    face.eraseColor(Color.GRAY);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    face.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    result.putExtra("code", 0);
                    result.putExtra("certificationId", "cert-" + token);
                    result.putExtra("image", out.toByteArray());
                } else {
                    result.putExtra("code", 1);
                    result.putExtra("msg", "closed by the user");
                }
                lbm.sendBroadcast(result);
            }
        });
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
