/*
 * Runs as an Android service that asks the server for pending notifications every five seconds and
 * turns each returned item into push-to-talk playback or a survey, poll, event or contact-request
 * notification. onCreate creates the channels, reads the device id and takes a 10-minute wake
 * lock. onStartCommand tries foreground mode, then registers the device and starts the polling
 * loop once, guarded by isPolling. Each poll response goes through handleNotifications to
 * processNotification, which dispatches on keys in the item's data. A PTT message is checked
 * against processedMessageIds, and its server notification id waits in the "TelneLor" preferences
 * until markPendingNotificationRead reports how it was played. onDestroy stops the loop, disposes
 * pending Rx requests and releases the wake lock.
 */
package com.telnelor.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telnelor.R;
import com.telnelor.activities.MainActivity;
import com.telnelor.crypto.E2EEncryptionManager;
import com.telnelor.crypto.KeyExchangeManager;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.Poll;
import com.telnelor.network.ApiClient;
import com.telnelor.utils.CrashLogger;
import com.telnelor.utils.DebugManager;
import com.telnelor.utils.ErrorLogger;
import com.telnelor.utils.GlobalAudioQueue;
import com.telnelor.utils.MessageGroupManager;
import com.telnelor.utils.MuteManager;
import com.telnelor.utils.NotificationSoundPlayer;
import com.telnelor.utils.SmartAudioManager;
import com.telnelor.utils.TokenManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class NotificationPollingService extends Service {
    private static final String TAG = "NotificationPolling";
    /**
     * The high-importance channel built in createNotificationChannel. PTT, survey, event and
     * contact-request notifications are all posted to it; the foreground notification uses the
     * separate "PTT_SERVICE" channel instead.
     */
    private static final String CHANNEL_ID = "PTTNotifications";
    /**
     * Milliseconds between the end of one pollForNotifications call and the next. That call
     * returns as soon as the request is submitted, so a response slower than five seconds can
     * overlap with the next poll.
     */
    private static final int POLL_INTERVAL = 5000; // 5 seconds
    
    /**
     * Bound to the main looper, so the polling runnable runs on the same thread that
     * observeOn(mainThread) delivers responses to. isPolling and processedMessageIds are therefore
     * only read and written from the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stays null until startPolling builds it. stopPolling uses this reference to remove a pending
     * repost from the handler.
     */
    private Runnable pollingRunnable;
    /**
     * Every Rx request subscription is added here, so clear() in onDestroy disposes the ones still
     * in flight and their callbacks are not delivered afterwards.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * ANDROID_ID read in onCreate. It is sent as "device_id" in the register, poll and mark-read
     * requests.
     */
    private String deviceId;
    /**
     * Set to true only in startPolling and to false only in stopPolling. onStartCommand checks it
     * to avoid starting a second loop on repeated start commands, and the runnable checks it
     * before rescheduling itself.
     */
    private boolean isPolling = false;
    private E2EEncryptionManager encryptionManager;
    private KeyExchangeManager keyExchangeManager;
    /**
     * The long-lived partial wake lock from onCreate. downloadAndPlayAudioWithDucking may acquire
     * it again for 30 s, and onDestroy releases it only if it is still held.
     */
    private PowerManager.WakeLock wakeLock;
    
    // Track processed message IDs to prevent duplicates
    private Set<String> processedMessageIds = new HashSet<>();

    
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first, so both channels exist before onStartCommand posts the foreground
        // notification on "PTT_SERVICE" on Android 8.0 and later.
        createNotificationChannel();
        deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        
        // Debug logging for development
        DebugManager.logDebug(TAG, "NotificationPollingService created with device ID: " + deviceId);
        // Only the first eight characters of the device id go into this info-level line and the
        // database entry below.
        DebugManager.logInfo(TAG, "NotificationPollingService onCreate - Service created with device ID: " + deviceId.substring(0, 8) + "...");
        encryptionManager = new E2EEncryptionManager(this);
        keyExchangeManager = new KeyExchangeManager(this);
        
        // Initialize wake lock to keep device awake for background message processing
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // PARTIAL_WAKE_LOCK keeps the CPU running while the screen may be off, so the handler loop
        // and network callbacks keep running.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TelneLor:NotificationPolling");
        // A timed acquire: 10 * 60 * 1000 = 600000 ms. After that the lock is released
        // automatically, and onDestroy's isHeld check then skips its own release.
        wakeLock.acquire(10 * 60 * 1000L); // 10 minutes
        DebugManager.logDebug(TAG, "Wake lock acquired for notification polling");
        
        // Log to database
        try {
            // Database logging is wrapped in its own try block, so a CrashLogger failure is only
            // logged and never stops service creation.
            CrashLogger logger = CrashLogger.getInstance(this);
            if (logger != null) {
                // The entry records whether the wake lock is held right after acquire, as
                // "acquired" or "failed".
                logger.logInfo("NotificationPollingService", "onCreate", 
                    "Service created with device ID: " + deviceId.substring(0, 8) + "..., wake lock: " + 
                    (wakeLock.isHeld() ? "acquired" : "failed"));
            }
        } catch (Exception e) {
            DebugManager.logError(TAG, "Failed to log onCreate to database: " + e.getMessage());
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugManager.logDebug(TAG, "=== NOTIFICATION POLLING SERVICE STARTED ===");
        DebugManager.logDebug(TAG, "Service flags: " + flags + ", startId: " + startId);
        DebugManager.logDebug(TAG, "Is currently polling: " + isPolling);
        DebugManager.logDebug(TAG, "Android version: " + Build.VERSION.SDK_INT);
        
        // Production logging
        DebugManager.logInfo(TAG, "NotificationPollingService onStartCommand - Service started, polling active: " + isPolling);
        // Same guarded pattern as in onCreate: a failure in the database logger goes only to
        // logcat.
        try {
            CrashLogger logger = CrashLogger.getInstance(this);
            if (logger != null) {
                logger.logInfo("NotificationPollingService", "onStartCommand", 
                    "Service started, polling active: " + isPolling + ", Android: " + Build.VERSION.SDK_INT);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to log onStartCommand to database: " + e.getMessage());
        }
        
        // Try to start as foreground service with graceful fallback
        try {
            // Built on the "PTT_SERVICE" channel. startForeground posts it with id 1 and ties the
            // service to that ongoing notification.
            Notification notification = createForegroundServiceNotification();
            startForeground(1, notification);
            Log.i(TAG, "Successfully started as foreground service");
        } catch (Exception e) {
            // If startForeground throws, the service keeps running in the background. The failure
            // is recorded in both logcat and CrashLogger, and polling still starts below.
            Log.w(TAG, "Failed to start as foreground service (Android 14+ restriction): " + e.getMessage());
            
            // Log to database
            try {
                CrashLogger logger = CrashLogger.getInstance(this);
                if (logger != null) {
                    logger.logError("NotificationPollingService", "onStartCommand", 
                        "Failed to start as foreground service, continuing as background service: " + e.getMessage());
                }
            } catch (Exception logException) {
                Log.e(TAG, "Failed to log foreground service warning: " + logException.getMessage());
            }
        }
        
        // Always start polling regardless of foreground service success/failure
        if (!isPolling) {
            // Registration is asynchronous and not awaited, so the first poll may be sent before
            // the server has answered the registration request.
            Log.d(TAG, "Starting fresh polling session...");
            registerDevice();
            startPolling();
        } else {
            Log.d(TAG, "Polling already active, skipping startup");
        }
        
        // START_STICKY asks the system to recreate the service after killing it. The intent can
        // then be null, and this method never reads it.
        return START_STICKY; // Restart if killed
    }
    
    /**
     * Sends device_id and device_type "android" to the server. The reply is only logged and
     * nothing is retried. onStartCommand calls this whenever isPolling is false, so it runs again
     * on each start while polling is off or disabled.
     */
    private void registerDevice() {
        Log.d(TAG, "=== REGISTERING DEVICE ===");
        
        // Check authentication before registering with server
        String token = TokenManager.getToken(this);
        // The token is only checked and logged here. It is not put into the request map, and
        // registration is sent whether or not a token exists.
        if (token == null) {
            Log.e(TAG, "❌ WARNING: No auth token for device registration - attempting anyway");
        }
        
        Log.d(TAG, "✓ Auth token available for device registration");
        
        Map<String, String> request = new HashMap<>();
        request.put("device_id", deviceId);
        request.put("device_type", "android");
        
        Log.d(TAG, "✓ Device registration request prepared - device_id: " + deviceId + ", type: android");
        
        // A null client ends registration without sending anything. Polling is still started by
        // the caller.
        ApiClient apiClient = ApiClient.getInstance(this);
        if (apiClient == null) {
            Log.e(TAG, "❌ DEVICE REGISTRATION FAILED: ApiClient is null");
            return;
        }
        
        Log.d(TAG, "✓ Making device registration request to: https://ptt.example/api/notifications/register");
        
        // subscribeOn(io) keeps the network call off the main thread, and observeOn(mainThread)
        // brings the result back to it. Adding the disposable lets onDestroy cancel the request.
        compositeDisposable.add(
            apiClient.getApiService().registerDevice(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        Log.d(TAG, "✓ DEVICE REGISTRATION SUCCESS: Device registered with server");
                    },
                    error -> {
                        Log.e(TAG, "❌ DEVICE REGISTRATION ERROR: " + error.getMessage());
                        if (error.getCause() != null) {
                            Log.e(TAG, "❌ DEVICE REGISTRATION ERROR CAUSE: " + error.getCause().getMessage());
                        }
                        error.printStackTrace();
                    }
                )
        );
    }
    
    private void startPolling() {
        // The guard prevents a second runnable from being posted, which would double the poll
        // rate.
        if (isPolling) return;
        
        // Check if notifications are enabled in settings
        android.content.SharedPreferences prefs = getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
        // A missing key counts as enabled, so polling runs until the user explicitly turns
        // notifications off.
        boolean notificationsEnabled = prefs.getBoolean("notifications_enabled", true); // Default to enabled
        
        // When disabled, isPolling stays false. The next onStartCommand will therefore call
        // registerDevice and startPolling again.
        if (!notificationsEnabled) {
            Log.d(TAG, "Notifications are disabled - not starting polling");
            return;
        }
        
        // Set before the first post, so a startPolling call while the loop is running returns at
        // the guard.
        isPolling = true;
        
        // Polls, then reposts itself only while isPolling is true. Trace: if the setting is
        // switched off, pollForNotifications calls stopPolling, isPolling becomes false, and run()
        // returns without reposting, so the loop ends on that tick.
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                pollForNotifications();
                if (isPolling) {
                    handler.postDelayed(this, POLL_INTERVAL);
                }
            }
        };
        
        // post rather than postDelayed: the first poll runs on the next main-loop turn, not after
        // five seconds.
        handler.post(pollingRunnable);
        Log.d(TAG, "Started polling for notifications");
        // Written to CrashLogger as well, so the start of each polling session is visible in the
        // stored log.
        logPollingActivity("startPolling", "Polling started with " + POLL_INTERVAL + "ms interval");
    }
    
    private void pollForNotifications() {
        // Check if notifications are enabled in settings before making API calls
        SharedPreferences prefs = getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
        // Read on every tick, so turning notifications off stops the loop within one interval.
        // Turning them back on does not restart it from here; startPolling is only called from
        // onStartCommand.
        boolean notificationsEnabled = prefs.getBoolean("notifications_enabled", true); // Default to enabled
        
        if (!notificationsEnabled) {
            Log.d(TAG, "Notifications are disabled - stopping polling");
            stopPolling();
            return;
        }
        
        // Clean up processed message IDs periodically to prevent memory leak
        if (processedMessageIds.size() > 100) {
            // The set is emptied all at once when it passes 100 entries, that is, at 101.
            // Duplicate suppression therefore covers only ids seen since the last clear, and a
            // message id the server returns again after a clear is processed again.
            Log.d(TAG, "Cleaning up processed message IDs cache - size: " + processedMessageIds.size());
            processedMessageIds.clear();
        }
        
        Log.d(TAG, "=== POLLING FOR NOTIFICATIONS ===");
        // Together with the entries at the token check and around the request, every tick that
        // reaches the request writes at least four CrashLogger rows.
        logPollingActivity("pollForNotifications", "Starting polling attempt");
        
        // Check authentication before polling - proceed even without a token
        String token = TokenManager.getToken(this);
        // A null token becomes the empty string so the isEmpty and length checks below cannot
        // throw. The token itself is never added to the poll request.
        if (token == null) {
            Log.e(TAG, "❌ WARNING: No auth token available - attempting to continue anyway");
            logPollingActivity("pollForNotifications", "WARNING: No auth token - trying with fallback");
            token = ""; // Use empty token as fallback
        }
        
        Log.d(TAG, "✓ Auth token status: " + (token.isEmpty() ? "EMPTY" : "present"));
        logPollingActivity("pollForNotifications", "Auth token status: " + (token.length() > 0 ? "present" : "EMPTY"));
        
        // The poll body carries only device_id; the server identifies the device by the ANDROID_ID
        // read in onCreate.
        Map<String, String> request = new HashMap<>();
        request.put("device_id", deviceId);
        
        Log.d(TAG, "✓ Polling request prepared with device_id: " + deviceId);
        
        ApiClient apiClient = ApiClient.getInstance(this);
        // Returning here skips only this tick. isPolling is unchanged, so the runnable still
        // reposts and the next tick tries again.
        if (apiClient == null) {
            Log.e(TAG, "❌ POLLING FAILED: ApiClient is null");
            return;
        }
        
        if (apiClient.getApiService() == null) {
            Log.e(TAG, "❌ POLLING FAILED: ApiService is null");
            return;
        }
        
        Log.d(TAG, "✓ ApiClient and ApiService available, making request to: https://ptt.example/api/notifications/poll");
        logPollingActivity("pollForNotifications", "Making HTTP request to https://ptt.example/api/notifications/poll");
        
        // The success path hands the parsed response to handleNotifications on the main thread,
        // where processedMessageIds is also read and written.
        compositeDisposable.add(
            apiClient.getApiService().pollNotifications(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    response -> {
                        Log.d(TAG, "✓ POLLING SUCCESS: Received response from server");
                        logPollingActivity("pollForNotifications", "SUCCESS: HTTP response received");
                        handleNotifications(response);
                    },
                    error -> {
                        // A failed poll is only logged, together with its exception type and
                        // cause. The loop keeps its schedule and tries again on the next tick.
                        Log.e(TAG, "❌ POLLING ERROR: " + error.getMessage());
                        String errorType = error.getClass().getSimpleName();
                        String errorMessage = error.getMessage();
                        logPollingActivity("pollForNotifications", "HTTP ERROR (" + errorType + "): " + errorMessage);
                        if (error.getCause() != null) {
                            Log.e(TAG, "❌ POLLING ERROR CAUSE: " + error.getCause().getMessage());
                            logPollingActivity("pollForNotifications", "Error cause: " + error.getCause().getMessage());
                        }
                        error.printStackTrace();
                    }
                )
        );
        
        // Logged right after submission, before any response, so in the log it appears ahead of
        // the success or error line of the same poll.
        Log.d(TAG, "✓ Polling request submitted to background thread");
        logPollingActivity("pollForNotifications", "HTTP request submitted to background thread");
    }
    
    /**
     * Uses play method "manual". Surveys, polls, events and contact requests are marked read
     * through this wrapper.
     */
    private void markNotificationAsRead(String notificationId) {
        markNotificationAsReadWithPlayMethod(notificationId, "manual");
    }
    
    /**
     * Sends notification_id, play_method and device_id. The play methods used in this class are
     * "manual", "auto_play" and "muted". The reply is only logged, so a failed mark is not
     * retried.
     */
    private void markNotificationAsReadWithPlayMethod(String notificationId, String playMethod) {
        Log.d(TAG, "=== MARKING NOTIFICATION AS READ ===");
        Log.d(TAG, "Notification ID: " + notificationId + ", Play Method: " + playMethod);
        
        // The try catches only exceptions thrown while building and subscribing. Failures of the
        // request itself arrive in the error callback.
        try {
            ApiClient apiClient = ApiClient.getInstance(this);
            if (apiClient == null) {
                Log.e(TAG, "❌ Cannot mark notification as read: ApiClient is null");
                return;
            }
            
            Map<String, String> request = new HashMap<>();
            request.put("notification_id", notificationId);
            request.put("play_method", playMethod);
            request.put("device_id", deviceId);
            
            compositeDisposable.add(
                apiClient.getApiService().markNotificationRead(request)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        response -> {
                            Log.d(TAG, "✓ Notification marked as read successfully with play_method: " + playMethod);
                        },
                        error -> {
                            Log.e(TAG, "❌ Failed to mark notification as read: " + error.getMessage());
                        }
                    )
            );
        } catch (Exception e) {
            Log.e(TAG, "❌ Exception marking notification as read: " + e.getMessage());
        }
    }
    
    /**
     * Checks a null response, then the success flag, then null data, then an empty list, and
     * returns at the first that applies. Only a successful, non-empty list reaches the loop.
     */
    private void handleNotifications(ApiResponse<List<Map<String, Object>>> response) {
        Log.d(TAG, "=== HANDLING NOTIFICATIONS RESPONSE ===");
        
        if (response == null) {
            Log.e(TAG, "❌ Response is null");
            return;
        }
        
        Log.d(TAG, "✓ Response received - success: " + response.isSuccess());
        
        if (!response.isSuccess()) {
            Log.e(TAG, "❌ Response indicates failure");
            return;
        }
        
        if (response.getData() == null) {
            Log.d(TAG, "✓ No notifications data (empty response)");
            return;
        }
        
        List<Map<String, Object>> notifications = response.getData();
        Log.d(TAG, "✓ Received " + notifications.size() + " notifications");
        logPollingActivity("handleNotifications", "Received " + notifications.size() + " notifications");
        
        if (notifications.isEmpty()) {
            Log.d(TAG, "✓ No pending notifications");
            return;
        }
        
        // Items are handled one after another on the main thread. processNotification catches its
        // own exceptions, so one malformed item does not stop the rest of the list.
        for (int i = 0; i < notifications.size(); i++) {
            Map<String, Object> notification = notifications.get(i);
            Log.d(TAG, "✓ Processing notification " + (i + 1) + "/" + notifications.size());
            // The whole raw item is logged, data map included, before dispatch.
            Log.d(TAG, "Raw notification data: " + notification.toString());
            logPollingActivity("processNotification", "Processing notification " + (i + 1) + " of " + notifications.size());
            processNotification(notification);
        }
        
        Log.d(TAG, "✓ Finished processing all notifications");
    }
    
    /**
     * Dispatch order is message_id, then survey_id, poll_id, event_id, then request_id. A payload with
     * several of these keys is handled only as the first one found. Ids are read through idOf, so
     * numbers Gson gives as doubles (12.0) come out as "12". data may be a JSON string or a Map;
     * any other type leaves data null and ends in the "no id found" warning. Any exception, including a
     * non-String title or body, a malformed JSON string, or a non-numeric survey or event id, is
     * caught at the end, and that one item is skipped.
     */
    private void processNotification(Map<String, Object> notification) {
        try {
            String title = (String) notification.get("title");
            String body = (String) notification.get("body");
            // Left as Object because the server may send data as a JSON string or as an
            // already-parsed map; the branches below handle both.
            Object dataObj = notification.get("data");
            
            // Extract the notification ID from the server response
            Object notificationIdObj = notification.get("id");
            
            Log.d(TAG, "Processing notification - Title: " + title + ", Body: " + body);
            Log.d(TAG, "Data object type: " + (dataObj != null ? dataObj.getClass().getSimpleName() : "null"));
            Log.d(TAG, "Data content: " + dataObj);
            
            // Stays null when dataObj is neither a String nor a Map, which leads to the final else
            // branch.
            JSONObject data = null;
            // Handle both JSON string and parsed object
            if (dataObj != null) {
                if (dataObj instanceof String) {
                    data = new JSONObject((String) dataObj);
                    Log.d(TAG, "Parsed data from JSON string");
                } else if (dataObj instanceof Map) {
                    // Wraps the Gson map. Numeric values inside it stay doubles, which is why
                    // every id below is read through idOf.
                    data = new JSONObject((Map<?, ?>) dataObj);
                    Log.d(TAG, "Converted data from Map object");
                }
                
                if (data != null && data.has("message_id")) {
                    // get is used because has() has just confirmed the key. idOf turns a Gson
                    // double such as 682.0 into "682".
                    String messageId = idOf(data.get("message_id"));
                    // opt returns null for a missing key, and idOf maps null to "". A message
                    // without sender_id therefore carries an empty sender id.
                    String senderId = idOf(data.opt("sender_id"));
                    String recipientType = data.optString("recipient_type");
                    String recipientId = idOf(data.opt("recipient_id"));
                    
                    // Try multiple fields for sender name
                    String senderName = data.optString("sender_name", "");
                    if (senderName.isEmpty()) {
                        senderName = data.optString("sender_username", "");
                    }
                    if (senderName.isEmpty()) {
                        senderName = "User " + senderId; // Fallback if no name available
                    }
                    
                    // Check if this message has already been processed to prevent duplicates
                    if (processedMessageIds.contains(messageId)) {
                        // Returns before a pending notification id is stored and before
                        // handlePTTMessage runs, so a repeated item neither plays nor marks
                        // anything read a second time.
                        Log.w(TAG, "🚫 DUPLICATE MESSAGE DETECTED - Already processed message ID: " + messageId + " from " + senderName);
                        Log.w(TAG, "🚫 SKIPPING DUPLICATE to prevent double playback");
                        return;
                    }
                    
                    // Add to processed set
                    processedMessageIds.add(messageId);
                    // Recorded before playback is attempted. A failure later in handlePTTMessage
                    // or in the download still suppresses this id until the set is next cleared.
                    Log.d(TAG, "✓ Marked message " + messageId + " as processed to prevent duplicates");
                    
                    Log.d(TAG, "Found PTT message data - ID: " + messageId + ", Sender: " + senderName + " (ID: " + senderId + ")");
                    
                    // Store the notification ID but DON'T mark as read yet
                    // markPendingNotificationRead marks it once the message is queued or left to the user
                    if (notificationIdObj != null) {
                        // Same normalisation as the message id, so a server id 55.0 is stored as
                        // "55".
                        String notificationId = idOf(notificationIdObj);
                        // Store notification ID for later marking as read when audio plays
                        SharedPreferences prefs = getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
                        // PTT notifications are not marked read here, unlike survey and event
                        // ones. The server notification id is kept under
                        // "pending_notification_<messageId>" until markPendingNotificationRead
                        // reports how the message is played: "auto_play" once downloaded audio
                        // is queued, "manual" when it is left to the user.
                        prefs.edit().putString("pending_notification_" + messageId, notificationId).apply();
                        // The key includes the message id. Two items for one message would share
                        // the key, but the duplicate check above stops the second one earlier.
                        Log.d(TAG, "✓ Stored notification ID " + notificationId + " for message " + messageId + " - will mark as read after successful audio playback");
                    }
                    
                    // Called only after the pending id is saved, because
                    // markPendingNotificationRead inside handlePTTMessage and its download
                    // callback looks that key up.
                    handlePTTMessage(messageId, senderId, senderName, recipientType, recipientId);
                } else if (data != null && data.has("survey_id")) {
                    // This is a survey notification
                    String surveyId = idOf(data.opt("survey_id"));
                    // Defaults fill in a missing group name or notification type, so
                    // handleSurveyNotification's switch always receives a non-null string.
                    String groupName = data.optString("group_name", "Unknown Group");
                    String notificationType = data.optString("notification_type", "survey_created");
                    
                    Log.d(TAG, "Found survey notification - ID: " + surveyId + ", Group: " + groupName + ", Type: " + notificationType);
                    
                    // The notification is built first and marked read afterwards. If the survey id
                    // is not numeric, handleSurveyNotification throws, the catch at the end skips
                    // the mark, and the server item stays unread.
                    handleSurveyNotification(surveyId, groupName, notificationType, title, body);
                    
                    // Mark survey notification as read if we have the notification ID
                    if (notificationIdObj != null) {
                        String notificationId = idOf(notificationIdObj);
                        markNotificationAsRead(notificationId);
                    }
                } else if (data != null && data.has("poll_id")) {
                    // A new poll in one of the user's groups, shown as on the creator's device
                    showPollInvitation(Integer.parseInt(idOf(data.get("poll_id"))), data.optString("group_name", "Group"));
                    // The poll is loaded asynchronously, so this mark is sent right after the
                    // request is queued, whether or not the poll later loads.
                    if (notificationIdObj != null) {
                        markNotificationAsRead(idOf(notificationIdObj));
                    }
                } else if (data != null && data.has("event_id")) {
                    // This is an event notification
                    String eventId = idOf(data.opt("event_id"));
                    // A missing group_id becomes "", which handleEventNotification checks before
                    // parsing it.
                    String groupId = idOf(data.opt("group_id"));
                    String eventTitle = data.optString("title", "Event");
                    String eventDate = data.optString("event_date", "");
                    // The type comes from the outer notification map, not from data. A non-String
                    // value there throws and ends in the catch.
                    String notificationType = (String) notification.get("type");
                    
                    if (notificationType == null) {
                        // An item without a type is treated as a newly created event, which picks
                        // the "New Event" wording when the server sends no title.
                        notificationType = "event_created";
                    }
                    
                    Log.d(TAG, "Found event notification - ID: " + eventId + ", Type: " + notificationType + ", Title: " + eventTitle);
                    
                    // Same order as for surveys: a non-numeric event id throws inside the handler,
                    // and the item is not marked read.
                    handleEventNotification(eventId, groupId, eventTitle, eventDate, notificationType, title, body);
                    
                    // Mark event notification as read if we have the notification ID
                    if (notificationIdObj != null) {
                        String notificationId = idOf(notificationIdObj);
                        markNotificationAsRead(notificationId);
                    }
                } else if (data != null && data.has("request_id")) {
                    // A contact request from another user, answered from the notification
                    showContactRequestNotification(idOf(data.get("request_id")), idOf(data.opt("sender_id")),
                        data.optString("sender_name", "Someone"), title, body);
                    // Reached only after the notification is posted. A non-numeric request id
                    // throws in showContactRequestNotification first, so the item is not marked
                    // read.
                    if (notificationIdObj != null) {
                        markNotificationAsRead(idOf(notificationIdObj));
                    }
                } else {
                    // Reached when data exists but has none of the five dispatch keys; the item is
                    // skipped and not marked read.
                    Log.w(TAG, "No message_id, survey_id, or event_id found in notification data");
                }
            } else {
                // An item without data is skipped and never marked read, so it can be returned
                // again on later polls.
                Log.w(TAG, "No data object in notification");
            }
        } catch (Exception e) {
            // Only the message is logged. The item is skipped, and the loop in handleNotifications
            // moves on to the next one.
            Log.e(TAG, "Error processing notification: " + e.getMessage());
        }
    }
    
    /** Loads the poll (GET polls/{id}) and shows its invitation through PollNotificationService. */
    private void showPollInvitation(int pollId, String groupName) {
        // A Retrofit Call queued with enqueue, not an Rx subscription. It is not added to
        // compositeDisposable, so onDestroy does not cancel it. On Android, Retrofit delivers
        // these callbacks on the main thread.
        ApiClient.getInstance(this).getApiService().getPoll("Bearer " + TokenManager.getToken(this), pollId)
            .enqueue(new retrofit2.Callback<ApiResponse<Poll>>() {
                @Override
                public void onResponse(retrofit2.Call<ApiResponse<Poll>> call, retrofit2.Response<ApiResponse<Poll>> response) {
                    // An HTTP success status, a body and non-null data are all required before the
                    // invitation is built.
                    if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                        new PollNotificationService(NotificationPollingService.this)
                            .sendPollInvitation(response.body().getData(), groupName);
                    } else {
                        // Non-2xx results, or a body without data, are logged with the HTTP status
                        // code; no notification is shown.
                        Log.e(TAG, "Failed to load poll " + pollId + ": " + response.code());
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<ApiResponse<Poll>> call, Throwable t) {
                    // Network or parsing failures end here; the poll notification was already
                    // marked read by the caller.
                    Log.e(TAG, "Failed to load poll " + pollId + ": " + t.getMessage());
                }
            });
    }

    /**
     * Records the sender, broadcasts the arrival, then picks one of four paths from preferences:
     * recording, mute all, auto-play, or manual tap. Only the auto-play path leaves the read mark
     * to its download callback.
     */
    private void handlePTTMessage(String messageId, String senderId, String senderName, 
                                String recipientType, String recipientId) {
        Log.d(TAG, "=== HANDLE PTT MESSAGE CALLED ===");
        Log.d(TAG, "✓ Message ID: " + messageId + ", Sender: " + senderName + " (ID: " + senderId + ")");
        Log.d(TAG, "✓ Recipient Type: " + recipientType + ", Recipient ID: " + recipientId);
        // The lifecycle entry goes to logcat and to CrashLogger under PTT_LIFECYCLE.
        logMessageLifecycle("MESSAGE_RECEIVED", "Message " + messageId + " received on device from " + senderName, messageId, senderId, recipientId);
        // Save sender info as last received
        saveLastReceivedSender(senderId, senderName, recipientType, recipientId);
        
        // Broadcast message received event
        Intent messageReceivedIntent = new Intent("INCOMING_PTT_MESSAGE");
        // LocalBroadcastManager delivers only inside this app process, to receivers registered for
        // "INCOMING_PTT_MESSAGE".
        messageReceivedIntent.putExtra("message_id", messageId);
        messageReceivedIntent.putExtra("sender_id", senderId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(messageReceivedIntent);
        Log.d(TAG, "✓ Broadcast sent for incoming message");
        
        // Check auto-play, recording and mute-all settings
        SharedPreferences prefs = getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
        // Missing keys default to auto-play on, not recording, and mute-all off.
        boolean autoPlayEnabled = prefs.getBoolean("auto_play_enabled", true);
        boolean isRecording = prefs.getBoolean("is_recording", false);
        boolean isMuteAllEnabled = prefs.getBoolean("mute_all_enabled", false);
        
        Log.d(TAG, "✓ Auto-play setting: " + (autoPlayEnabled ? "ON" : "OFF") + ", Currently recording: " + isRecording + ", Mute All: " + (isMuteAllEnabled ? "ON" : "OFF"));
        // Logs every stored preference in the "TelneLor" file, not just the three read here.
        Log.d(TAG, "✓ ALL PREFERENCES: " + prefs.getAll().toString());
        
        // Recording is checked first, then mute-all, then auto-play. Example: recording true and
        // auto-play true queues the message in MessageGroupManager without playing it.
        if (isRecording) {
            Log.d(TAG, "🔴 User is recording - queueing message for playback after recording ends");
            // Queue the message instead of playing it immediately
            MessageGroupManager.getInstance(this)
                .addMessage(messageId, senderId, senderName, recipientType, recipientId);
            // A toast is used, not a system notification. It runs on the main thread, which is
            // where the poll results are delivered.
            showQueuedMessageNotification(senderName, "Message queued while recording");
        } else if (isMuteAllEnabled) {
            // Mute All is enabled - show notification only, no audio
            Log.d(TAG, "🔇 MUTE ALL ENABLED - Showing notification only, no audio playback");
            // The message id is passed on, so tapping this silent-audio notification opens
            // MainActivity with play_audio set.
            showNotification("PTT Message (Muted)", "Message from " + senderName, messageId);
        } else if (autoPlayEnabled) {
            Log.d(TAG, "✅ AUTO-PLAY ENABLED - Starting audio download and playback (no notification)");
            // Only play notification sound if GlobalAudioQueue is NOT currently playing
            GlobalAudioQueue globalQueue = GlobalAudioQueue.getInstance(this);
            // The sound is played only when GlobalAudioQueue is idle, so it does not play over a
            // message that is already playing.
            if (!globalQueue.isPlaying()) {
                NotificationSoundPlayer.playNotificationSound(this);
                Log.d(TAG, "✓ Notification sound played");
            } else {
                Log.d(TAG, "✓ Skipping notification sound - audio already playing");
            }
            // Auto-play the message - no visual notification
            Log.d(TAG, "✓ Now calling downloadAndPlayAudio...");
            // The download is asynchronous. Its callback marks the pending notification
            // "auto_play" or "muted"; if the download fails, the pending key stays in preferences.
            downloadAndPlayAudio(messageId);
            
            // Broadcast contact highlight event
            Intent highlightIntent = new Intent("HIGHLIGHT_CONTACT");
            // Sent only after the download has been requested, so the sender is highlighted while
            // the audio is still loading.
            highlightIntent.putExtra("sender_id", senderId);
            LocalBroadcastManager.getInstance(this).sendBroadcast(highlightIntent);
            Log.d(TAG, "✓ Contact highlight broadcast sent for sender: " + senderId);
            // Returning here skips the "manual" mark below, so the download callback alone decides
            // the play method.
            return;
        } else {
            // In this path the user starts playback by tapping the notification. The message is
            // also added to MessageGroupManager.
            Log.d(TAG, "⚠️ AUTO-PLAY IS OFF - SHOWING IMMEDIATE NOTIFICATION");
            Log.d(TAG, "⚠️ USER MUST CLICK NOTIFICATION TO PLAY AUDIO");
            // Auto-play is disabled, show notification for user interaction
            showNotification(senderName + " sent a message", "Tap to play message", messageId);
            
            // Also queue the message
            MessageGroupManager.getInstance(this)
                .addMessage(messageId, senderId, senderName, recipientType, recipientId);
                
            // Broadcast contact highlight event
            Intent highlightIntent = new Intent("HIGHLIGHT_CONTACT");
            // Same highlight broadcast as the auto-play path, sent after the message has been
            // queued.
            highlightIntent.putExtra("sender_id", senderId);
            LocalBroadcastManager.getInstance(this).sendBroadcast(highlightIntent);
            Log.d(TAG, "✓ Contact highlight broadcast sent for sender: " + senderId);
        }
        
        // The message now waits for the user, so the server need not send it again
        markPendingNotificationRead(messageId, "manual");
        // The recording, mute-all and manual paths all reach here after marking the pending
        // notification "manual".
        Log.d(TAG, "=== HANDLE PTT MESSAGE COMPLETED ===");
    }
    
    /**
     * The message argument is not shown; the toast text is built from the sender name alone.
     */
    private void showQueuedMessageNotification(String senderName, String message) {
        try {
            // Simply show a toast - the message is already queued
            Toast.makeText(this, 
                "Message from " + senderName + " queued while recording", 
                Toast.LENGTH_SHORT).show();
            Log.d(TAG, "✓ Queued message toast shown");
        } catch (Exception e) {
            Log.e(TAG, "Failed to show queued message notification", e);
        }
    }
    
    /**
     * Parses the id, downloads the audio, then either adds it to MuteManager's queue or hands the
     * body to GlobalAudioQueue. Each path marks the pending notification with its own play method.
     */
    private void downloadAndPlayAudio(String messageId) {
        Log.d(TAG, "=== DOWNLOAD AND PLAY AUDIO STARTED ===");
        Log.d(TAG, "Input message ID: '" + messageId + "'");
        
        try {
            // Blank or null ids stop here before any request is made.
            if (messageId == null || messageId.trim().isEmpty()) {
                Log.e(TAG, "❌ AUDIO DOWNLOAD FAILED: Invalid message ID: " + messageId);
                return;
            }
            
            int msgId;
            try {
                // Handle both decimal and integer message IDs
                if (messageId.contains(".")) {
                    // Convert decimal to integer (e.g., "682.0" -> 682)
                    double doubleId = Double.parseDouble(messageId);
                    // Casting truncates: "682.0" gives 682 and "682.7" gives 682. Since idOf
                    // already turns numbers into digits-only strings, this branch applies only to
                    // ids that arrived as text containing a dot.
                    msgId = (int) doubleId;
                    Log.d(TAG, "✓ Converted decimal message ID " + messageId + " to integer: " + msgId);
                } else {
                    // Direct integer parsing
                    msgId = Integer.parseInt(messageId);
                    Log.d(TAG, "✓ Parsed integer message ID: " + msgId);
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "❌ AUDIO DOWNLOAD FAILED: Failed to parse message ID: " + messageId + ", error: " + e.getMessage());
                return;
            }
            
            Log.d(TAG, "✓ Starting audio download for message ID: " + msgId);
            
            // Both null checks return before subscribing, so no download starts and the pending
            // notification id stays stored.
            ApiClient apiClient = ApiClient.getInstance(this);
            if (apiClient == null) {
                Log.e(TAG, "❌ AUDIO DOWNLOAD FAILED: ApiClient is null");
                return;
            }
            
            Log.d(TAG, "✓ ApiClient available");
            
            if (apiClient.getApiService() == null) {
                Log.e(TAG, "❌ AUDIO DOWNLOAD FAILED: ApiService is null");
                return;
            }
            
            Log.d(TAG, "✓ ApiService available");
            Log.d(TAG, "✓ Making HTTP request for audio file...");
            
            // getAudioFile takes the parsed int id. The result is observed on the main thread,
            // where the queue and the broadcasts below are used.
            compositeDisposable.add(
                ApiClient.getInstance(this).getApiService().getAudioFile(msgId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        responseBody -> {
                            // This inner try keeps exceptions from queueing or playback setup out
                            // of the Rx error path. They are reported to ErrorLogger as
                            // AUDIO_SETUP_FAILED instead.
                            try {
                                Log.d(TAG, "✅ AUDIO DOWNLOAD SUCCESS - HTTP response received");
                                Log.d(TAG, "✓ Starting audio playback process...");
                                
                                // Check current volume levels for debugging
                                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                // Volume levels are only logged and are not changed.
                                if (audioManager != null) {
                                    int currentNotificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                                    int maxNotificationVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
                                    int currentMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                    int maxMusicVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                    Log.d(TAG, "Current volumes - notification: " + currentNotificationVolume + "/" + maxNotificationVolume + 
                                        ", music: " + currentMusicVolume + "/" + maxMusicVolume);
                                }
                                
                                // Acquire wake lock to keep device awake during audio playback
                                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                                if (powerManager != null) {
                                    // A separate lock from the 10-minute one taken in onCreate,
                                    // which the field keeps so onDestroy can release it.
                                    // acquire(30000) releases itself after 30 s.
                                    PowerManager.WakeLock playbackLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PTT:AudioPlayback");
                                    // The 30000 ms timeout lets the lock release itself, since no
                                    // code here releases playbackLock.
                                    playbackLock.acquire(30000); // 30 seconds for audio playback
                                    Log.d(TAG, "Wake lock acquired for audio playback");
                                }
                                
                                // Check if mute is enabled first - queue muted messages instead of playing
                                MuteManager muteManager = MuteManager.getInstance(this);
                                // This is MuteManager's own mute state, separate from the
                                // "mute_all_enabled" preference that handlePTTMessage checked
                                // earlier.
                                if (muteManager.isMuteEnabled()) {
                                    Log.d(TAG, "🔇 MUTED: Adding message " + messageId + " to muted queue (not playing)");
                                    // Queued with a file name built from the id, for example id
                                    // 682 gives "notification_audio_682.3gp", and the sender fixed
                                    // as "Unknown Sender".
                                    muteManager.queueMutedMessage(messageId, "notification_audio_" + messageId + ".3gp", "notification", "Unknown Sender");
                                    // The muted queue fetches the audio itself when it plays
                                    responseBody.close();
                                    // Marks read with "muted" even though nothing has played yet.
                                    markPendingNotificationRead(messageId, "muted");
                                    
                                    // Notify UI that muted message was queued
                                    Intent mutedIntent = new Intent("PTT_MESSAGE_MUTED");
                                    mutedIntent.putExtra("message_id", messageId);
                                    // Sent after the message is queued and marked, so receivers of
                                    // "PTT_MESSAGE_MUTED" see the final state.
                                    LocalBroadcastManager.getInstance(this).sendBroadcast(mutedIntent);
                                    
                                    // Crash logging for muted message
                                    logMessageLifecycle("MESSAGE_MUTED", "Message " + messageId + " added to muted queue", messageId, null, null);
                                } else {
                                    // Unmuted audio goes to the shared sequential queue, so it
                                    // plays after whatever is already playing.
                                    Log.d(TAG, "🎵 NOTIFICATION: Adding message " + messageId + " to sequential audio queue");
                                    
                                    // Add to GlobalAudioQueue for sequential playback
                                    GlobalAudioQueue globalQueue = GlobalAudioQueue.getInstance(this);
                                    // The queue plays the audio already downloaded here, so it
                                    // is fetched once.
                                    globalQueue.queueAudioFromResponseBody(messageId, responseBody, "notification_audio_" + messageId + ".3gp", "notification");
                                    // The mark is sent once the queue has taken the body, not when
                                    // playback finishes.
                                    markPendingNotificationRead(messageId, "auto_play");
                                    
                                    // Broadcast playback started event
                                    Intent playbackStartIntent = new Intent("PTT_PLAYBACK_STARTED");
                                    // The broadcast carries no extras; receivers learn only that
                                    // playback activity began.
                                    LocalBroadcastManager.getInstance(this).sendBroadcast(playbackStartIntent);
                                    
                                    // Crash logging for successful queuing
                                    logMessageLifecycle("MESSAGE_QUEUED", "Message " + messageId + " queued for sequential playback", messageId, null, null);
                                }
                                
                            } catch (Exception playbackException) {
                                // Reached after a failure in muting, queueing or broadcasting. The
                                // pending notification id may remain stored if the failure came
                                // before the mark.
                                Log.e(TAG, "Exception creating AudioPlayer in notification service: " + playbackException.getMessage());
                                playbackException.printStackTrace();
                                
                                // Log audio setup failure for analysis
                                ErrorLogger audioSetupErrorLogger = ErrorLogger.getInstance(this);
                                audioSetupErrorLogger.logError("AUDIO_SETUP_FAILED", 
                                    "Exception creating AudioPlayer for message " + messageId + ": " + playbackException.getMessage(),
                                    "Message ID: " + messageId + ", Exception: " + playbackException.getClass().getSimpleName());
                            }
                        },
                        error -> {
                            // An HTTP or network failure is reported to ErrorLogger.
                            // markPendingNotificationRead is not called, so the server
                            // notification remains unread.
                            Log.e(TAG, "❌ AUDIO DOWNLOAD HTTP ERROR: " + error.getMessage());
                            Log.e(TAG, "❌ Error type: " + error.getClass().getSimpleName());
                            if (error.getCause() != null) {
                                Log.e(TAG, "❌ Error cause: " + error.getCause().getMessage());
                            }
                            error.printStackTrace();
                            
                            // Log the audio download failure for crash analysis
                            ErrorLogger audioErrorLogger = ErrorLogger.getInstance(this);
                            audioErrorLogger.logError("AUDIO_DOWNLOAD_FAILED", 
                                "Failed to download audio for message " + messageId + ": " + error.getMessage(),
                                "Message ID: " + messageId + ", Error type: " + error.getClass().getSimpleName());
                        }
                    )
            );
            
            // Logged after submission, before the download result arrives.
            Log.d(TAG, "✓ HTTP request submitted to background thread");
            
        } catch (Exception e) {
            // Catches synchronous failures before subscribing, such as an exception from
            // ApiClient.getInstance.
            Log.e(TAG, "❌ EXCEPTION in downloadAndPlayAudio: " + e.getMessage());
            Log.e(TAG, "❌ Exception type: " + e.getClass().getSimpleName());
            e.printStackTrace();
        }
        
        Log.d(TAG, "=== DOWNLOAD AND PLAY AUDIO METHOD COMPLETED ===");
    }
    
    /** Gson reads JSON numbers in a Map as doubles; an id then reads "12" rather than "12.0". */
    private static String idOf(Object value) {
        // longValue truncates: 12.0 gives "12" and 12.7 gives "12". Non-numbers use toString, so a
        // String id passes through unchanged, and null becomes "".
        if (value instanceof Number) {
            return String.valueOf(((Number) value).longValue());
        }
        return value == null ? "" : value.toString();
    }

    /** Marks the server notification kept for this message read, once, telling how it is played. */
    private void markPendingNotificationRead(String messageId, String playMethod) {
        // The key is removed before the request is sent, so a second call for the same message
        // finds null and does nothing. Each stored id is therefore sent at most once, even if the
        // request fails.
        SharedPreferences prefs = getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
        String notificationId = prefs.getString("pending_notification_" + messageId, null);
        if (notificationId != null) {
            prefs.edit().remove("pending_notification_" + messageId).apply();
            markNotificationAsReadWithPlayMethod(notificationId, playMethod);
        }
    }

    /**
     * A contact request from another user. Its Accept and Decline buttons reach
     * ContactRequestActionReceiver, which cancels this notification (request id + 1000) and
     * answers the request.
     */
    private void showContactRequestNotification(String requestId, String senderId, String senderName,
                                                String title, String body) {
        // parseInt throws for a non-numeric id, which ends in processNotification's catch.
        // Example: request 5 gives notification id 1005.
        int notificationId = Integer.parseInt(requestId) + 1000;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_person)
            .setContentTitle(title != null ? title : "Contact request")
            .setContentText(body != null ? body : senderName + " wants to add you as a contact")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true);
        // Both buttons share the same request code. Their intents differ in action, so
        // PendingIntent keeps two separate entries and each button carries its own action.
        for (String action : new String[] {"ACCEPT_CONTACT", "DECLINE_CONTACT"}) {
            Intent intent = new Intent(this, ContactRequestActionReceiver.class)
                .setAction(action)
                .putExtra("request_id", requestId)
                .putExtra("sender_id", senderId)
                .putExtra("sender_name", senderName);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // action and request code, so a repeated request id shows the latest sender details.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The action prefix picks both the icon and the label, check with "Accept" or close
            // with "Decline".
            builder.addAction(action.startsWith("ACCEPT") ? R.drawable.ic_check : R.drawable.ic_close,
                action.startsWith("ACCEPT") ? "Accept" : "Decline", pendingIntent);
        }
        // Reusing the request-based id replaces an earlier notification for the same request
        // instead of stacking a second one.
        getSystemService(NotificationManager.class).notify(notificationId, builder.build());
        Log.d(TAG, "✓ Contact request notification displayed for request " + requestId);
    }

    /**
     * Builds a tap-to-open notification on CHANNEL_ID. When a message id is given, it also asks
     * MainActivity to play that message.
     */
    private void showNotification(String title, String body, String messageId) {
        Log.d(TAG, "Creating notification with messageId: " + messageId);
        
        // Intent to open the app when notification is tapped
        Intent intent = new Intent(this, MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context; CLEAR_TOP
        // reuses an existing MainActivity instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // Add message ID to the intent for auto-play functionality
        if (messageId != null) {
            intent.putExtra("message_id", messageId);
            intent.putExtra("play_audio", true);
            Log.d(TAG, "Added extras to intent - message_id: " + messageId + ", play_audio: true");
        }
        
        // The message id's hashCode is the request code, so different messages keep separate
        // PendingIntents. A null message id uses 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 
            messageId != null ? messageId.hashCode() : 0, // Use messageId for unique request code
            intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        
        // Get custom notification sound URI from settings or use default
        android.content.SharedPreferences prefs = getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
        // Read again here. The manual path in handlePTTMessage reaches this with auto-play off, so
        // it takes the silent branch with vibration; the mute-all path can reach it with auto-play
        // on.
        boolean isAutoPlayEnabled = prefs.getBoolean("auto_play_enabled", true);
        String customSoundUri = prefs.getString("notification_sound_uri", null);
        
        Uri notificationSoundUri;
        // A stored custom URI wins. Otherwise the system default notification sound is used.
        if (customSoundUri != null) {
            notificationSoundUri = Uri.parse(customSoundUri);
        } else {
            // Fall back to default notification sound
            notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_radio)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true);
        
        // Play sound if auto-play is enabled, otherwise suppress notification sound
        if (isAutoPlayEnabled) {
            // On Android 8.0 and later, the channel's sound and vibration apply instead of these
            // builder settings. The vibrate pattern {0, 200, 100, 200} means no delay, 200 ms on,
            // 100 ms off, 200 ms on.
            builder.setSound(notificationSoundUri);
        } else {
            // When auto-play is disabled, don't play notification sound
            builder.setSound(null);
            // Add vibration as alternative notification method
            builder.setVibrate(new long[]{0, 200, 100, 200});
        }
        
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Use timestamp to ensure unique notification IDs for each message
        int uniqueNotificationId = (int) System.currentTimeMillis();
        // The id is the current time in milliseconds cast to int, so each call normally gets a new
        // id and notifications stack; two calls in the same millisecond would share one.
        Log.d(TAG, "Showing notification with ID: " + uniqueNotificationId + " for messageId: " + messageId);
        notificationManager.notify(uniqueNotificationId, builder.build());
    }
    
    /**
     * Each call writes the same text to logcat and a row to CrashLogger. Polling calls it several
     * times every five seconds, so the stored log grows steadily.
     */
    private void logPollingActivity(String event, String message) {
        String logMessage = "NotificationPollingService " + event + " - " + message;
        Log.i(TAG, logMessage);
        // A logger failure only produces a logcat error, so logging can never interrupt a poll.
        try {
            CrashLogger logger = CrashLogger.getInstance(this);
            if (logger != null) {
                logger.logInfo("NotificationPollingService", event, message);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to log to database: " + e.getMessage());
        }
    }
    
    /**
     * The switch adds a second, more readable line for four event names. Other events, such as
     * MESSAGE_MUTED and MESSAGE_QUEUED, get only the header line.
     */
    private void logMessageLifecycle(String event, String description, String messageId, String senderId, String contactId) {
        String logMessage = "=== MESSAGE LIFECYCLE === " + event + ": " + description;
        Log.i(TAG, logMessage);
        
        switch (event) {
            case "MESSAGE_RECEIVED":
                Log.i(TAG, "📥 RECEIVED: Message " + messageId + " from User " + senderId);
                break;
            case "MESSAGE_PLAYING":
                Log.i(TAG, "🔊 PLAYING: Message " + messageId + " audio started");
                break;
            case "MESSAGE_READ":
                Log.i(TAG, "✅ READ: Message " + messageId + " audio completed successfully");
                break;
            case "MESSAGE_PLAY_FAILED":
                Log.e(TAG, "❌ PLAY FAILED: Message " + messageId + " audio failed");
                break;
        }

        // Also log to crash system with detailed information
        try {
            CrashLogger logger = CrashLogger.getInstance(this);
            if (logger != null) {
                // Any event name containing "FAILED" is stored as an error. Example:
                // "MESSAGE_PLAY_FAILED" goes to logError, and "MESSAGE_QUEUED" goes to logInfo.
                if (event.contains("FAILED")) {
                    logger.logError("PTT_LIFECYCLE", event, description + " | MsgID: " + messageId + " | Sender: " + senderId);
                } else {
                    logger.logInfo("PTT_LIFECYCLE", event, description + " | MsgID: " + messageId + " | Sender: " + senderId);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to log message lifecycle to database: " + e.getMessage());
        }
    }
    
    private void createNotificationChannel() {
        // Channels exist only from Android 8.0 (API 26)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Below Android 8.0 nothing is created, and the builders' own sound, vibration and
            // priority settings apply instead.
            return;
        }
        // Message notifications channel for alerts and sounds
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, 
            "PTT Messages",
            NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Push to Talk message notifications");
        channel.enableVibration(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        
        // Set custom notification sound
        android.content.SharedPreferences prefs = getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
        // The sound is read once, when the channel is first created. On Android, creating an
        // existing channel again does not change its sound, so a later change of
        // "notification_sound_uri" does not reach this channel.
        String customSoundUri = prefs.getString("notification_sound_uri", null);
        
        Uri notificationSoundUri;
        if (customSoundUri != null) {
            notificationSoundUri = Uri.parse(customSoundUri);
        } else {
            // Fall back to default notification sound
            notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        // Null audio attributes leave the platform defaults for channel sounds in place.
        channel.setSound(notificationSoundUri, null); // No audio attributes
        
        // Service channel for foreground service (silent, stays in background)
        NotificationChannel serviceChannel = new NotificationChannel("PTT_SERVICE",
            "PTT Background Service",
            NotificationManager.IMPORTANCE_LOW); // Low importance to minimize user notification
        // Low importance keeps the ongoing foreground notification quiet. setShowBadge(false) also
        // keeps it off the launcher badge count.
        serviceChannel.setDescription("Keeps PTT notification service running");
        serviceChannel.setShowBadge(false);
        
        // Creating channels that already exist leaves their settings unchanged, so calling this on
        // every onCreate only registers them the first time.
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
        notificationManager.createNotificationChannel(serviceChannel);
    }
    
    /**
     * Builds the ongoing notification passed to startForeground. Tapping it opens MainActivity.
     */
    private Notification createForegroundServiceNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Request code 0 with FLAG_IMMUTABLE, so later calls reuse one PendingIntent for
        // MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
            PendingIntent.FLAG_IMMUTABLE);
        
        // Uses the framework builder, which needs the channel-id constructor on Android 8.0 and
        // later and the plain one on older versions.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, "PTT_SERVICE")
            : new Notification.Builder(this);
        return builder
            .setContentTitle("PTT Radio")
            .setContentText("Listening for incoming messages")
            .setSmallIcon(R.drawable.ic_person) // Person-like icon for background service
            .setContentIntent(pendingIntent)
            .setOngoing(true) // Makes it non-dismissible
            .build();
    }
    
    private void stopPolling() {
        // The flag is cleared first, so a runnable that is already running does not repost.
        // removeCallbacks then drops any repost still waiting. compositeDisposable is left alone,
        // so a poll already in flight is still handled.
        isPolling = false;
        
        if (pollingRunnable != null) {
            handler.removeCallbacks(pollingRunnable);
        }
        
        Log.d(TAG, "Stopped polling for notifications");
    }
    
    
    /**
     * Show visual-only notification without audio playback
     */
    private void showVisualOnlyNotification(String senderId, String message) {
        // Opens MainActivity without extras. Only CLEAR_TOP is set, with no NEW_TASK flag.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // FLAG_ONE_SHOT lets the PendingIntent be used only once; request code 0 is shared by
        // every call.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 
            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        
        // Uses its own channel, "PTT_MESSAGES_VISUAL", created without sound below.
        String channelId = "PTT_MESSAGES_VISUAL";
        
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("PTT Message")
            .setContentText(message)
            .setAutoCancel(true)
            .setSound(null) // No audio for visual-only notifications
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH);
        
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Create notification channel for Android O+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every call, right before notify, so it exists the first
            // time this runs on Android 8.0 and later.
            NotificationChannel channel = new NotificationChannel(channelId, 
                "PTT Visual Messages", 
                NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Visual-only PTT notifications");
            channel.enableVibration(true);
            channel.setSound(null, null); // No sound for this channel
            notificationManager.createNotificationChannel(channel);
        }
        
        // Show the notification
        notificationManager.notify(1, builder.build());
    }
    
    /**
     * Download audio and queue it for playback, releasing audio focus on failure
     */
    private void downloadAndPlayAudioWithDucking(String messageId, SmartAudioManager smartAudioManager) {
        try {
            Log.d(TAG, "Downloading and playing audio with ducking for message: " + messageId);
            
            // Validate the message ID format
            if (messageId == null || !messageId.matches("\\d+")) {
                // Only digit strings pass, so "682.0" is rejected here even though
                // downloadAndPlayAudio would accept it. Audio focus is released on every early
                // exit.
                Log.e(TAG, "Invalid message ID: " + messageId);
                smartAudioManager.releaseAudioFocus();
                return;
            }
            
            // A digit string beyond the int range, such as "9999999999", still throws here and is
            // caught below, which also releases audio focus.
            int msgId = Integer.parseInt(messageId);
            compositeDisposable.add(
                ApiClient.getInstance(this).getApiService().getAudioFile(msgId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        responseBody -> {
                            // Re-acquire wake lock during audio playback to prevent device sleep
                            if (wakeLock != null && !wakeLock.isHeld()) {
                                // Acquired only if the field lock is not already held. While the
                                // 10-minute lock from onCreate is active, no new timeout is set.
                                wakeLock.acquire(30000); // 30 seconds for ducked audio playback
                                Log.d(TAG, "Wake lock acquired for ducked audio playback");
                            }
                            
                            Log.d(TAG, "🎵 INCOMING: Adding message " + messageId + " to sequential audio queue");
                            
                            // Add to GlobalAudioQueue for sequential playback
                            GlobalAudioQueue globalQueue = GlobalAudioQueue.getInstance(this);
                            // Queued by id with the file name "msg_<id>.3gp", for example
                            // "msg_682.3gp", and source "incoming".
                            globalQueue.queueMessageSimple(messageId, "msg_" + messageId + ".3gp", "incoming");
                            
                            // Broadcast playback started event
                            Intent playbackStartIntent = new Intent("PTT_PLAYBACK_STARTED");
                            // The same "PTT_PLAYBACK_STARTED" broadcast as the notification path
                            // in downloadAndPlayAudio.
                            LocalBroadcastManager.getInstance(this).sendBroadcast(playbackStartIntent);
                        },
                        throwable -> {
                            Log.e(TAG, "Error downloading audio with ducking", throwable);
                            // A failed download releases audio focus. The success callback does
                            // not release it.
                            smartAudioManager.releaseAudioFocus();
                        }
                    )
            );
        } catch (NumberFormatException e) {
            // This catch covers only NumberFormatException. It releases audio focus so a bad id
            // does not keep the focus held.
            Log.e(TAG, "Invalid message ID: '" + messageId + "' - " + e.getMessage());
            smartAudioManager.releaseAudioFocus();
        }
    }

    private void saveLastReceivedSender(String senderId, String senderName, String recipientType, String recipientId) {
        // Any exception, including a failed parse, is logged and nothing is saved, so the previous
        // values stay in place.
        try {
            SharedPreferences prefs = getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
            
            // This was a message FROM someone TO us, so save the sender info
            String senderType = "user"; // This is always a user message (not group)
            // parseInt throws for a sender id of "", which happens when sender_id was missing, so
            // nothing is stored for that message.
            int senderIdInt = Integer.parseInt(senderId);
            
            // All four keys are written in one apply(), which saves them to disk asynchronously.
            prefs.edit()
                .putString("last_received_sender_type", senderType)
                .putInt("last_received_sender_id", senderIdInt)
                .putString("last_received_sender_name", senderName)
                .putLong("last_received_timestamp", System.currentTimeMillis())
                .apply();
            
            Log.d(TAG, "Saved last received sender: " + senderName + " (" + senderType + " " + senderId + ")");
        } catch (Exception e) {
            Log.e(TAG, "Error saving last received sender", e);
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the handler loop first, so no new poll starts while the pending requests are being
        // disposed.
        stopPolling();
        // Disposes every pending Rx request, so their callbacks no longer run. The Retrofit call
        // in showPollInvitation is not covered by this.
        compositeDisposable.clear();
        
        // Release wake lock when service is destroyed
        if (wakeLock != null && wakeLock.isHeld()) {
            // Released only if still held. After the 10-minute timeout the lock has already
            // released itself.
            wakeLock.release();
            Log.d(TAG, "Wake lock released on service destroy");
        }
        
        Log.d(TAG, "NotificationPollingService destroyed");
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }
    
    /**
     * Builds a survey notification that opens MainActivity on that survey, posts it with id 10000
     * + survey id, and broadcasts "SURVEY_NOTIFICATION_RECEIVED".
     */
    private void handleSurveyNotification(String surveyId, String groupName, String notificationType, String title, String body) {
        Log.d(TAG, "=== HANDLE SURVEY NOTIFICATION ===");
        Log.d(TAG, "✓ Survey ID: " + surveyId + ", Group: " + groupName + ", Type: " + notificationType);
        
        // Create survey-specific notification title and body if not provided
        if (title == null) {
            // Fallbacks for missing title and body. For the three known types, the switch below
            // replaces both anyway.
            title = groupName + " Survey";
        }
        if (body == null) {
            body = "A new survey is available for your response";
        }
        
        // Customize based on notification type
        switch (notificationType) {
            case "survey_created":
                // For known types the wording is fixed and the server's title and body are
                // dropped. Example: type "reminder" in group "Ops" gives "Ops Survey Reminder".
                title = groupName + " Survey Requested";
                body = "New survey available in " + groupName + ". Tap to respond.";
                break;
            case "reminder":
                title = groupName + " Survey Reminder";
                body = "Please respond to the survey in " + groupName;
                break;
            case "deadline_approaching":
                title = groupName + " Survey - Deadline Soon";
                body = "Survey deadline approaching in " + groupName;
                break;
        }
        
        // Create intent to open the app and navigate to survey
        Intent surveyIntent = new Intent(this, MainActivity.class);
        surveyIntent.putExtra("open_survey", true);
        // parseInt throws for a non-numeric id, which aborts before anything is shown. The
        // exception ends in processNotification's catch.
        surveyIntent.putExtra("survey_id", Integer.parseInt(surveyId));
        surveyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // The survey id is the request code, so each survey keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            Integer.parseInt(surveyId), // Use survey ID as request code for uniqueness
            surveyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        
        // Build survey notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_form_field)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT) // Normal priority for surveys
            .setContentIntent(pendingIntent)
            .setAutoCancel(true) // Auto-dismiss when tapped
            .setCategory(NotificationCompat.CATEGORY_MESSAGE);
        
        // Use default notification sound for survey notifications
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Applies below Android 8.0; from 8.0 the sound of CHANNEL_ID is used instead.
        builder.setSound(defaultSound);
        
        // Show the notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Use a different notification ID range for surveys (10000+) to avoid conflicts
            int notificationId = Integer.parseInt(surveyId) + 10000;
            // Example: survey 42 is posted as id 10042. A repeat for the same survey replaces the
            // earlier notification.
            notificationManager.notify(notificationId, builder.build());
            Log.d(TAG, "✓ Survey notification displayed for survey " + surveyId);
        }
        
        // Broadcast survey notification received event
        Intent broadcastIntent = new Intent("SURVEY_NOTIFICATION_RECEIVED");
        // The broadcast carries the survey id as a String, while the activity intent above carries
        // it as an int.
        broadcastIntent.putExtra("survey_id", surveyId);
        broadcastIntent.putExtra("group_name", groupName);
        broadcastIntent.putExtra("notification_type", notificationType);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        
        Log.d(TAG, "✓ Survey notification broadcast sent");
    }
    
    /**
     * Handle calendar event notifications (created, updated, cancelled, reminders)
     */
    private void handleEventNotification(String eventId, String groupId, String eventTitle, String eventDate, 
                                        String notificationType, String title, String body) {
        // Builds a calendar notification that opens MainActivity on the event, posts it with id
        // 20000 + event id, and broadcasts "EVENT_NOTIFICATION_RECEIVED".
        Log.d(TAG, "=== HANDLE EVENT NOTIFICATION ===");
        Log.d(TAG, "✓ Event ID: " + eventId + ", Group: " + groupId + ", Type: " + notificationType);
        
        // Create notification title and body based on type
        String notificationTitle = title != null ? title : "Calendar Event";
        // Server-supplied title and body are used as given when present; defaults cover a missing
        // one.
        String notificationBody = body != null ? body : "You have a calendar event";
        
        // Only a missing title switches to generated wording, and then the body is replaced too.
        // Example: no title, type "event_reminder" and an empty date give "Upcoming event".
        if (title == null) {
            switch (notificationType) {
                case "event_created":
                    notificationTitle = "New Event: " + eventTitle;
                    notificationBody = "A new event has been created";
                    break;
                case "event_updated":
                    notificationTitle = "Event Updated: " + eventTitle;
                    notificationBody = "An event has been modified";
                    break;
                case "event_cancelled":
                    notificationTitle = "Event Cancelled: " + eventTitle;
                    notificationBody = "An event has been cancelled";
                    break;
                case "event_reminder":
                    notificationTitle = "Event Reminder: " + eventTitle;
                    notificationBody = eventDate.isEmpty() ? "Upcoming event" : "Event on " + eventDate;
                    break;
            }
        }
        
        // Create intent to open the app and navigate to calendar
        Intent eventIntent = new Intent(this, MainActivity.class);
        eventIntent.putExtra("open_calendar", true);
        // parseInt throws for a non-numeric event id, which aborts before anything is shown.
        eventIntent.putExtra("event_id", Integer.parseInt(eventId));
        // The group is added only when it is non-empty, because a missing group_id arrives as "",
        // which parseInt would reject.
        if (groupId != null && !groupId.isEmpty()) {
            eventIntent.putExtra("group_id", Integer.parseInt(groupId));
        }
        eventIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // Use unique request code based on event ID (20000+ range for events)
        int requestCode = Integer.parseInt(eventId) + 20000;
        // Example: event 7 uses 20007 both as request code here and as the notification id, so a
        // repeat for the same event replaces the earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            requestCode,
            eventIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        
        // Build event notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_calendar)
            .setContentTitle(notificationTitle)
            .setContentText(notificationBody)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true) // Auto-dismiss when tapped
            .setCategory(NotificationCompat.CATEGORY_EVENT);
        
        // Use default notification sound for event notifications
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // As with surveys, this builder sound applies only below Android 8.0.
        builder.setSound(defaultSound);
        
        // Show the notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Posted only if the NotificationManager is available. The broadcast below is sent
            // either way.
            notificationManager.notify(requestCode, builder.build());
            Log.d(TAG, "✓ Event notification displayed for event " + eventId);
        }
        
        // Broadcast event notification received event
        Intent broadcastIntent = new Intent("EVENT_NOTIFICATION_RECEIVED");
        broadcastIntent.putExtra("event_id", eventId);
        // group_id is sent as a String and may be empty when the item had no group.
        broadcastIntent.putExtra("group_id", groupId);
        broadcastIntent.putExtra("notification_type", notificationType);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        
        Log.d(TAG, "✓ Event notification broadcast sent");
    }
}
