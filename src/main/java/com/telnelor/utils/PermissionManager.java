package com.telnelor.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks and requests the runtime permissions the main PTT screen needs: the microphone for
 * recording and, on Android 13+, notifications for incoming messages.
 *
 * Requests use {@link #PERMISSION_REQUEST_CODE} (1001). The system delivers the answer to the
 * activity's onRequestPermissionsResult, which handles that code itself and hands refused
 * permissions back here ({@link #onPermissionsResult}) for the request's callback.
 */
public class PermissionManager {
    private static final String TAG = "PermissionManager";

    /** Request code that MainActivity.onRequestPermissionsResult handles. */
    public static final int PERMISSION_REQUEST_CODE = 1001;

    /** The callback of the request waiting for its answer. */
    private static PermissionCallback pendingCallback;

    public interface PermissionCallback {
        void onPermissionsGranted();
        void onPermissionsDenied(List<String> deniedPermissions);
    }

    /**
     * The permissions required on this Android version.
     */
    private static List<String> getRequiredPermissions() {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.RECORD_AUDIO);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        return permissions;
    }

    /**
     * Required permissions that have not been granted yet.
     */
    private static List<String> getMissingPermissions(Context context) {
        List<String> missing = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public static boolean areAllPermissionsGranted(Context context) {
        List<String> missing = getMissingPermissions(context);
        if (!missing.isEmpty()) {
            Log.d(TAG, "Missing permissions: " + missing);
        }
        return missing.isEmpty();
    }

    /**
     * Reports success at once when nothing is missing. Otherwise asks the system for the missing
     * permissions with request code 1001; the outcome then arrives in the activity's
     * onRequestPermissionsResult, which passes a refusal on to the callback.
     */
    public static void requestAllPermissions(Activity activity, PermissionCallback callback) {
        List<String> missing = getMissingPermissions(activity);
        if (missing.isEmpty()) {
            Log.d(TAG, "All permissions already granted");
            if (callback != null) {
                callback.onPermissionsGranted();
            }
            return;
        }

        Log.d(TAG, "Requesting permissions: " + missing);
        pendingCallback = callback;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
    }

    /**
     * Called by the activity with the answer to request code 1001: the callback of that request
     * hears of the permissions the user refused (the activity itself acts on a full grant). The
     * callback is let go either way, so it keeps no activity alive.
     */
    public static void onPermissionsResult(List<String> deniedPermissions) {
        PermissionCallback callback = pendingCallback;
        pendingCallback = null;
        if (callback != null && !deniedPermissions.isEmpty()) {
            Log.d(TAG, "Permissions denied: " + deniedPermissions);
            callback.onPermissionsDenied(deniedPermissions);
        }
    }
}
