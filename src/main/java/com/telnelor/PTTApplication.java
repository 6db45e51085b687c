package com.telnelor;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.telnelor.network.DnsOptimizer;
import com.telnelor.utils.CrashLogger;
import com.telnelor.utils.DebugLogger;
import com.telnelor.utils.ErrorLogger;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Main Application class for the PTT Radio app.
 * 
 * This class serves as the entry point for the application and is responsible for:
 * - Sending a startup debug log to the server
 * - Recording the application startup event through the DebugLogger
 * - Detecting force closes of the previous session and logging crashes
 * 
 * The Application class is the first component to be created when the app starts,
 * making it the ideal place for application-wide initialization and logging.
 */
public class PTTApplication extends Application {
    private static final String TAG = "PTTApplication";
    
    private static final String PREFS_NAME = "TelneLor";
    private static final String KEY_APP_RUNNING = "app_running";
    private static final String KEY_LAST_START_TIME = "last_start_time";
    
    /**
     * Called when the application is starting.
     * 
     * This method performs critical initialization tasks:
     * 1. Sends a simple debug log to the server
     * 2. Logs the application startup event for debugging
     * 3. Sets up crash tracking and the uncaught exception handler
     * 
     * This method runs on the main thread and should complete quickly
     * to avoid delaying app startup.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
        // IMMEDIATE STARTUP LOG - First thing after app starts
        try {
            // Send immediate startup log to server
            new Thread(() -> {
                // This runs on a background thread because Android forbids network calls on the
                // main thread. Any failure is only logged, so startup never waits on the server
                // and never fails because of it.
                try {
                    URL url = new URL("https://talk.radio-server.example/api/debug_log");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    // Only connecting is bounded, at 5000 ms (5 seconds). The whole request runs
                    // on the worker thread, so a slow server cannot delay onCreate.
                    connection.setConnectTimeout(5000);
                    
                    // The timestamp is sent as a quoted string of epoch milliseconds rather than
                    // as a JSON number.
                    String jsonData = "{" +
                        "\"user_id\":\"app_startup\"," +
                        "\"event_type\":\"APP_START\"," +
                        "\"event_data\":{" +
                        "\"version\":\"3.300\"," +
                        "\"timestamp\":\"" + System.currentTimeMillis() + "\"" +
                        "}" +
                        "}";
                    
                    try {
                        OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                        try {
                            writer.write(jsonData);
                            writer.flush();
                        } finally {
                            writer.close();
                        }
                        
                        // Reading the response code is what completes the request and waits for the
                        // server's reply.
                        int responseCode = connection.getResponseCode();
                        Log.d(TAG, "DEBUG: Startup log sent, response: " + responseCode);
                    } finally {
                        connection.disconnect();
                    }
                    
                } catch (Exception e) {
                    Log.e(TAG, "Failed to send startup log", e);
                }
            }).start();
            
            // Also use DebugLogger for local tracking
            DebugLogger debugLog = DebugLogger.getInstance(this);
            Map<String, Object> startData = new HashMap<>();
            startData.put("event", "APPLICATION_CREATE");
            startData.put("timestamp", System.currentTimeMillis());
            startData.put("version", "3.300");
            debugLog.logServiceEvent("APPLICATION", "STARTUP", startData);
            
            Log.d(TAG, "DEBUG: Application onCreate - debug log sent");
            
        } catch (Exception e) {
            // This catch only covers starting the thread and the DebugLogger call. The crash
            // tracking set up below runs even when this block fails.
            Log.e(TAG, "Failed to send startup debug log", e);
        }
        
        // Initialize CrashLogger for comprehensive crash tracking
        CrashLogger crashLogger = CrashLogger.getInstance(this);
        
        // Detect if system killed us in previous session
        detectForceClose();
        
        // Pre-warm DNS cache
        DnsOptimizer.prewarmDns();
        
        // Mark app as running
        markAppAsRunning();
        
        // Set up uncaught exception handler for critical app errors
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // This replaces the process-wide handler but keeps the previous one in defaultHandler and
        // calls it last. That adds logging without changing how a crash ends the process.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // Logging failures are swallowed here so the flag reset and the default handler
                // below always run. A Throwable that is not an Exception, such as an Error, is
                // wrapped to fit logCrash.
                try {
                    ErrorLogger.getInstance(PTTApplication.this)
                        .logAppCrash("Uncaught exception in thread: " + thread.getName() + " - " + ex.getMessage(), ex);
                        
                    // Also log to CrashLogger with detailed info
                    crashLogger.logCrash("Application", "uncaughtException", 
                        "Fatal exception: " + ex.getMessage(), 
                        ex instanceof Exception ? (Exception) ex : new Exception(ex));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to log crash", e);
                }
                
                // Mark app as not running before the system kills us
                markAppAsNotRunning();
                
                // Call the default handler to ensure the app crashes normally
                if (defaultHandler != null) {
                    // This is delegated last because the default handler normally ends the
                    // process, so anything placed after it may never run.
                    defaultHandler.uncaughtException(thread, ex);
                } else {
                    // With no earlier handler, the process exits with a non-zero status instead of
                    // continuing after the crash.
                    System.exit(1);
                }
            }
        });
    }
    
    /**
     * Called when the application is being terminated.
     */
    @Override
    public void onTerminate() {
        // A process killed by the system gets no callback, so in that case the running flag stays
        // true. The next start then reports it through detectForceClose.
        Log.d(TAG, "Application onTerminate called");
        try {
            CrashLogger.getInstance(this).logError("Application", "onTerminate", "App terminated by system");
        } catch (Exception e) {
            Log.e(TAG, "Failed to log app termination", e);
        }
        markAppAsNotRunning();
        super.onTerminate();
    }
    
