/*
 * Runs a foreground service whose background thread keeps telling the server that the user is
 * online, using the auth token stored in the TelneLor preferences. onCreate sets up the
 * notification channel and a screen-state receiver. onStartCommand goes foreground once, sends an
 * immediate heartbeat when connected and starts the loop thread. onDestroy stops that loop and
 * disposes of pending requests. The loop sleeps two minutes while the screen is on and five while
 * it is off, reading the isScreenOn flag that the receiver updates.
 */
package com.telnelor.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.telnelor.R;
import com.telnelor.activities.MainActivity;
import com.telnelor.network.ApiClient;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class KeepAliveService extends Service {
    private static final String TAG = "KeepAliveService";
    private static final String CHANNEL_ID = "KeepAliveChannel";
    private static final int NOTIFICATION_ID = 2;
    /**
     * Both values are milliseconds, 120000 ms being 2 minutes and 300000 ms being 5; the
     * screen-off value also serves as the extra back-off after repeated network failures.
     */
    private static final long HEARTBEAT_INTERVAL = 120000; // Every 2 minutes
    private static final long HEARTBEAT_INTERVAL_SCREEN_OFF = 300000; // 5 minutes when screen off

    private SharedPreferences prefs;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Volatile because onStartCommand and onDestroy write it on the main thread while the
     * heartbeat thread reads it on each pass; it also stops a second thread from starting when
     * onStartCommand runs again.
     */
    private volatile boolean isRunning = false;
    /**
     * Written by screenReceiver on the main thread and read by the heartbeat thread, hence
     * volatile; it starts as true and onCreate corrects it from PowerManager.
     */
    private volatile boolean isScreenOn = true;
    private Thread heartbeatThread;
    /**
     * Cache state for isNetworkAvailableWithCache, touched only from the heartbeat thread; the
     * value 0 forces a real check on the first call.
     */
    private long lastNetworkCheck = 0;
    private boolean wasNetworkAvailable = true;
    /**
     * Created lazily by acquireTemporaryWakeLock and reused for later heartbeats.
     */
    private android.os.PowerManager.WakeLock wakeLock;
    
    /**
     * Registered in onCreate and removed in onDestroy; it only flips isScreenOn and leaves the
     * loop to act on the change.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                isScreenOn = false;
                Log.d(TAG, "Screen turned off - switching to longer interval");
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                isScreenOn = true;
                Log.d(TAG, "Screen turned on - switching to normal interval");
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
        createNotificationChannel();
        registerScreenReceiver();
        
        // Check initial screen state
        android.os.PowerManager pm = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            isScreenOn = pm.isInteractive();
        }
        
        Log.d(TAG, "KeepAlive Service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "KeepAlive Service started");
        
        // onStartCommand runs for each start request, including restarts under START_STICKY; the
        // flag keeps one foreground notification and one loop thread per service instance.
        if (!isRunning) {
            isRunning = true;
            // Comes before any network work so the service enters the foreground promptly, which
            // startForegroundService in startKeepAliveService requires on Android O and later.
            startForeground(NOTIFICATION_ID, createNotification());
            
            // Send initial heartbeat if network available
            if (isNetworkAvailable()) {
                // The first heartbeat uses the uncached network check and is issued from the main
                // thread; sendHeartbeat moves the request itself onto the io scheduler.
                sendHeartbeat();
            }
            
            // Start optimized heartbeat thread
            startOptimizedHeartbeat();
        }
        
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing isRunning and interrupting the thread ends the heartbeat loop. clear()
        // disposes in-flight requests but leaves the composite usable.
        isRunning = false;
        if (heartbeatThread != null) {
            heartbeatThread.interrupt();
            heartbeatThread = null;
        }
        unregisterScreenReceiver();
        releaseWakeLock();
        compositeDisposable.clear();
        Log.d(TAG, "KeepAlive Service destroyed");
    }

    private void acquireWakeLock() {
        // Intentionally left empty: no long-lived wake lock is held
    }
    
    /**
     * Only a lock that is still held is released and cleared; a lock whose 10-second timeout has
     * already run out stays in the field.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
            Log.d(TAG, "WakeLock released");
        }
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android O; on older versions the builder's
        // PRIORITY_MIN takes the place of the channel importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "PTT Keep Alive Service",
                    NotificationManager.IMPORTANCE_MIN  // MIN for battery optimization
            );
            serviceChannel.setDescription("Battery-optimized background service for PTT Radio");
            serviceChannel.setShowBadge(false);
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            serviceChannel.enableLights(false);
            serviceChannel.enableVibration(false);
            serviceChannel.setSound(null, null);
            
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }

    private Notification createNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is required when targeting Android 12 and later; FLAG_UPDATE_CURRENT
        // makes the request-code-0 PendingIntent take the new intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, 
                notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("PTT Radio Active")
                .setContentText("Battery optimized - running efficiently")
                .setSmallIcon(R.drawable.ic_radio)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .setLocalOnly(true)
                .build();
    }

    private void startOptimizedHeartbeat() {
        // Example with the screen on and no network: each failed check follows a 120 s sleep, and
        // from the fourth consecutive failure onward an extra 300 s sleep is added, so checks come
        // every 420 s until one succeeds and resets the count.
        heartbeatThread = new Thread(() -> {
            int consecutiveFailures = 0;
            while (isRunning) {
                try {
                    // Adaptive interval based on screen state
                    long currentInterval = isScreenOn ? HEARTBEAT_INTERVAL : HEARTBEAT_INTERVAL_SCREEN_OFF;
                    
                    // The interval is chosen before sleeping, so a screen change during the sleep
                    // only applies to the next cycle; an interrupt during either sleep lands in
                    // the catch and leaves the loop.
                    Thread.sleep(currentInterval);
                    
                    // isRunning is read again after waking, so no heartbeat goes out once
                    // onDestroy has cleared it. The interrupt from onDestroy ends a sleep
                    // at once.
                    if (isRunning) {
                        if (isNetworkAvailableWithCache()) {
                            // Acquire wake lock only during active heartbeat
                            acquireTemporaryWakeLock();
                            // The temporary lock taken just before this call is not released
                            // afterwards but expires by itself after 10 seconds.
                            sendHeartbeat();
                            consecutiveFailures = 0;
                        } else {
                            consecutiveFailures++;
                            Log.d(TAG, "Network unavailable, skipping heartbeat. Failures: " + consecutiveFailures);
                            
                            // If consecutive failures, extend the sleep
                            if (consecutiveFailures > 3) {
                                Thread.sleep(HEARTBEAT_INTERVAL_SCREEN_OFF);
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    Log.d(TAG, "Heartbeat thread interrupted");
                    break;
                }
            }
        });
        heartbeatThread.start();
    }

    private void sendHeartbeat() {
        // Without a stored, non-empty token nothing is sent, so the loop keeps running but makes
        // no requests until a token is saved.
        String token = prefs.getString("auth_token", null);
        if (token == null || token.isEmpty()) {
            return;
        }

        // The body holds the single field is_online set to true; this service never sends an
        // offline status, not even on destroy.
        Map<String, Boolean> statusRequest = new HashMap<>();
        statusRequest.put("is_online", true);

        // The request runs on the io scheduler and its outcome is logged on the main thread;
        // keeping the Disposable lets onDestroy cancel calls still in flight. A failed request is
        // only logged and does not count toward the loop's consecutiveFailures, which counts only
        // missing network.
        compositeDisposable.add(ApiClient.getInstance(this).getApiService().updateStatus(statusRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> {
                            Log.d(TAG, "Heartbeat sent successfully");
                        },
                        throwable -> {
                            Log.w(TAG, "Heartbeat failed: " + throwable.getMessage());
                        }
                ));
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = 
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // Returns true only when an active network exists and reports itself connected; a
            // missing ConnectivityManager gives false.
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        return false;
    }
    
    /**
     * Its only caller is the heartbeat loop, which sleeps at least 120 s between calls, so the 30
     * s window has lapsed each time and every call runs a fresh check.
     */
    private boolean isNetworkAvailableWithCache() {
        // Cache network status for 30 seconds to reduce checks
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastNetworkCheck > 30000) {
            wasNetworkAvailable = isNetworkAvailable();
            lastNetworkCheck = currentTime;
        }
        return wasNetworkAvailable;
    }
    
    /**
     * Example: a heartbeat takes the partial lock for 10 s; when the next heartbeat comes 120 s
     * later the lock has timed out, so isHeld is false and the same object is acquired again. Any
     * exception is logged and the heartbeat is still sent.
     */
    private void acquireTemporaryWakeLock() {
        // Acquire a wake lock that times out after the heartbeat
        try {
            if (wakeLock == null) {
                android.os.PowerManager pm = (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    wakeLock = pm.newWakeLock(
                            android.os.PowerManager.PARTIAL_WAKE_LOCK,
                            "TelneLor:HeartbeatWakeLock"
                    );
                }
            }
            
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire(10000); // 10 seconds max for heartbeat
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to acquire temporary wake lock", e);
        }
    }
    
    private void registerScreenReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            
            // On Android 13 (TIRAMISU) and later the receiver is registered as not exported;
            // protected system broadcasts such as screen on and off are still delivered to it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(screenReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(screenReceiver, filter);
            }
            Log.d(TAG, "Screen receiver registered");
        } catch (Exception e) {
            Log.e(TAG, "Failed to register screen receiver", e);
        }
    }
    
    private void unregisterScreenReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, as when registration failed in onCreate; the catch turns that into a log
            // line so onDestroy continues.
            unregisterReceiver(screenReceiver);
            Log.d(TAG, "Screen receiver unregistered");
        } catch (Exception e) {
            // Receiver was not registered
            Log.d(TAG, "Screen receiver not registered or already unregistered");
        }
    }

    // Utility methods for service management
    public static boolean isKeepAliveEnabled(SharedPreferences prefs) {
        // Defaults to on when the preference was never written, as Settings shows it.
        return prefs.getBoolean("keep_alive_enabled", true);
    }
    
    /**
     * apply writes asynchronously; this only stores the flag and neither starts nor stops the
     * service.
     */
    public static void setKeepAliveEnabled(SharedPreferences prefs, boolean enabled) {
        prefs.edit().putBoolean("keep_alive_enabled", enabled).apply();
    }

    /**
     * On Android O and later a service started this way must call startForeground shortly
     * afterwards, which onStartCommand does on its first run.
     */
    public static void startKeepAliveService(Context context) {
        Intent serviceIntent = new Intent(context, KeepAliveService.class);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
    
    /**
     * stopService leads to onDestroy, which ends the heartbeat loop; the keep-alive preference is
     * left unchanged.
     */
    public static void stopKeepAliveService(Context context) {
        Intent serviceIntent = new Intent(context, KeepAliveService.class);
        context.stopService(serviceIntent);
    }
}
