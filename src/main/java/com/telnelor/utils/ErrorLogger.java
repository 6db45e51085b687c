package com.telnelor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.telnelor.network.ApiClient;
import com.telnelor.network.ApiService;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that writes every entry to logcat, a capped in-memory buffer and an append-only file
 * under files/logs. When the API client is available, it also sends each entry to the server.
 */
public class ErrorLogger {
    private static final String TAG = "ErrorLogger";
    private static final String PREFS_NAME = "TelneLor";
    private static final String USER_ID_KEY = "user_id";
    private static final String LOG_FILE_NAME = "ptt_error_log.txt";
    /**
     * Caps only the in-memory buffer. Once 1000 entries are held, the oldest is dropped for each
     * new one. The file is never trimmed.
     */
    private static final int MAX_LOG_ENTRIES = 1000;
    
    private static ErrorLogger instance;
    private ApiService apiService;
    private SharedPreferences prefs;
    private Context context;
    private File logFile;
    private List<String> logBuffer;
    
    private ErrorLogger(Context context) {
        // Keeps only the application context, so the static instance holds no Activity alive.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.logBuffer = new ArrayList<>();
        
        // If the file cannot be created, logFile is null and entries go only to memory, logcat and
        // the server.
        try {
            // Create logs directory in app's internal storage
            File logsDir = new File(context.getFilesDir(), "logs");
            if (!logsDir.exists()) {
                logsDir.mkdirs();
            }
            
            logFile = new File(logsDir, LOG_FILE_NAME);
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to create log file", e);
            logFile = null;
        }
        
        // If the client cannot be built, apiService stays null and entries are kept locally only.
        try {
            ApiClient apiClient = ApiClient.getInstance(context);
            if (apiClient != null) {
                this.apiService = apiClient.getApiService();
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to initialize API service for ErrorLogger", e);
            this.apiService = null;
        }
    }
    
    /**
     * The first caller's context is used; context arguments on later calls are ignored.
     */
    public static synchronized ErrorLogger getInstance(Context context) {
        if (instance == null) {
            instance = new ErrorLogger(context);
        }
        return instance;
    }
    
    public void logError(String logType, String message, String details) {
        logError(logType, message, details, null);
    }
    
    /**
     * Every level ends here, INFO and WARNING included. Each entry is logged at error priority in
     * logcat and sent to the server, so every info call costs a network request.
     */
    public void logError(String logType, String message, String details, Throwable throwable) {
        // Log locally
        Log.e(TAG, logType + ": " + message + (details != null ? " - " + details : ""), throwable);
        
        // Send to server
        sendToServer(logType, message, details, throwable);
    }
    
    public void logNetworkError(String endpoint, String error, int responseCode) {
        // For example, ("/login", "timeout", 500) gives "Endpoint: /login, Response Code: 500,
        // Error: timeout".
        String details = "Endpoint: " + endpoint + ", Response Code: " + responseCode + ", Error: " + error;
        logError("ERROR", "Network request failed", details);
    }
    
    public void logLoginError(String error) {
        logError("ERROR", "Login failed", error);
    }
    
    public void logAppCrash(String error, Throwable throwable) {
        logError("FATAL", "Application crashed", error, throwable);
    }
    
    public void logInfo(String info) {
        logInfo(info, null);
    }
    
    public void logInfo(String info, String details) {
        logError("INFO", info, details);
    }
    
    public void logWarning(String warning) {
        logWarning(warning, null);
    }
    
    public void logWarning(String warning, String details) {
        logError("WARNING", warning, details);
    }
    
    public void logPhpError(String error, String file, int line) {
        String details = "File: " + file + ", Line: " + line;
        logError("PHP_ERROR", error, details);
    }
    
    public void logPermissionError(String permission, String error) {
        String details = "Permission: " + permission + ", Reason: " + error;
        logError("PERMISSION_ERROR", "Permission denied", details);
    }
    
    public void logDatabaseError(String query, String error) {
        String details = "Operation: " + query + ", Error: " + error;
        logError("DATABASE_ERROR", "Database operation failed", details);
    }
    
    public void logAuthError(String error) {
        logError("AUTH_ERROR", "Authentication failed", error);
    }
    
    public void logImageUploadError(String operation, Uri imageUri, long fileSize, String mimeType, String error, Throwable throwable) {
        StringBuilder details = new StringBuilder();
        details.append("Operation: ").append(operation);
        details.append("\nImage URI: ").append(imageUri != null ? imageUri.toString() : "null");
        details.append("\nFile Size: ").append(fileSize).append(" bytes");
        details.append("\nMIME Type: ").append(mimeType != null ? mimeType : "unknown");
        details.append("\nError: ").append(error);
        
        logError("IMAGE_UPLOAD_ERROR", "Image upload failed", details.toString(), throwable);
    }
    
    public void logIntentHandlingError(String intentAction, String intentType, String intentData, String error, Throwable throwable) {
        StringBuilder details = new StringBuilder();
        details.append("Intent Action: ").append(intentAction != null ? intentAction : "null");
        details.append("\nIntent Type: ").append(intentType != null ? intentType : "null");
        details.append("\nIntent Details: ").append(intentData != null ? intentData : "none");
        details.append("\nError: ").append(error);
        
        logError("INTENT_HANDLING_ERROR", "Intent handling failed", details.toString(), throwable);
    }
    
    public void logBoardSharingError(String operation, String content, String groupName, String error, Throwable throwable) {
        StringBuilder details = new StringBuilder();
        details.append("Content Type: ").append(operation != null ? operation : "unknown");
        // Keeps the first 100 characters and always appends "...". Content of 250 characters is
        // sent as 103.
        details.append("\nContent: ").append(content != null ? (content.substring(0, Math.min(content.length(), 100)) + "...") : "null");
        details.append("\nTarget Group: ").append(groupName != null ? groupName : "unknown");
        details.append("\nError: ").append(error);
        
        logError("BOARD_SHARING_ERROR", "Board content sharing failed", details.toString(), throwable);
    }
    
    public void logMediaApiError(String endpoint, int responseCode, String responseMessage, String requestDetails, Throwable throwable) {
        StringBuilder details = new StringBuilder();
        details.append("Endpoint: ").append(endpoint);
        details.append("\nHTTP Code: ").append(responseCode);
        details.append("\nResponse Body: ").append(responseMessage != null ? responseMessage : "null");
        details.append("\nRequest Details: ").append(requestDetails != null ? requestDetails : "none");
        
        logError("MEDIA_API_ERROR", "Media API request failed", details.toString(), throwable);
    }
    
    /**
     * Get all logs from the buffer
     */
    public List<String> getAllLogs() {
        // Returns a copy, so callers can iterate while new entries arrive.
        synchronized (logBuffer) {
            return new ArrayList<>(logBuffer);
        }
    }
    
    /**
     * Clear all logs - use with extreme caution!
     */
    public void clearLogs() {
        Log.w(TAG, "WARNING: Logs being manually cleared");
        synchronized (logBuffer) {
            logBuffer.clear();
        }
        if (logFile != null && logFile.exists()) {
            try {
                // The file is deleted and recreated empty. If recreation fails, the next append
                // recreates it, because FileWriter creates a missing file.
                logFile.delete();
                logFile.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "Failed to clear log file", e);
            }
        }
    }
    
