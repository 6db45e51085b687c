/*
 * Downloads an update APK with the system DownloadManager and then opens the package installer on
 * it. downloadAndInstallUpdate checks the install-unknown-apps permission, picks a destination by
 * SDK level, enqueues the request and registers a receiver for ACTION_DOWNLOAD_COMPLETE. That
 * receiver rebuilds the expected file path with the same SDK rules, falls back to querying
 * DownloadManager, and calls installApk. Progress and errors go to the caller's
 * UpdateInstallListener; the completion and install callbacks arrive later from the receiver, not
 * during the original call. canInstallPackages and openInstallPermissionSettings offer the same
 * permission check and settings screen on their own.
 */
package com.telnelor.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

public class UpdateInstaller {
    private static final String TAG = "UpdateInstaller";
    /**
     * Used twice: as the download's MIME type and as the type in installApk's setDataAndType. That
     * type is how the ACTION_VIEW intent resolves to the system package installer.
     */
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    
    /**
     * Interface for update download and installation callbacks
     */
    public interface UpdateInstallListener {
        /**
         * Order on success: onDownloadStarted after a valid enqueue, then onDownloadCompleted with
         * the absolute APK path, then onInstallStarted just before the installer is launched.
         * onInstallFailed is also used when the install permission is missing, and in that case no
         * download callback fires at all.
         */
        void onDownloadStarted();
        void onDownloadCompleted(String filePath);
        void onDownloadFailed(String error);
        void onInstallStarted();
        void onInstallFailed(String error);
    }
    
    /**
     * Download and install an update APK
     */
    public static void downloadAndInstallUpdate(Context context, String downloadUrl, String fileName, UpdateInstallListener listener) {
        // listener must be non-null, since every exit path reports through it. fileName becomes
        // the last path element of the destination. The receiver later rebuilds the lookup path
        // from the same fileName and SDK checks, so the two stay in step only while those rules
        // match.
        Log.d(TAG, "Starting update download from: " + downloadUrl);
        Log.d(TAG, "Android SDK version: " + Build.VERSION.SDK_INT);
        Log.d(TAG, "Target file name: " + fileName);
        
        // Check for install permission first on Android 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 this returns false until the user grants this app the unknown-sources
            // permission. The method then opens that per-app settings screen, scoped to this app
            // by the package: URI, and returns before enqueueing anything. The caller has to call
            // again after the user comes back.
            if (!context.getPackageManager().canRequestPackageInstalls()) {
                Log.w(TAG, "Cannot install packages - requesting permission");
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                context.startActivity(intent);
                listener.onInstallFailed("Please enable 'Install unknown apps' permission and try again");
                return;
            }
        }
        
        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            
            if (downloadManager == null) {
                Log.e(TAG, "DownloadManager service is not available");
                listener.onDownloadFailed("DownloadManager service is not available on this device");
                return;
            }

            // Validate download URL
            if (downloadUrl == null || downloadUrl.trim().isEmpty()) {
                // trim() makes whitespace-only URLs count as empty, so "  " is rejected here
                // instead of reaching Uri.parse.
                Log.e(TAG, "Download URL is null or empty");
                listener.onDownloadFailed("Invalid download URL");
                return;
            }

            // For Android 10+ (API 29+), use app-specific directory
            File downloadDir;
            // From API 29 the APK goes under the app's own external files Downloads directory; new
            // File(dir, "") just yields that directory. If it cannot be created, <cache>/downloads
            // is tried, and failing both aborts before enqueue. The receiver checks the same two
            // locations in the same order.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                downloadDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "");
                
