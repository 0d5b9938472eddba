package com.evdavan.sdk.util;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permissions: the camera (face check, QR scanner, photos) and storage (forum, chat).
 * When a permission is missing it is asked for through a headless fragment on the caller's
 * Activity; the answer reaches the callback. Without an Activity the answer is false.
 */
public class PermissionUtil {
    private static final String FRAGMENT_TAG = "evdavan_permission_request";

    public interface PermissionCallback {
        void onPermissionResult(boolean granted);
    }

    /** Storage needs no permission from Android 10 on (scoped storage). */
    public static boolean hasStoragePermission(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The camera permission. */
    public static void requestPermission(Context context, PermissionCallback callback) {
        requestPermission(context, true, callback);
    }

    /**
     * @param camera true for the camera permission, false for storage
     */
    public static void requestPermission(Context context, boolean camera, PermissionCallback callback) {
        boolean granted = camera ? isGranted(context, Manifest.permission.CAMERA) : hasStoragePermission(context);
        if (granted || !(context instanceof Activity) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onPermissionResult(granted);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permission = camera ? Manifest.permission.CAMERA : Manifest.permission.WRITE_EXTERNAL_STORAGE;
        fragment.callback = callback;
        FragmentManager fm = ((Activity) context).getFragmentManager();
        fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    private static boolean isGranted(Context context, String permission) {
        return context != null
                && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks once when added, reports the answer, then removes itself. */
    public static class RequestFragment extends Fragment {
        String permission;
        PermissionCallback callback;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (callback == null) {
                // recreated by the system without its callback: nothing left to answer
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(new String[]{permission}, 1);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (callback != null) {
                callback.onPermissionResult(granted);
            }
        }
    }
}
