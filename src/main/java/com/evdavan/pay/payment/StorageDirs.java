/*
 * Resolves and creates the folders the SDK writes to, choosing between external storage and
 * app-private storage. getDir and getDefaultDir use the external storage root whenever it is
 * mounted. The images, temp and backup helpers also require the app's external files dir and the
 * writable flag. checkWritable refreshes that flag by creating a temp file, and until it runs the
 * flag stays true. Every path returned has already been passed to ensureDirExists.
 */
package com.evdavan.pay.payment;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.evdavan.sdk.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;

public class StorageDirs {
    private static final String tag = "b";

    private static boolean writable = true;

    private static String getDirByState(Context context, String subDir) {
        // Only the mount state decides here; the writable flag is not consulted.
        String path = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? getExternalDir(subDir) : getInternalDir(context, subDir);
        ensureDirExists(path);
        return path;
    }

    private static String getExternalDir(String subDir) {
        String dir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/laohulib/" + (TextUtils.isEmpty(subDir) ? "" : subDir);
        ensureDirExists(dir);
        return dir;
    }

    private static String getInternalDir(Context context, String subDir) {
        // The private app directory named after the package, with "laohulib/" and the subdir
        // appended.
        String dir = context.getDir(context.getPackageName(), Context.MODE_PRIVATE).getAbsolutePath() + "/laohulib/" + (TextUtils.isEmpty(subDir) ? "" : subDir);
        ensureDirExists(dir);
        return dir;
    }

    private static String getFilesDirOrFallback(Context context, String subDir) {
        String path;
        // External storage is used only if it is mounted, getExternalFilesDir returns non-null and
        // the last checkWritable succeeded; otherwise the private directory is used.
        boolean canUseExternal = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && context.getExternalFilesDir("laohulib") != null && isWritable();
        if (canUseExternal) {
            // Joined with "/" here, so "images/" gives a path ending in "laohulib/images/".
            path = context.getExternalFilesDir("laohulib").getAbsolutePath() + (TextUtils.isEmpty(subDir) ? "" : "/" + subDir);
        } else {
            path = getInternalDir(context, subDir);
        }
        ensureDirExists(path);
        return path;
    }

    public static String getPrivateDir(Context context, String subDir) {
        return getInternalDir(context, subDir);
    }

    public static String getDir(Context context, String subDir) {
        return getDirByState(context, subDir);
    }

    public static String getDefaultDir(Context context) {
        return getDir(context, null);
    }

    public static String getImagesDir(Context context) {
        return getFilesDirOrFallback(context, "images/");
    }

    public static String getFilesDirPath(Context context, String subDir) {
        String path;
        boolean canUseExternal = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && context.getExternalFilesDir("laohulib") != null && isWritable();
        if (canUseExternal) {
            path = context.getExternalFilesDir("laohulib").getAbsolutePath() + (TextUtils.isEmpty(subDir) ? "" : "/" + subDir);
        } else {
            // Falls back to filesDir rather than to the private directory that
            // getFilesDirOrFallback uses.
            path = context.getFilesDir().getAbsolutePath() + "/laohulib/" + (TextUtils.isEmpty(subDir) ? "" : "/" + subDir);
        }

        ensureDirExists(path);

        return path;
    }

    public static String getTempImageDir(Context context) {
        String subDir = "images/tempMessageImage/";
        return getFilesDirOrFallback(context, subDir);
    }

    public static String getBackupDir(Context context) {
        return getFilesDirOrFallback(context, "backup/");
    }

    /**
     * Throws on null. Otherwise it creates the parent chain, then the directory itself, without
     * checking whether creation succeeded, so callers may still get a path that does not exist.
     */
    public static void ensureDirExists(String dirPath) {
        if (dirPath == null) {
            throw new IllegalArgumentException("createNewDir dirPath is Null");
        }

        File dir = new File(dirPath);
        if (!dir.exists()) {
            File parent = dir.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            dir.mkdir();
        }
    }

    public static void checkWritable() {
        // With no mounted storage the flag is left as it was.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return;

        FileOutputStream fOut = null;
        try {
            String tmpPath = getExternalDir(null);
            ensureDirExists(tmpPath);

            // An existing temp file is deleted first so that the write below tests creating a new
            // file.
            File tmpFile = new File(tmpPath, "laohulib.temp");
            if (FileUtil.exists(tmpFile)) {
                FileUtil.delete(tmpFile);
                tmpFile = new File(tmpPath, "laohulib.temp");
            }

            fOut = new FileOutputStream(tmpFile);
            fOut.close();
            // Success, or any exception in the catch below, sets the flag that
            // getFilesDirOrFallback and getFilesDirPath read.
            writable = true;
        } catch (Exception e) {
            e.printStackTrace();
            writable = false;
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public static boolean isWritable() {
        return writable;
    }
}
