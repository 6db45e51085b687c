package com.telnelor.utils;

import android.content.Context;
import android.util.Log;

/**
 * Downloads an update APK and opens the system installer for the main screen.
 *
 * The work itself is done by {@link UpdateInstaller}; this class gives it the listener shape
 * MainActivity uses and keeps the activity out of the long-running download (the download is
 * started with the application context, so it survives the activity finishing).
 */
public class ApkDownloadInstaller {
    private static final String TAG = "ApkDownloadInstaller";

    private final Context context;

    public interface DownloadCompleteListener {
        void onDownloadComplete(boolean success, String message);
        void onInstallationStarted();
        void onInstallationError(String error);
    }

    /**
     * @param context the screen asking for the update; it is used to open the permission settings
     */
    public ApkDownloadInstaller(Context context) {
        this.context = context;
    }

    /**
     * Whether this app may install packages ("Install unknown apps" on Android 8+).
     */
    public boolean canInstallApks() {
        return UpdateInstaller.canInstallPackages(context);
    }

    /**
     * Opens the system screen where the user allows this app to install packages.
     */
    public void requestInstallPermission() {
        UpdateInstaller.openInstallPermissionSettings(context);
    }

    /**
     * Downloads the APK at downloadUrl and starts its installation; the caller has checked
     * canInstallApks().
     *
     * onDownloadComplete(true, path) follows a finished download, onDownloadComplete(false, error)
     * a failed one; onInstallationStarted/onInstallationError follow the hand-over to the system
     * installer. Callbacks may come from a broadcast receiver; callers post to the UI thread.
     */
    public void downloadAndInstallApk(String downloadUrl, DownloadCompleteListener listener) {
        // A unique name per download, so an APK left from an earlier attempt is never installed
        // in place of the new one.
        String fileName = "whisper-update-" + System.currentTimeMillis() + ".apk";
        Log.d(TAG, "Downloading update from " + downloadUrl + " as " + fileName);

        UpdateInstaller.downloadAndInstallUpdate(context.getApplicationContext(), downloadUrl, fileName,
                new UpdateInstaller.UpdateInstallListener() {
                    @Override
                    public void onDownloadStarted() {
                    }

                    @Override
                    public void onDownloadCompleted(String filePath) {
                        listener.onDownloadComplete(true, filePath);
                    }

                    @Override
                    public void onDownloadFailed(String error) {
                        listener.onDownloadComplete(false, error);
                    }

                    @Override
                    public void onInstallStarted() {
                        listener.onInstallationStarted();
                    }

                    @Override
                    public void onInstallFailed(String error) {
                        listener.onInstallationError(error);
                    }
                });
    }
}