                // Ensure the directory exists
                if (!downloadDir.exists() && !downloadDir.mkdirs()) {
                    Log.e(TAG, "Failed to create download directory: " + downloadDir.getAbsolutePath());
                    
                    // Try using the app's internal cache directory as fallback
                    downloadDir = new File(context.getCacheDir(), "downloads");
                    if (!downloadDir.exists() && !downloadDir.mkdirs()) {
                        Log.e(TAG, "Failed to create cache download directory");
                        listener.onDownloadFailed("Cannot create download directory");
                        return;
                    }
                }
                Log.d(TAG, "Using app-specific download directory: " + downloadDir.getAbsolutePath());
            } else {
                // For older versions, use traditional public Downloads directory
                downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                Log.d(TAG, "Using public downloads directory: " + downloadDir.getAbsolutePath());
            }

            // Create download request
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            request.setDescription("Downloading PTT Radio update...");
            request.setTitle("PTT Radio Update");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setMimeType(APK_MIME_TYPE);

            // Set destination - use appropriate method based on Android version
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // For Android 10+, use setDestinationUri with the app-specific directory
                File destFile = new File(downloadDir, fileName);
                request.setDestinationUri(Uri.fromFile(destFile));
                Log.d(TAG, "Download destination (app-specific): " + destFile.getAbsolutePath());
            } else {
                // For older versions, use the public directory method
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                Log.d(TAG, "Download destination (public): " + 
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + fileName);
            }
            
            // Set network type preferences
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            // Wi-Fi and mobile data are both allowed and roaming is permitted, so the download is
            // not held back waiting for a particular network.
            request.setAllowedOverRoaming(true);
            
            // Add request headers
            request.addRequestHeader("User-Agent", "TelneLor-Android-Updater/1.0");
            request.addRequestHeader("Accept", "*/*");

            // Enqueue download
            long downloadId = downloadManager.enqueue(request);
            
            // A valid ID is never -1, which also matters in the receiver: its getLongExtra default
            // of -1 can then never match this ID.
            if (downloadId == -1) {
                Log.e(TAG, "DownloadManager.enqueue() returned -1, indicating failure");
                listener.onDownloadFailed("DownloadManager failed to start download (returned -1)");
                return;
            }
            
            Log.d(TAG, "Download started successfully with ID: " + downloadId);
            // Fired only once a valid ID exists and before the receiver is registered; every
            // earlier return leaves no receiver behind.
            listener.onDownloadStarted();
            
            // Register broadcast receiver for download completion
            BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
                // The anonymous receiver captures downloadId, fileName, downloadManager and
                // listener. It sees every DOWNLOAD_COMPLETE broadcast and acts only on the one
                // carrying this ID. Its context parameter shadows the outer one, and that receiver
                // context is what unregisters it and launches the installer.
                @Override
                public void onReceive(Context context, Intent intent) {
                    long receivedDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    
                    if (receivedDownloadId == downloadId) {
                        Log.d(TAG, "Download completed for ID: " + downloadId);
                        // Unregistering on the matching broadcast makes this handling run once;
                        // broadcasts for other IDs leave the receiver registered.
                        context.unregisterReceiver(this);
                        
                        // Check if file exists in app-specific directory
                        File file;
                        // Mirrors the directory choice made before enqueue. On API 29+ the
                        // external files Downloads directory is tried first, and <cache>/downloads
                        // only if the file is not there; older versions look in the public
                        // Downloads directory.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // For Android 10+, check app-specific directory
                            File appDownloadDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "");
                            file = new File(appDownloadDir, fileName);
                            
                            if (!file.exists()) {
                                // Fallback to cache directory if main dir fails
                                File cacheDownloadDir = new File(context.getCacheDir(), "downloads");
                                file = new File(cacheDownloadDir, fileName);
                            }
                        } else {
                            // For older versions, check public directory
                            File downloadsDir = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS);
                            file = new File(downloadsDir, fileName);
                        }
                        
                        Log.d(TAG, "Looking for APK file at: " + file.getAbsolutePath());
                        
                        // The existence of the expected file is taken as success:
                        // onDownloadCompleted gets its absolute path, and installApk runs with the
                        // same context and listener.
                        if (file.exists()) {
                            String filePath = file.getAbsolutePath();
                            Log.d(TAG, "APK downloaded successfully to: " + filePath);
                            Log.d(TAG, "APK file size: " + file.length() + " bytes");
                            listener.onDownloadCompleted(filePath);
                            
                            // Install the APK
                            installApk(context, file, listener);
                        } else {
                            Log.e(TAG, "Downloaded APK file not found at: " + file.getAbsolutePath());
                            
                            // Try to check if file exists using download manager query
                            DownloadManager.Query query = new DownloadManager.Query();
                            // When the expected file is missing, DownloadManager's own record for
                            // this ID is read instead, for its status, failure reason and local
                            // URI.
                            query.setFilterById(downloadId);
                            Cursor cursor = downloadManager.query(query);
                            
                            try {
                            // A null or empty cursor means no record for this ID could be read,
                            // reported as "Cannot query download status".
                            if (cursor != null && cursor.moveToFirst()) {
                                int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                                int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                                
                                int status = cursor.getInt(statusIndex);
                                int reason = cursor.getInt(reasonIndex);
                                String localUri = cursor.getString(uriIndex);
                                
                                Log.d(TAG, "Download status: " + status + ", reason: " + reason + ", URI: " + localUri);
                                
                                // Only STATUS_SUCCESSFUL with a non-null local URI leads to
                                // installation. Any other status is reported with its raw numeric
                                // status and reason codes.
                                if (status == DownloadManager.STATUS_SUCCESSFUL && localUri != null) {
                                    // Try to get the file path from the URI
                                    try {
                                        // The URI's path component is used as a filesystem path.
                                        // If parsing yields no path, new File throws
                                        // NullPointerException, which the catch below turns into
                                        // onDownloadFailed.
                                        File downloadedFile = new File(Uri.parse(localUri).getPath());
                                        if (downloadedFile.exists()) {
                                            Log.d(TAG, "Found APK at actual location: " + downloadedFile.getAbsolutePath());
                                            listener.onDownloadCompleted(downloadedFile.getAbsolutePath());
                                            installApk(context, downloadedFile, listener);
                                        } else {
                                            listener.onDownloadFailed("Downloaded file not found at reported location: " + downloadedFile.getAbsolutePath());
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "Error processing download URI: " + e.getMessage());
                                        listener.onDownloadFailed("Error accessing downloaded file: " + e.getMessage());
                                    }
                                } else {
                                    listener.onDownloadFailed("Download failed - Status: " + status + ", Reason: " + reason);
                                }
                            } else {
                                listener.onDownloadFailed("Cannot query download status");
                            }
                            } finally {
                                // Closes the cursor on every branch above, including when a
                                // listener callback throws.
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                    }
                }
            };
            
            // Registration follows a successful enqueue, so the receiver exists only for downloads
            // that actually started.
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // Android 13+ (API 33) requires an export flag for BroadcastReceiver
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
                Log.d(TAG, "Registered download receiver with RECEIVER_EXPORTED for Android 13+");
            } else {
                context.registerReceiver(downloadReceiver, filter);
                Log.d(TAG, "Registered download receiver using standard method for Android < 13");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to start download: " + e.getMessage(), e);
            listener.onDownloadFailed("Failed to start download: " + e.getMessage());
        }
    }
    
    /**
     * Install the downloaded APK file
     */
    private static void installApk(Context context, File apkFile, UpdateInstallListener listener) {
        // onInstallStarted fires before the URI is built, so a caller can see onInstallStarted
        // followed by onInstallFailed if getUriForFile or startActivity throws.
        try {
            Log.d(TAG, "Starting APK installation: " + apkFile.getAbsolutePath());
            listener.onInstallStarted();
            
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            // NEW_TASK lets the activity start from a non-Activity context such as the receiver's;
            // the read grant lets the installer open the content URI.
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            
            Uri apkUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // For Android 7.0+ we need FileProvider
                apkUri = FileProvider.getUriForFile(context, 
                    context.getPackageName() + ".provider", 
                    apkFile);
            } else {
                apkUri = Uri.fromFile(apkFile);
            }
            
            installIntent.setDataAndType(apkUri, APK_MIME_TYPE);
            
            Log.d(TAG, "Starting install intent with URI: " + apkUri);
            // startActivity only shows the installer; whether the user completes the install is
            // not reported to the listener.
            context.startActivity(installIntent);
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to install APK: " + e.getMessage(), e);
            listener.onInstallFailed("Failed to install update: " + e.getMessage());
        }
    }
    
    /**
     * Check if the app has permission to install packages
     */
    public static boolean canInstallPackages(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Below API 26 this returns true, and downloadAndInstallUpdate skips its permission
            // check there as well.
            return context.getPackageManager().canRequestPackageInstalls();
        }
        return true; // Permission not needed on older versions
    }
    
    /**
     * Open settings to allow installation from unknown sources
     */
    public static void openInstallPermissionSettings(Context context) {
        // Does nothing below API 26. From 26 it opens the same per-app settings screen that
        // downloadAndInstallUpdate opens when the permission is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            context.startActivity(intent);
        }
    }
}
