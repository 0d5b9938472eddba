// Stand-in for the zxing-android-embedded barcode scanner (com.journeyapps.barcodescanner): the camera
// preview. The camera sees the picture file named by the system property stub.camera.image, one still frame
// each time it starts; without that setting, or if the file cannot be read, it sees nothing.
package com.journeyapps.barcodescanner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.FrameLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class CameraPreview extends FrameLayout {

    public interface StateListener {
        void previewSized();

        void previewStarted();

        void previewStopped();

        void cameraError(Exception error);
    }

    private final List<StateListener> stateListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable open = new Runnable() {
        @Override
        public void run() {
            for (StateListener listener : new ArrayList<>(stateListeners)) {
                listener.previewSized();
                listener.previewStarted();
            }
            String path = System.getProperty("stub.camera.image");
            if (TextUtils.isEmpty(path)) {
                return;
            }
            try {
                BufferedImage image = ImageIO.read(new File(path));
                if (image == null) {
                    throw new IOException("not a picture");
                }
                int width = image.getWidth();
                int height = image.getHeight();
                onFrame(width, height, image.getRGB(0, 0, width, height, null, 0, width));
            } catch (IOException e) {
                Log.w("CameraPreview", "the camera sees nothing: " + path, e);
            }
        }
    };
    private boolean previewing;

    public CameraPreview(Context context) {
        super(context);
    }

    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public void resume() {
        if (!previewing) {
            previewing = true;
            handler.post(open);
        }
    }

    public void pause() {
        if (previewing) {
            previewing = false;
            handler.removeCallbacks(open);
            for (StateListener listener : new ArrayList<>(stateListeners)) {
                listener.previewStopped();
            }
        }
    }

    // One frame the camera sees, as ARGB pixels row by row.
    protected void onFrame(int width, int height, int[] argb) {
    }
}
