/*
 * While the "schedule_auto_play_enabled" preference is true, rewrites the "auto_play_enabled"
 * preference so it is false inside a daily time window and true outside it, and broadcasts each
 * switch. onCreate registers a receiver for a private action and arms a repeating wall-clock alarm
 * that sends that action every five minutes, and each delivery runs checkAndUpdateAutoPlayStatus
 * through the receiver. onStartCommand promotes the service to the foreground and then either
 * re-arms the alarm and runs two checks 30 seconds apart on a new thread, or stops the service
 * when scheduling is off. onDestroy cancels the alarm through the stored pending intent and
 * unregisters the receiver.
 */
package com.telnelor.services;

import android.app.AlarmManager;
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
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.telnelor.R;
import com.telnelor.utils.CrashLogger;

import java.util.Calendar;

/**
 * Background service that automatically switches between auto-play and notification-only
 * modes based on scheduled times.
 */
public class AutoPlayScheduleService extends Service {
    
    private static final String TAG = "AutoPlayScheduleService";
    /**
     * The same string is the receiver's filter and the action of the alarm's broadcast intent,
     * which ties the two together.
     */
    private static final String ACTION_CHECK_SCHEDULE = "com.telnelor.CHECK_SCHEDULE";
    /**
     * Together with the action, this request code identifies the pending intent, so each
     * setupScheduleAlarm call gets the same one and setRepeating replaces the earlier alarm
     * instead of adding another.
     */
    private static final int SCHEDULE_REQUEST_CODE = 1001;
    private static final String CHANNEL_ID = "AUTO_PLAY_SCHEDULE";
    private static final int NOTIFICATION_ID = 3;
    
