/*
 * Does all its work inside onCreate and finishes in the same call, so it never shows a screen of
 * its own. The picture is decoded at a reduced sample size, turned upright from its EXIF degree,
 * cut to the centred aspect area, and optionally scaled. The result is then handed to
 * BitmapUtil.saveBitmap, and the outcome of that save decides RESULT_OK or RESULT_CANCELED.
 */
package com.evdavan.sdk.util.avatar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.evdavan.sdk.util.BitmapUtil;

/**
 * Crops the picture at "image-path" to the centred aspectX:aspectY area, scales it to
 * outputX x outputY when "scale" is set, and saves it as JPEG at "save-path". The result is
 * RESULT_OK with "save-path", or RESULT_CANCELED when the picture cannot be read or saved.
 */
public class CropImage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String savePath = intent.getStringExtra("save-path");
        Bitmap cropped = crop(intent);
        // Any one of three failures cancels: a picture that could not be read, a missing
        // "save-path", or a failed save. The caller sees RESULT_OK only when the file at
        // "save-path" was written.
        if (cropped != null && !TextUtils.isEmpty(savePath) && BitmapUtil.saveBitmap(cropped, savePath)) {
            setResult(RESULT_OK, new Intent().putExtra("save-path", savePath));
        } else {
            setResult(RESULT_CANCELED);
        }
        // Finishing here returns the result to the caller at once. The activity exists only to do
        // the crop.
        finish();
    }

    private Bitmap crop(Intent intent) {
        String path = intent.getStringExtra("image-path");
        int outputX = intent.getIntExtra("outputX", 0);
        int outputY = intent.getIntExtra("outputY", 0);
        int aspectX = intent.getIntExtra("aspectX", 0);
        int aspectY = intent.getIntExtra("aspectY", 0);
        // outputX and outputY default to 0 when absent and are passed to the decoder unchanged as
        // the target size.
        Bitmap source = BitmapUtil.decodeSampledBitmap(path, outputX, outputY);
        if (source == null) {
            return null;
        }
        // Rotation comes before measuring, so the crop follows the picture as it is viewed. For a
        // 90-degree EXIF value, width and height swap.
        source = BitmapUtil.rotateBitmap(BitmapUtil.readExifDegree(path), source);

        int width = source.getWidth();
        int height = source.getHeight();
        // When either aspect value is 0 or absent, the whole picture is kept uncropped.
        if (aspectX > 0 && aspectY > 0) {
            // The two ratios are compared by cross-multiplying in long, which avoids both division
            // and int overflow. Example: 4000x3000 at 1:1 gives 4000 > 3000, so width becomes 3000
            // and the x offset is 500. Example: 1000x1000 at 16:9 gives 9000 < 16000, so height
            // becomes 562 and the y offset is 219.
            if ((long) width * aspectY > (long) height * aspectX) {
                width = (int) ((long) height * aspectX / aspectY);
            } else {
                height = (int) ((long) width * aspectY / aspectX);
            }
        }
        // Halving the leftover width and height centres the crop. Math.max keeps each side at
        // least 1 pixel, because createBitmap rejects a size of 0, which integer division can
        // produce for a very thin picture.
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                (source.getHeight() - height) / 2, Math.max(width, 1), Math.max(height, 1));
        // Scaling happens only when "scale" is set and both outputs are positive. Without that,
        // the crop keeps its own pixel size.
        if (intent.getBooleanExtra("scale", false) && outputX > 0 && outputY > 0) {
            cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
        }
        return cropped;
    }
}
