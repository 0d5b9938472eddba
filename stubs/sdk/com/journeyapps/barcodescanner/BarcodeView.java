// Stand-in for the zxing-android-embedded barcode scanner: the preview that decodes what the camera sees,
// with the real zxing core.
package com.journeyapps.barcodescanner;

import android.content.Context;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class BarcodeView extends CameraPreview {

    private BarcodeCallback callback;

    public BarcodeView(Context context) {
        super(context);
    }

    public void decodeContinuous(BarcodeCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onFrame(int width, int height, int[] argb) {
        if (callback == null) {
            return;
        }
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, argb)));
        try {
            callback.barcodeResult(new BarcodeResult(new MultiFormatReader().decode(bitmap)));
        } catch (NotFoundException e) {
            // No barcode in this frame.
        }
    }
}
