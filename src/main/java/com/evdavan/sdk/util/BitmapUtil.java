/*
 * Bitmap helpers for the SDK's pictures. The two processBitmap overloads mask a picture into a
 * circle or a chat bubble, and the decode methods load a file at reduced size. readExifDegree and
 * rotateBitmap turn a photo upright, and saveBitmap writes a JPEG. Both decode methods share one
 * path: readBounds reads only the size into an Options object, a loop picks a power-of-two
 * inSampleSize from it, and decode reuses the same Options for the real decode.
 */
package com.evdavan.sdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtil {

    private static final String TAG = "BitmapUtil";

    /**
     * Head image style: the centred square cut to a circle. Null stays null.
     */
    public static Bitmap processBitmap(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The opaque circle is drawn first; with SRC_IN the picture then keeps only the pixels
        // inside the circle, and everything outside comes out transparent.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The offsets centre the picture on the square; for example, 200x100 gives size 100 and an
        // x offset of -50, keeping the middle 100 columns.
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
        return out;
    }

    /**
     * Chat image style: the picture is clipped to the shape of the incoming (other) or outgoing
     * message bubble. Without the bubble drawable the picture is returned as it is.
     */
    public static Bitmap processBitmap(Context context, Bitmap bitmap, boolean other) {
        if (bitmap == null) {
            return null;
        }
        int id = ResourceUtil.getDrawableId(context, other
                ? "lib_image_message_other_to_me_background" : "lib_image_message_me_to_other_background");
        if (id == 0) {
            return bitmap;
        }
        Drawable bubble = context.getResources().getDrawable(id);
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // The bubble is stretched to the picture's size, and SRC_IN below replaces its colours
        // with the photo's pixels inside its shape.
        bubble.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        bubble.draw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return out;
    }

    /**
     * Decodes with the largest power-of-two sampling that keeps both sides at least reqW x reqH.
     * Null when the file is missing or not an image.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqW, int reqH) {
        BitmapFactory.Options options = readBounds(path);
        if (options == null) {
            return null;
        }
        int sample = 1;
        // Doubles while the next halving still covers the request. For example, 4000x3000 with a
        // request of 1000x700 goes 1, 2, 4 and stops because 4000/8 is under 1000, decoding at
        // about 1000x750. A zero or negative request leaves sample 1, full size.
        while (reqW > 0 && reqH > 0
                && options.outWidth / (sample * 2) >= reqW && options.outHeight / (sample * 2) >= reqH) {
            sample *= 2;
        }
        return decode(path, options, sample);
    }

    public static Bitmap decodeSampledFile(String path, int w, int h) {
        return decodeSampledBitmap(path, w, h);
    }

    /**
     * Decodes with the smallest power-of-two sampling that keeps the picture within maxW x maxH.
     */
    public static Bitmap decodeFile(File file, int maxW, int maxH) {
        String path = file == null ? null : file.getAbsolutePath();
        BitmapFactory.Options options = readBounds(path);
        if (options == null) {
            return null;
        }
        int sample = 1;
        // A zero or negative limit leaves that side unbounded. For example, 4000x3000 within
        // 1000x1000 goes 1, 2, 4, since 4000/4 is no longer above 1000 and 3000/4 is 750.
        while ((maxW > 0 && options.outWidth / sample > maxW) || (maxH > 0 && options.outHeight / sample > maxH)) {
            sample *= 2;
        }
        return decode(path, options, sample);
    }

    private static BitmapFactory.Options readBounds(String path) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Fills only outWidth and outHeight without allocating pixels; for a file that cannot be
        // decoded they are not positive, so null is returned.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0 ? options : null;
    }

    private static Bitmap decode(String path, BitmapFactory.Options options, int sample) {
        // Switched back off, otherwise decodeFile would again return only the size and no bitmap.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            Logger.warn(TAG, "decode " + path + ": " + e);
            return null;
        }
    }

    /**
     * The clockwise rotation (0, 90, 180 or 270) that the photo's EXIF orientation asks for.
     */
    public static int readExifDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    // Mirrored and transposed orientations also come out as 0, as does an
                    // unreadable file below.
                    return 0;
            }
        } catch (Exception e) {
            Logger.warn(TAG, "readExifDegree: " + e);
            return 0;
        }
    }

    /**
     * Returns the bitmap turned clockwise by degree; the source is recycled when a new one is made.
     */
    public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
        // Covers 0 and any multiple of 360, returning the same bitmap untouched; negative degrees
        // turn counter-clockwise.
        if (bitmap == null || degree % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can hand back the source itself when nothing changes, so the source is
        // recycled only when a distinct copy was made; callers must not use the source after a
        // rotation.
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * Writes the bitmap as JPEG to path, creating missing folders.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return false;
        }
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Quality 90 of 100; compress reports false when it could not write.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            Logger.warn(TAG, "saveBitmap " + path + ": " + e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
