package com.telnelor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log Uploader for PTT Radio
 * 
 * Uploads log messages to remote server for debugging
 * 
 * Features:
 * - Queue of pending logs
 * - Upload when the batch is full or 30 seconds have passed since the last upload
 * - Includes device ID, app version, timestamp
 */
public class LogUploader {
    /**
     * Most of this class runs on the app's main code paths. Only uploadLogsSync runs on the
     * executor thread.
     */
    private static final String TAG = "LogUploader";
    private static final String API_BASE_URL = "https://ptt-server.example/api";
    private static final String PREF_NAME = "TelneLor";
    
    // Upload settings
    private static final int MAX_LOGS_PER_BATCH = 50;  // Max logs to send at once
    private static final long UPLOAD_INTERVAL_MS = 30000;  // 30 seconds
    private static final int MAX_FAILURES_BEFORE_DISABLE = 3;
    
    /**
     * This is the single shared instance. getInstance is synchronized, so two first calls at the
     * same time still create only one.
     */
    private static LogUploader instance;
    
    private Context context;
    private List<LogEntry> pendingLogs;
    private OkHttpClient httpClient;
    private ExecutorService executor;
    
    /**
     * This starts at 0, so the first addLog always passes the interval check and triggers an
     * upload attempt. Only a successful response moves it forward, so after a failed upload every
     * new log triggers another attempt.
     */
    private long lastUploadTime = 0;
    private boolean uploadEnabled = false;  // Disabled by default
    private int consecutiveFailures = 0;
    
    // Log entry structure
    public static class LogEntry {
        public String level;       // DEBUG, INFO, WARN, ERROR
        public String tag;         // Log tag
        public String message;     // Log message
        public String timestamp;   // yyyy-MM-dd HH:mm:ss
        
        public LogEntry(String level, String tag, String message) {
            this.level = level;
            this.tag = tag;
            this.message = message;
            // This uses the device's default time zone, and the string carries no zone.
            this.timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        }
    }
    
    private LogUploader(Context context) {
        // Keeps the application context so the singleton does not hold an Activity alive.
        this.context = context.getApplicationContext();
        this.pendingLogs = new ArrayList<>();
        this.httpClient = new OkHttpClient();
        // There is one worker thread, so queued uploads run one at a time in submission order.
        this.executor = Executors.newSingleThreadExecutor();
    }
    
    public static synchronized LogUploader getInstance(Context context) {
        if (instance == null) {
            instance = new LogUploader(context);
        }
        return instance;
    }
    
    /**
     * Log DEBUG message and queue for upload
     */
    public void logDebug(String tag, String message) {
        addLog("DEBUG", tag, message);
        Log.d(tag, message);  // Also log locally
    }
    
    /**
     * Log INFO message and queue for upload
     */
    public void logInfo(String tag, String message) {
        addLog("INFO", tag, message);
        Log.i(tag, message);  // Also log locally
    }
    
    /**
     * Log WARNING message and queue for upload
     */
    public void logWarning(String tag, String message) {
        addLog("WARN", tag, message);
        Log.w(tag, message);  // Also log locally
    }
    
    /**
     * Log ERROR message and queue for upload
     */
    public void logError(String tag, String message) {
        addLog("ERROR", tag, message);
        Log.e(tag, message);  // Also log locally
    }

    /**
     * Log ERROR with exception and queue for upload
     */
    public void logException(String tag, String message, Throwable throwable) {
        // throwable must be non-null. A null getMessage() is appended as the text "null". Only
        // this text is queued; the stack trace goes to logcat only.
        String fullMessage = message + " - Exception: " + throwable.getMessage();
        addLog("ERROR", tag, fullMessage);
        Log.e(tag, message, throwable);  // Also log locally
    }
    