    private void sendToServer(String logType, String message, String details, Throwable throwable) {
        // Formatted once, so the file entry and the server copy carry the same time.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        
        try {
            // Always store locally first
            storeLogLocally(logType, message, details, throwable, timestamp);
            
            JSONObject logData = new JSONObject();
            
            logData.put("log_type", logType);
            logData.put("source", "android");
            logData.put("message", message);
            
            int userId = prefs.getInt(USER_ID_KEY, -1);
            // -1 is the no-user value; in that case user_id is left out rather than sent as -1.
            if (userId != -1) {
                logData.put("user_id", String.valueOf(userId));
            }
            
            // Device and version info
            StringBuilder deviceInfo = new StringBuilder();
            deviceInfo.append("Android ").append(Build.VERSION.RELEASE);
            deviceInfo.append(" (API ").append(Build.VERSION.SDK_INT).append(")");
            deviceInfo.append(", Device: ").append(Build.MANUFACTURER);
            deviceInfo.append(" ").append(Build.MODEL);
            deviceInfo.append(" (").append(Build.DEVICE).append(")");
            logData.put("device_info", deviceInfo.toString());
            
            // Include full stack trace and details
            StringBuilder fullDetails = new StringBuilder();
            String filePath = null;
            Integer lineNumber = null;
            
            if (details != null && !details.isEmpty()) {
                fullDetails.append(details);
            }
            
            if (throwable != null) {
                if (fullDetails.length() > 0) {
                    fullDetails.append("\n\n");
                }
                
                // Extract file and line from stack trace
                StackTraceElement[] stackTrace = throwable.getStackTrace();
                if (stackTrace != null && stackTrace.length > 0) {
                    // File and line come from the top frame, where the throwable was created.
                    // getLineNumber can be negative when the line is unknown, and that value is
                    // sent as is.
                    StackTraceElement topStack = stackTrace[0];
                    filePath = topStack.getFileName();
                    lineNumber = topStack.getLineNumber();
                }
                
                fullDetails.append("Exception: ").append(throwable.getClass().getSimpleName());
                fullDetails.append("\nMessage: ").append(throwable.getMessage());
                fullDetails.append("\nStack Trace:\n").append(Log.getStackTraceString(throwable));
            }
            
            if (fullDetails.length() > 0) {
                logData.put("stack_trace", fullDetails.toString());
            }
            
            // Add file path and line number if available
            if (filePath != null) {
                logData.put("file_path", filePath);
            }
            if (lineNumber != null) {
                logData.put("line_number", lineNumber);
            }
            
            // Send to server if possible
            if (apiService != null) {
                try {
                    // Convert JSONObject to Map<String, String>
                    Map<String, String> logMap = new HashMap<>();
                    // The request body is a string map. Each optional key is copied only if it was
                    // set above, and line_number goes over as text.
                    logMap.put("log_type", logData.getString("log_type"));
                    logMap.put("source", logData.getString("source"));
                    logMap.put("message", logData.getString("message"));
                    if (logData.has("user_id")) {
                        logMap.put("user_id", logData.getString("user_id"));
                    }
                    if (logData.has("device_info")) {
                        logMap.put("device_info", logData.getString("device_info"));
                    }
                    if (logData.has("stack_trace")) {
                        logMap.put("stack_trace", logData.getString("stack_trace"));
                    }
                    if (logData.has("file_path")) {
                        logMap.put("file_path", logData.getString("file_path"));
                    }
                    if (logData.has("line_number")) {
                        logMap.put("line_number", logData.getString("line_number"));
                    }
                    // Add timestamp
                    logMap.put("timestamp", timestamp);
                    
                    apiService.logToServer(logMap)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            response -> {
                                Log.d(TAG, "Error log sent to centralized logging system successfully");
                            },
                            error -> {
                                Log.w(TAG, "Failed to send error log to server", error);
                                // storeFailedLog only writes a logcat warning. The entry remains
                                // in the buffer and file written earlier.
                                storeFailedLog(logMap);
                            }
                        );
                } catch (JSONException e) {
                    Log.e(TAG, "Failed to parse log data for sending", e);
                }
            } else {
                Log.w(TAG, "API service not available, cannot send error log to server");
            }
            
        } catch (Exception e) {
            // Failures here are only written to logcat. The local copy was already stored at the
            // top.
            Log.e(TAG, "Failed to send error log to server", e);
            // Log is already stored locally, so no additional action needed
        }
    }
    
    /**
     * Store logs locally as backup
     */
    private void storeLogLocally(String logType, String message, String details, Throwable throwable, String timestamp) {
        try {
            StringBuilder logEntry = new StringBuilder();
            // Entry format is "[yyyy-MM-dd HH:mm:ss] [TYPE] message - details", with any exception
            // name, message and stack on the following lines.
            logEntry.append("[").append(timestamp).append("] ");
            logEntry.append("[").append(logType).append("] ");
            logEntry.append(message);
            
            if (details != null && !details.isEmpty()) {
                logEntry.append(" - ").append(details);
            }
            
            if (throwable != null) {
                logEntry.append("\nException: ").append(throwable.getClass().getSimpleName());
                logEntry.append("\nMessage: ").append(throwable.getMessage());
                logEntry.append("\nStack: ").append(Log.getStackTraceString(throwable));
            }
            
            String logString = logEntry.toString();
            
            // Add to memory buffer (for quick access)
            synchronized (logBuffer) {
                if (logBuffer.size() >= MAX_LOG_ENTRIES) {
                    logBuffer.remove(0);
                }
                logBuffer.add(logString);
            }
            
            // Append to file (persistent storage)
            if (logFile != null) {
                // Opened in append mode for each entry and closed by try-with-resources, so every
                // entry is handed to the file before this method returns.
                try (FileWriter fileWriter = new FileWriter(logFile, true)) {
                    fileWriter.write(logString + "\n");
                    fileWriter.flush();
                }
            }
            
        } catch (Exception e) {
            // A storage failure goes only to logcat. Calling logError here would call back into
            // this method.
            Log.e(TAG, "Failed to store log locally", e);
        }
    }
    
    private void storeFailedLog(Map<String, String> logMap) {
        // For failed server attempts, logs are already stored locally
        Log.w(TAG, "Log failed to send to server, stored for potential retry");
    }
}
