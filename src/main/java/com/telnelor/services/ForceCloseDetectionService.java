/*
 * Runs as a foreground service while debug mode is on, recording signs of a force close into
 * CrashLogger. On creation it stops itself if debug mode is off; otherwise it shows an ongoing
 * low-priority notification, checks the "app_running" flag left from a previous run, and starts a
 * 30-second heartbeat on the main thread. Each heartbeat stores the current time in shared
 * preferences, then compares the stored heartbeat with the app_running flag. A removed task is
 * logged as a crash and triggers a restart; all state lives in the same "TelneLor" preferences
 * file the contact receiver reads its token from.
 */
package com.telnelor.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.telnelor.R;
import com.telnelor.utils.CrashLogger;
import com.telnelor.utils.DebugManager;

/**
 * Lightweight background service that monitors for app force closes
 * Only runs when debug mode is enabled
 */
public class ForceCloseDetectionService extends Service {
    private static final String TAG = "ForceCloseDetectionService";
    private static final String PREFS_NAME = "TelneLor";
    private static final String CHANNEL_ID = "FORCE_CLOSE_DETECTION";
    /**
     * Fixed id for the foreground notification.
     */
    private static final int NOTIFICATION_ID = 9001;

    // Heartbeat system
    private static final long HEARTBEAT_INTERVAL = 30000; // 30 seconds
    /**
     * 120000 ms is 2 minutes, or four heartbeat intervals.
     */
    private static final long FORCE_CLOSE_THRESHOLD = 120000; // 2 minutes
    private static final String KEY_LAST_HEARTBEAT = "last_heartbeat";

    private CrashLogger crashLogger;
    private DebugManager debugManager;
    private Handler handler;
    /**
     * Created only in startHeartbeatMonitoring, so it stays null when onCreate stopped early;
     * onDestroy checks for that.
     */
    private Runnable heartbeatRunnable;

    @Override
    public void onCreate() {
        super.onCreate();

        // Only start service if debug mode is enabled
        debugManager = DebugManager.getInstance(this);
        if (!debugManager.isDebugModeEnabled()) {
            Log.i(TAG, "Debug mode disabled - stopping ForceCloseDetectionService");
            // Returning here leaves crashLogger, handler and heartbeatRunnable null, which
            // onDestroy tolerates.
            stopSelf();
            return;
        }

        crashLogger = CrashLogger.getInstance(this);
        handler = new Handler(Looper.getMainLooper());

        // Create notification channel and start as foreground service
        createNotificationChannel();
        // The channel must be created first so the foreground notification has one on API 26+.
        startForeground(NOTIFICATION_ID, createNotification());

        Log.d(TAG, "ForceCloseDetectionService created");
        crashLogger.logInfo(TAG, "onCreate", "Service started for force close detection");

        // Check whether the app was still marked as running, indicating a force close
        checkForForceClose();

        // Start heartbeat monitoring
        startHeartbeatMonitoring();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check debug mode on each start
        if (!debugManager.isDebugModeEnabled()) {
            Log.i(TAG, "Debug mode disabled - stopping ForceCloseDetectionService");
            stopSelf();
            return START_NOT_STICKY;
        }

        Log.d(TAG, "ForceCloseDetectionService started");
        return START_STICKY; // Service will be restarted if killed
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // No binding needed
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "ForceCloseDetectionService destroyed");

        // Stop heartbeat monitoring
        if (handler != null && heartbeatRunnable != null) {
            handler.removeCallbacks(heartbeatRunnable);
        }

        // crashLogger is null when onCreate stopped early; the resulting exception is caught so
        // super.onDestroy still runs.
        try {
            crashLogger.logInfo(TAG, "onDestroy", "Detection service stopped");
        } catch (Exception e) {
            Log.e(TAG, "Failed to log service destruction", e);
        }

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.w(TAG, "App task removed - likely force closed by user");
        try {
            // There is no exception here, only the removal event, so the throwable argument is
            // null.
            crashLogger.logCrash(TAG, "onTaskRemoved", "App task removed - force closed by user (swipe from recent apps)", null);
        } catch (Exception e) {
            Log.e(TAG, "Failed to log task removal", e);
        }