    private SharedPreferences prefs;
    private AlarmManager alarmManager;
    /**
     * Kept so onDestroy can cancel the alarm with the same pending intent that armed it.
     */
    private PendingIntent schedulePendingIntent;
    private ScheduleReceiver scheduleReceiver;
    private CrashLogger crashLogger;
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "AutoPlayScheduleService created");
        
        try {
            prefs = getSharedPreferences("TelneLor", MODE_PRIVATE);
            alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // Assigned after prefs and alarmManager, so the catch below checks it for null when a
            // failure happens before this line.
            crashLogger = CrashLogger.getInstance(this);
            
            // Register alarm receiver
            scheduleReceiver = new ScheduleReceiver();
            IntentFilter filter = new IntentFilter(ACTION_CHECK_SCHEDULE);
            // From Android 13 on, the receiver is registered as not exported, so it takes only
            // broadcasts sent from this app, which includes the app's own alarm pending intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(scheduleReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(scheduleReceiver, filter);
            }
            
            // Arms the alarm on creation whether or not scheduling is enabled; onStartCommand arms
            // it again, which replaces it rather than duplicating it.
            setupScheduleAlarm();
            
            crashLogger.logInfo(TAG, "onCreate", "Service created successfully");
        } catch (Exception e) {
            Log.e(TAG, "Error in onCreate: " + e.getMessage(), e);
            if (crashLogger != null) {
                crashLogger.logError(TAG, "onCreate", "Failed to initialize service", e);
            }
            // Rethrown after logging so the platform still sees the failed creation.
            throw e;
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "AutoPlayScheduleService started");
        // A start through startForegroundService (SettingsFragment) requires the foreground
        // notification, even when the service stops itself right away.
        startForeground(NOTIFICATION_ID, createNotification());
        
        try {
            // Check if scheduling is enabled
            boolean scheduleEnabled = prefs.getBoolean("schedule_auto_play_enabled", false);
            
            crashLogger.logInfo(TAG, "onStartCommand", "Service started, scheduling enabled: " + scheduleEnabled);
            
            if (scheduleEnabled) {
                setupScheduleAlarm();
                
                // Perform initial check on background thread to avoid ANR
                new Thread(() -> {
                    try {
                        checkAndUpdateAutoPlayStatus();
                        
                        Thread.sleep(30000); // Wait before second check
                        checkAndUpdateAutoPlayStatus();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        crashLogger.logError(TAG, "onStartCommand", "Thread interrupted during schedule check", e);
                    } catch (Exception e) {
                        crashLogger.logError(TAG, "onStartCommand", "Error during background schedule check", e);
                    }
                }).start();
            } else {
                crashLogger.logInfo(TAG, "onStartCommand", "Scheduling disabled, stopping service");
                // Stop service if scheduling is disabled
                stopSelf();
            }
            
            return START_STICKY;
        } catch (Exception e) {
            Log.e(TAG, "Error in onStartCommand: " + e.getMessage(), e);
            crashLogger.logError(TAG, "onStartCommand", "Critical error in service start", e);
            return START_STICKY;
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "AutoPlayScheduleService destroyed");
        
        if (alarmManager != null && schedulePendingIntent != null) {
            // Cancels the repeating alarm; without this it would keep firing after the receiver is
            // gone.
            alarmManager.cancel(schedulePendingIntent);
        }
        
        if (scheduleReceiver != null) {
            try {
                unregisterReceiver(scheduleReceiver);
            } catch (IllegalArgumentException e) {
                // Receiver not registered, ignore
            }
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null; // Not a bound service
    }
    
    private Notification createNotification() {
        // Creating a channel with an existing id does not reset it, so calling this on every start
        // is harmless; IMPORTANCE_MIN keeps the ongoing notification low in the shade.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Auto-play Schedule",
                NotificationManager.IMPORTANCE_MIN);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Auto-play schedule active")
            .setSmallIcon(R.drawable.ic_radio)
            .setOngoing(true)
            .build();
    }
    
    private void setupScheduleAlarm() {
        try {
            Intent intent = new Intent(ACTION_CHECK_SCHEDULE);
            // Android 12 and later require a mutability flag on pending intents;
            // FLAG_UPDATE_CURRENT keeps the existing pending intent and updates its extras.
            schedulePendingIntent = PendingIntent.getBroadcast(this, SCHEDULE_REQUEST_CODE, intent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            
            // Check every 5 minutes for schedule changes
            long intervalMillis = 5 * 60 * 1000; // 5 minutes
            // The first firing comes one interval after setup, not immediately; RTC_WAKEUP uses
            // wall-clock time and wakes the device, and repeating alarms are inexact from Android
            // 4.4 on, so the five minutes can drift.
            long triggerTime = System.currentTimeMillis() + intervalMillis;
            
            if (alarmManager != null) {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, intervalMillis, 
                    schedulePendingIntent);
                
                Log.d(TAG, "Schedule alarm set with 5-minute intervals");
                // Logs the interval in seconds: 300,000 ms divided by 1000 gives 300s.
                crashLogger.logInfo(TAG, "setupScheduleAlarm", "Alarm scheduled successfully, interval: " + (intervalMillis / 1000) + "s");
            } else {
                crashLogger.logError(TAG, "setupScheduleAlarm", "AlarmManager is null, cannot set schedule alarm");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error setting up schedule alarm: " + e.getMessage(), e);
            crashLogger.logError(TAG, "setupScheduleAlarm", "Failed to setup schedule alarm", e);
        }
    }
    
    private void checkAndUpdateAutoPlayStatus() {
        try {
            // Check if scheduling is still enabled
            boolean scheduleEnabled = prefs.getBoolean("schedule_auto_play_enabled", false);
            
            if (!scheduleEnabled) {
                Log.d(TAG, "Schedule disabled, stopping service");
                crashLogger.logInfo(TAG, "checkAndUpdateAutoPlayStatus", "Schedule disabled, stopping service");
                // May run on the background thread or on the receiver's main thread; either way
                // the service stops and onDestroy cancels the alarm.
                stopSelf();
                return;
            }
        
            Calendar now = Calendar.getInstance();
            int currentHour = now.get(Calendar.HOUR_OF_DAY);
            int currentMinute = now.get(Calendar.MINUTE);
            // Minutes since local midnight; for example, 14:05 gives 14 * 60 + 5 = 845.
            int currentTimeInMinutes = currentHour * 60 + currentMinute;
            
            // Get schedule settings with defaults
            int startHour = prefs.getInt("schedule_start_hour", 8);
            int startMinute = prefs.getInt("schedule_start_minute", 0);
            int endHour = prefs.getInt("schedule_end_hour", 16);
            int endMinute = prefs.getInt("schedule_end_minute", 30);
            
            int startTimeInMinutes = startHour * 60 + startMinute;
            // With the defaults, start is 8 * 60 + 0 = 480 and end is 16 * 60 + 30 = 990.
            int endTimeInMinutes = endHour * 60 + endMinute;
            
            String currentTimeStr = String.format("Current: %02d:%02d, Schedule: %02d:%02d-%02d:%02d", 
                currentHour, currentMinute, startHour, startMinute, endHour, endMinute);
            
            // Determine if we should be in notification-only mode (during scheduled time)
            boolean shouldBeNotificationOnly;
            
            // Start is inclusive and end exclusive: with 480 to 990, 16:29 (989) is inside and
            // 16:30 (990) is outside. Equal start and end take this branch and match no minute, so
            // auto-play stays on all day.
            if (startTimeInMinutes <= endTimeInMinutes) {
                // Same day schedule (e.g., 08:00-16:30)
                shouldBeNotificationOnly = (currentTimeInMinutes >= startTimeInMinutes && 
                    currentTimeInMinutes < endTimeInMinutes);
            } else {
                // Overnight schedule (e.g., 22:00-06:00)
                shouldBeNotificationOnly = (currentTimeInMinutes >= startTimeInMinutes || 
                    currentTimeInMinutes < endTimeInMinutes);
            }
            
            // Get current auto-play state
            boolean currentAutoPlay = prefs.getBoolean("auto_play_enabled", true);
            boolean shouldBeAutoPlay = !shouldBeNotificationOnly;
            
            // Update if needed
            if (currentAutoPlay != shouldBeAutoPlay) {
                prefs.edit()
                    .putBoolean("auto_play_enabled", shouldBeAutoPlay)
                    .apply();
                
                String mode = shouldBeAutoPlay ? "auto-play" : "notification-only";
                String timeStr = String.format("%02d:%02d", currentHour, currentMinute);
                Log.i(TAG, String.format("Schedule triggered: Switched to %s mode at %s", mode, timeStr));
                crashLogger.logInfo(TAG, "checkAndUpdateAutoPlayStatus", 
                    String.format("Mode changed to %s at %s. %s", mode, timeStr, currentTimeStr));
                
                // Send broadcast to notify other components
                Intent updateIntent = new Intent("com.telnelor.AUTO_PLAY_MODE_CHANGED");
                updateIntent.putExtra("auto_play_enabled", shouldBeAutoPlay);
                updateIntent.putExtra("triggered_by_schedule", true);
                sendBroadcast(updateIntent);
                
            } else {
                // No change needed, just log debug info
                if (currentTimeInMinutes % 15 == 0) { // Log every 15 minutes to avoid spam
                    crashLogger.logInfo(TAG, "checkAndUpdateAutoPlayStatus", 
                        String.format("Schedule check: No change needed. %s", currentTimeStr));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in checkAndUpdateAutoPlayStatus: " + e.getMessage(), e);
            crashLogger.logError(TAG, "checkAndUpdateAutoPlayStatus", "Error checking/updating auto-play status", e);
        }
    }
    
    /**
     * Broadcast receiver for schedule check alarms
     */
    private class ScheduleReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Other actions are logged as errors and take no further action.
                if (ACTION_CHECK_SCHEDULE.equals(intent.getAction())) {
                    Log.d(TAG, "Schedule check alarm triggered");
                    
                    checkAndUpdateAutoPlayStatus();
                } else {
                    // Log unexpected action instead of ignoring silently
                    AutoPlayScheduleService.this.crashLogger.logError(TAG, "ScheduleReceiver.onReceive", 
                        "Received unexpected action: " + intent.getAction());
                }
            } catch (Exception e) {
                Log.e(TAG, "Error in ScheduleReceiver.onReceive: " + e.getMessage(), e);
                AutoPlayScheduleService.this.crashLogger.logError(TAG, "ScheduleReceiver.onReceive", 
                    "Error processing schedule alarm", e);
            }
        }
    }
}
