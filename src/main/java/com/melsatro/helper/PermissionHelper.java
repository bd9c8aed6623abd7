package com.melsatro.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

/**
 * Storage permission check and request. The check needs only a Context, so list loaders running
 * in background threads and in the service can make it.
 */
public class PermissionHelper {
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * True when storage write access is granted (always, below API 23).
     */
    public static boolean isHasWriteExternalStorage(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for storage read and write access; the answer reaches the fragment's
     * onRequestPermissionsResult with REQUEST_WRITE_EXTERNAL_STORAGE.
     */
    public static void requestWriteExternalStorage(Fragment fragment) {
        fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);
    }
}