    /**
     * Called when the system determines that an appropriate time to trim 
     * memory from a process has come.
     * 
     * @param level The context of the trim, giving a hint of the amount of trimming to do.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        String levelStr = getMemoryLevelName(level);
        Log.d(TAG, "Memory trim level: " + levelStr + " (" + level + ")");
        
        try {
            // Log critical memory situations that might lead to force close
            if (level >= TRIM_MEMORY_COMPLETE) {
                CrashLogger.getInstance(this).logError("Application", "onTrimMemory", 
                        "Critical memory pressure - app may be force closed. Level: " + levelStr);
            } else if (level >= TRIM_MEMORY_MODERATE) {
                CrashLogger.getInstance(this).logInfo("Application", "onTrimMemory", 
                        "Memory pressure detected. Level: " + levelStr);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to log memory trim", e);
        }
    }
    
    /**
     * Helper method to get readable memory level name
     */
    private String getMemoryLevelName(int level) {
        switch (level) {
            case TRIM_MEMORY_COMPLETE:
                return "COMPLETE";
            case TRIM_MEMORY_MODERATE:
                return "MODERATE";
            case TRIM_MEMORY_BACKGROUND:
                return "BACKGROUND";
            case TRIM_MEMORY_UI_HIDDEN:
                return "UI_HIDDEN";
            case TRIM_MEMORY_RUNNING_CRITICAL:
                return "RUNNING_CRITICAL";
            case TRIM_MEMORY_RUNNING_LOW:
                return "RUNNING_LOW";
            case TRIM_MEMORY_RUNNING_MODERATE:
                return "RUNNING_MODERATE";
            default:
                // Unlisted values keep their number, e.g. 70 gives "UNKNOWN_70".
                return "UNKNOWN_" + level;
        }
    }
    
    /**
     * Detect if the app was force closed in the previous session
     */
    private void detectForceClose() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        boolean wasRunning = prefs.getBoolean(KEY_APP_RUNNING, false);
        long lastStartTime = prefs.getLong(KEY_LAST_START_TIME, 0);
        long currentTime = System.currentTimeMillis();
        
        // On a first launch the keys are absent and default to false and 0, so nothing is logged.
        if (wasRunning && lastStartTime > 0) {
            // App was running but didn't properly shut down - likely force closed
            long timeSinceLastStart = currentTime - lastStartTime;
            
            try {
                // Minutes come from integer division, e.g. 150000 ms logs as 2 minutes. The
                // interval runs from the previous start, not from when that session died. No
                // exception exists here, hence null.
                CrashLogger.getInstance(this).logCrash("Application", "detectForceClose", 
                    String.format("App force closed or killed by system. Time since last start: %d ms (%d minutes)", 
                        timeSinceLastStart, timeSinceLastStart / 60000), null);
                        
                Log.w(TAG, "Force close detected - app was running but restarted unexpectedly");
            } catch (Exception e) {
                Log.e(TAG, "Failed to log force close detection", e);
            }
        }
    }
    
    /**
     * Mark the app as running in shared preferences
     */
    private void markAppAsRunning() {
        // This must run after detectForceClose in onCreate. Setting the flag first would make
        // every start look like a force close.
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            prefs.edit()
                .putBoolean(KEY_APP_RUNNING, true)
                .putLong(KEY_LAST_START_TIME, System.currentTimeMillis())
                .apply();
        } catch (Exception e) {
            Log.e(TAG, "Failed to mark app as running", e);
        }
    }
    
    /**
     * Mark the app as not running in shared preferences
     */
    private void markAppAsNotRunning() {
        // Only the running flag is cleared and the last start time is kept. Because the crash
        // handler calls this, a crash it already logged is not reported again as a force close on
        // the next start.
        try {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            prefs.edit()
                .putBoolean(KEY_APP_RUNNING, false)
                .commit();
        } catch (Exception e) {
            Log.e(TAG, "Failed to mark app as not running", e);
        }
    }
}
