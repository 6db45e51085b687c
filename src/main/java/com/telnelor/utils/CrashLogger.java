/*
 * Records crashes, errors and info messages while debug mode is on, writing each one to a text
 * file under the app's files directory and posting it to the server through ApiClient. The
 * constructor installs the logger as the default uncaught-exception handler and keeps the previous
 * handler, which is still called after logging. Fatal and crash entries go through an in-memory
 * queue that is drained up to five at a time, and failed sends are put back on it. Error and info
 * entries are posted at once; if that fails, they are handed to the queued sender after a
 * one-second pause. The queue exists only in memory, so unsent entries are lost when the process
 * ends, though their files remain.
 */
package com.telnelor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.telnelor.network.ApiClient;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CrashLogger implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashLogger";
    private static CrashLogger instance;
    
    private Context context;
    private SharedPreferences prefs;
    private DebugManager debugManager;
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * A concurrent queue because entries are offered from the main thread in send callbacks, from
     * io threads and from whichever thread crashed.
     */
    private ConcurrentLinkedQueue<LogEntry> pendingLogs = new ConcurrentLinkedQueue<>();
    /**
     * Guards sendPendingLogs against reentry. It is set and cleared within one call, because
     * sendLogToServer only starts an asynchronous request and returns.
     */
    private boolean isRetrying = false;
    
    private static class LogEntry {
        String type;
        String message;
        String userId;
        String deviceInfo;
        String stackTrace;
        String timestamp;
        
        LogEntry(String type, String message, String userId, String deviceInfo, String stackTrace) {
            this.type = type;
            this.message = message;
            this.userId = userId;
            this.deviceInfo = deviceInfo;
            this.stackTrace = stackTrace;
            // The time is fixed when the entry is created, so an entry that is re-queued and
            // resent keeps its original time.
            this.timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        }
    }
    
    private CrashLogger(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
        this.debugManager = DebugManager.getInstance(context);
        // The previous handler must be captured before replacing it; otherwise uncaughtException
        // could not pass the crash on to it.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        
        Thread.setDefaultUncaughtExceptionHandler(this);
        
        // Send any pending logs
        loadPendingLogs();
    }
    
    public static synchronized CrashLogger getInstance(Context context) {
        if (instance == null) {
            instance = new CrashLogger(context);
        }
        return instance;
    }
    
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            // Log the crash
            String userId = String.valueOf(prefs.getInt("user_id", 0));
            // A missing user_id preference becomes the string "0" in every entry.
            String message = String.format("FATAL: Thread: %s, Exception: %s", 
                    thread.getName(), ex.getMessage());
            String stackTrace = getStackTraceString(ex);
            String deviceInfo = getDeviceInfo();
            
            Log.e(TAG, "UNCAUGHT EXCEPTION: " + message);
            Log.e(TAG, "Stack trace: " + stackTrace);
            
            // Outside debug mode the crash only reaches Logcat; nothing is written to a file or
            // queued.
            if (debugManager.isDebugModeEnabled()) {
                // Save to file
                saveLogToFile("FATAL", message, userId, deviceInfo, stackTrace);
                
                // Queue for server upload
                LogEntry entry = new LogEntry("FATAL", message, userId, deviceInfo, stackTrace);
                pendingLogs.offer(entry);
                
                // Try to send immediately
                sendPendingLogs();
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Failed to log uncaught exception: " + e.getMessage());
        }
        
        // Call the default handler
        if (defaultHandler != null) {
            // Kept outside the try so that a failure while logging still lets the previous handler
            // process the crash.
            defaultHandler.uncaughtException(thread, ex);
        }
    }
    
    public void logCrash(String activity, String method, String error, Exception exception) {
        // Unlike uncaughtException, nothing is logged at all, not even to Logcat, when debug mode
        // is off.
        if (!debugManager.isDebugModeEnabled()) {
            return;
        }
        
        try {
            String userId = String.valueOf(prefs.getInt("user_id", 0));
            String message = String.format("Activity: %s, Method: %s, Error: %s", 
                    activity, method, error);
            // A null exception gives an empty stack trace, which saveLogToFile then omits from the
            // file.
            String stackTrace = exception != null ? getStackTraceString(exception) : "";
            String deviceInfo = getDeviceInfo();
            
            Log.e(TAG, message);
            
            // Save to file
            saveLogToFile("CRASH", message, userId, deviceInfo, stackTrace);
            
            // Queue for server upload
            LogEntry entry = new LogEntry("CRASH", message, userId, deviceInfo, stackTrace);
            pendingLogs.offer(entry);
            
            // Try to send
            sendPendingLogs();
            
        } catch (Exception ex) {
            Log.e(TAG, "Failed to log crash: " + ex.getMessage());
        }
    }
    
    public void logError(String activity, String method, String error) {
        if (!debugManager.isDebugModeEnabled()) return;

        try {
            String userId = String.valueOf(prefs.getInt("user_id", 0));
            String message = String.format("Activity: %s, Method: %s, Error: %s",
                    activity, method, error);
            String deviceInfo = getDeviceInfo();

            Log.e(TAG, message);

            saveLogToFile("ERROR", message, userId, deviceInfo, "");

            LogEntry entry = new LogEntry("ERROR", message, userId, deviceInfo, "");
            // Errors skip the queue and are posted at once; the queue is used only if this attempt
            // fails.
            sendLogToServerImmediate(entry);

        } catch (Exception ex) {
            Log.e(TAG, "Failed to log error: " + ex.getMessage());
        }
    }

    public void logError(String activity, String method, String error, Exception exception) {
        if (!debugManager.isDebugModeEnabled()) {
            return;
        }

        try {
            String userId = String.valueOf(prefs.getInt("user_id", 0));
            String message = String.format("Activity: %s, Method: %s, Error: %s",
                    activity, method, error);
            String stackTrace = exception != null ? getStackTraceString(exception) : "";
            String deviceInfo = getDeviceInfo();

            Log.e(TAG, message);
            if (exception != null) {
                // Passing the exception as the third argument makes Logcat print its stack trace
                // as well.
                Log.e(TAG, "Exception: " + exception.getMessage(), exception);
            }

            // Save to file
            saveLogToFile("ERROR", message, userId, deviceInfo, stackTrace);

            LogEntry entry = new LogEntry("ERROR", message, userId, deviceInfo, stackTrace);

            // Try to send immediately
            sendLogToServerImmediate(entry);

        } catch (Exception ex) {
            Log.e(TAG, "Failed to log error: " + ex.getMessage());
        }
    }

    
    public void logInfo(String activity, String method, String info) {
        if (!debugManager.isDebugModeEnabled()) return;

        try {
            String userId = String.valueOf(prefs.getInt("user_id", 0));
            String message = String.format("Activity: %s, Method: %s, Info: %s",
                    activity, method, info);
            String deviceInfo = getDeviceInfo();

            Log.i(TAG, message);

            saveLogToFile("INFO", message, userId, deviceInfo, "");

            LogEntry entry = new LogEntry("INFO", message, userId, deviceInfo, "");
            // Info entries take the same immediate path as errors.
            sendLogToServerImmediate(entry);

        } catch (Exception ex) {
            Log.e(TAG, "Failed to log info: " + ex.getMessage());
        }
    }

    
    private String getStackTraceString(Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        // Captures the same text printStackTrace would print, causes included, as one string.
        return sw.toString();
    }
    
    private String getDeviceInfo() {
        // Produces text of the form "Device: <manufacturer> <model>, Android: <release>, API: <sdk
        // level>".
        return String.format("Device: %s %s, Android: %s, API: %d",
                Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
    }
    
    private void saveLogToFile(String type, String message, String userId, String deviceInfo, String stackTrace) {
        try {
            File logDir = new File(context.getFilesDir(), "crash_logs");
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            
            // Each call writes its own file named by the current millisecond; two logs in the same
            // millisecond share a file, and append mode keeps both.
            String filename = "crash_log_" + System.currentTimeMillis() + ".txt";
            File logFile = new File(logDir, filename);
            
            try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(String.format("[%s] %s\n", 
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                            .format(new Date()), type));
            writer.write(String.format("User ID: %s\n", userId));
            writer.write(String.format("Message: %s\n", message));
            writer.write(String.format("Device: %s\n", deviceInfo));
            if (!stackTrace.isEmpty()) {
                writer.write(String.format("Stack Trace:\n%s\n", stackTrace));
            }
            // The separator closes each record, which keeps records readable when two share a
            // file.
            writer.write("---\n");
            }
            
        } catch (IOException e) {
            Log.e(TAG, "Failed to save log to file: " + e.getMessage());
        }
    }
    
    private void loadPendingLogs() {
        // Retries sending the logs queued in memory
        sendPendingLogs();
    }
    
    private void sendPendingLogs() {
        // Returning early when the queue is empty keeps callers from doing work with nothing to
        // send.
        if (isRetrying || pendingLogs.isEmpty()) {
            return;
        }
        
        isRetrying = true;
        
        // Process logs in batches
        List<LogEntry> batch = new ArrayList<>();
        // Example: with 7 entries queued, 5 are polled and sent now, and 2 stay queued until the
        // next call.
        int batchSize = Math.min(5, pendingLogs.size());
        for (int i = 0; i < batchSize; i++) {
            LogEntry entry = pendingLogs.poll();
            // Another thread may poll between the size check and this poll, so a null result is
            // skipped.
            if (entry != null) {
                batch.add(entry);
            }
        }
        
        if (batch.isEmpty()) {
            isRetrying = false;
            return;
        }
        
        // Send batch to server
        for (LogEntry entry : batch) {
            // Each call only subscribes; a failed entry returns to the queue later from its
            // callback and waits for the next drain, not this loop.
            sendLogToServer(entry);
        }
        
        isRetrying = false;
    }
    
    private void sendLogToServer(LogEntry entry) {
        try {
            // Create log data map
            Map<String, String> logData = new HashMap<>();
            logData.put("type", entry.type);
            logData.put("message", entry.message);
            logData.put("user_id", entry.userId);
            logData.put("device_info", entry.deviceInfo);
            logData.put("stack_trace", entry.stackTrace);
            logData.put("timestamp", entry.timestamp);
            
            ApiClient.getInstance(context)
                    .getApiService()
                    .logToServer(logData)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            response -> {
                                Log.d(TAG, "Log sent to server: " + entry.type);
                            },
                            throwable -> {
                                Log.w(TAG, "Failed to send log to server: " + throwable.getMessage());
                                // Re-queue for later retry
                                pendingLogs.offer(entry);
                            }
                    );
                    
        } catch (Exception e) {
            Log.e(TAG, "Exception in sendLogToServer: " + e.getMessage());
            // A synchronous failure while building the request re-queues the entry straight away.
            pendingLogs.offer(entry);
        }
    }
    
    private void sendLogToServerImmediate(LogEntry entry) {
        try {
            // Create log data map
            Map<String, String> logData = new HashMap<>();
            logData.put("type", entry.type);
            logData.put("message", entry.message);
            logData.put("user_id", entry.userId);
            logData.put("device_info", entry.deviceInfo);
            logData.put("stack_trace", entry.stackTrace);
            logData.put("timestamp", entry.timestamp);

            // Send immediately
            ApiClient.getInstance(context)
                    .getApiService()
                    .logToServer(logData)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(
                            response -> {
                                Log.d(TAG, "Log sent to server immediately: " + entry.type + " - " + entry.message);
                            },
                            throwable -> {
                                Log.w(TAG, "Failed to send log to server immediately: " + throwable.getMessage());
                                Log.w(TAG, "Log data: " + entry.message);
                                // Retry through the regular send after a short delay
                                try {
                                    Thread.sleep(1000);
                                    sendLogToServer(entry);
                                } catch (InterruptedException ie) {
                                    // The interrupt flag is restored, and the entry is not retried
                                    // in this case.
                                    Thread.currentThread().interrupt();
                                }
                            }
                    );

        } catch (Exception e) {
            Log.e(TAG, "Exception in sendLogToServerImmediate: " + e.getMessage());
            Log.e(TAG, "Log message: " + entry.message);
            // Fall back to the regular send
            sendLogToServer(entry);
        }
    }

    public void retryPendingLogs() {
        // Public hook for callers to drain another batch of up to five queued entries, for example
        // after connectivity returns.
        sendPendingLogs();
    }
}