    /**
     * Add log to pending queue
     */
    private synchronized void addLog(String level, String tag, String message) {
        pendingLogs.add(new LogEntry(level, tag, message));
        
        // Check if we should upload now
        long now = System.currentTimeMillis();
        // This is a trigger, not a cap. Once 50 entries are pending an upload starts, and that
        // upload sends the whole queue however long it is.
        if (pendingLogs.size() >= MAX_LOGS_PER_BATCH || 
            (now - lastUploadTime) > UPLOAD_INTERVAL_MS) {
            uploadLogs();
        }
    }
    
    /**
     * Upload logs to server
     */
    public void uploadLogs() {
        // With uploads off, the queue is dropped here so it cannot grow without bound.
        if (!uploadEnabled) {
            synchronized (this) {
                pendingLogs.clear();  // Clear logs but don't upload
            }
            return;
        }
        
        // Run upload in background thread
        executor.execute(() -> {
            try {
                uploadLogsSync();
            } catch (Exception e) {
                Log.e(TAG, "Failed to upload logs", e);
            }
        });
    }
    
    /**
     * Synchronous log upload (runs on background thread)
     */
    private void uploadLogsSync() {
        // A task queued earlier may find the queue already emptied by a previous upload; nothing
        // is sent then.
        synchronized (this) {
            if (pendingLogs.isEmpty()) {
                return;
            }
        }
        
        try {
            // Get device info
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String deviceId = prefs.getString("device_id", "unknown");
            // Without a stored token the request goes out with no Authorization header.
            String token = prefs.getString("auth_token", null);
            
            // Build JSON payload
            JSONObject payload = new JSONObject();
            payload.put("device_id", deviceId);
            
            // Get app version
            try {
                String version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
                payload.put("app_version", "PTT v" + version);
            } catch (Exception e) {
                // This fixed string is used when the package lookup throws.
                payload.put("app_version", "PTT v3.386");
            }
            
            payload.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            
            // Add logs array
            JSONArray logsArray = new JSONArray();
            List<LogEntry> logsToSend;
            synchronized (this) {
                logsToSend = new ArrayList<>(pendingLogs);  // Copy to avoid concurrent modification
            }
            
            for (LogEntry logEntry : logsToSend) {
                JSONObject logJson = new JSONObject();
                logJson.put("level", logEntry.level);
                logJson.put("tag", logEntry.tag);
                logJson.put("message", logEntry.message);
                logJson.put("timestamp", logEntry.timestamp);
                logsArray.put(logJson);
            }
            
            payload.put("logs", logsArray);
            
            Log.d(TAG, "Uploading " + logsToSend.size() + " logs to server");
            
            // Send to server
            RequestBody body = RequestBody.create(
                payload.toString(),
                MediaType.parse("application/json")
            );
            
            Request.Builder requestBuilder = new Request.Builder()
                .url(API_BASE_URL + "/logs")
                .post(body);
                
            // Add auth header if available
            if (token != null && !token.isEmpty()) {
                requestBuilder.addHeader("Authorization", "Bearer " + token);
            }
            
            Request request = requestBuilder.build();
            
            try (Response response = httpClient.newCall(request).execute()) {
                // On success the sent entries are removed from the queue; entries added during
                // the upload stay queued. On a non-2xx code the queue and
                // lastUploadTime stay unchanged, and the same entries are resent next time.
                if (response.isSuccessful()) {
                    // Success - clear uploaded logs
                    synchronized (this) {
                        pendingLogs.removeAll(logsToSend);
                        lastUploadTime = System.currentTimeMillis();
                    }
                    Log.d(TAG, "Successfully uploaded " + logsToSend.size() + " logs");
                } else {
                    Log.e(TAG, "Failed to upload logs. Response code: " + response.code());
                }
            }
            
        } catch (JSONException | IOException e) {
            // JSON and network errors are logged and swallowed; the entries stay queued.
            Log.e(TAG, "Error uploading logs", e);
        }
    }
    
    /**
     * Upload all pending logs
     */
    public void flushLogs() {
        // This behaves exactly like uploadLogs: with uploads off it discards the queue.
        uploadLogs();
    }
}