        // Restart the service to continue monitoring
        restartService();
        super.onTaskRemoved(rootIntent);
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Force Close Detection",
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Monitors for app force closes");
            // Low importance with no badge keeps the persistent notification quiet.
            channel.setShowBadge(false);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private Notification createNotification() {
        // setOngoing stops the user from swiping the notification away while the service is in the
        // foreground.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("PTT Force Close Monitoring")
                .setContentText("Monitoring for app crashes")
                .setSmallIcon(R.drawable.ic_radio)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .build();
    }

    private void startHeartbeatMonitoring() {
        heartbeatRunnable = new Runnable() {
            @Override
            public void run() {
                // Each tick writes the heartbeat before checking it; the next tick is queued only
                // after both finish, every 30 s on the main looper.
                updateHeartbeat();
                checkForMissedHeartbeats();

                // Schedule next heartbeat
                handler.postDelayed(this, HEARTBEAT_INTERVAL);
            }
        };

        // Start the heartbeat cycle
        handler.post(heartbeatRunnable);
    }

    private void updateHeartbeat() {
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // apply writes to disk asynchronously, but the new value is visible at once to reads
            // through the same preferences.
            prefs.edit()
                .putLong(KEY_LAST_HEARTBEAT, System.currentTimeMillis())
                .apply();

            Log.v(TAG, "Heartbeat updated");
        } catch (Exception e) {
            Log.e(TAG, "Failed to update heartbeat", e);
        }
    }

    private void checkForMissedHeartbeats() {
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            // A default of 0 means no heartbeat was ever stored, and the check below excludes that
            // case.
            long lastHeartbeat = prefs.getLong(KEY_LAST_HEARTBEAT, 0);
            long currentTime = System.currentTimeMillis();
            boolean appWasRunning = prefs.getBoolean("app_running", false);

            // If app was running but no heartbeat for threshold time, likely force closed
            if (appWasRunning && lastHeartbeat > 0) {
                long timeSinceLastHeartbeat = currentTime - lastHeartbeat;

                // A gap of 150000 ms exceeds 120000 and is logged as "150000 ms (2 minutes)"; the
                // minutes come from integer division.
                if (timeSinceLastHeartbeat > FORCE_CLOSE_THRESHOLD) {
                    Log.w(TAG, "App may have been force closed - no heartbeat for " + timeSinceLastHeartbeat + "ms");
                    crashLogger.logCrash(TAG, "checkForMissedHeartbeats",
                        String.format("App appears to have been force closed - no heartbeat for %d ms (%d minutes)",
                            timeSinceLastHeartbeat, timeSinceLastHeartbeat / 60000), null);

                    // Reset flag to avoid repeated detection
                    prefs.edit()
                        .putBoolean("app_running", false)
                        .apply();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to check for missed heartbeats", e);
        }
    }

    private void checkForForceClose() {
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

            // Check if app was running when it crashed/closed
            boolean wasRunning = prefs.getBoolean("app_running", false);
            long lastStartTime = prefs.getLong("last_start_time", 0);
            long currentTime = System.currentTimeMillis();

            // If app was marked as running, but now we're checking, it was likely force closed
            if (wasRunning && lastStartTime > 0) {
                long timeSinceLastStart = currentTime - lastStartTime;

                Log.w(TAG, "Force close detected by service - app was running but service restarted");
                crashLogger.logCrash(TAG, "checkForForceClose",
                    String.format("Force close detected by monitoring service. Time since last start: %d ms (%d minutes)",
                        timeSinceLastStart, timeSinceLastStart / 60000), null);

                // Reset the running flag
                prefs.edit()
                    .putBoolean("app_running", false)
                    .apply();
            }

        } catch (Exception e) {
            Log.e(TAG, "Failed to check for force close on service start", e);
        }
    }

    private void restartService() {
        try {
            // Restarts only while debug mode is on; a start the platform refuses, such as a
            // background start, is logged and swallowed.
            if (debugManager != null && debugManager.isDebugModeEnabled()) {
                Intent restartIntent = new Intent(this, ForceCloseDetectionService.class);
                startService(restartIntent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to restart service", e);
        }
    }
}
