/*
 * Sends a security event as a JSON object to a fixed HTTPS endpoint on a background AsyncTask, so
 * callers return at once and never learn whether the send worked. logSecurityEvent creates a
 * LogTask holding the event fields. Its doInBackground adds the stored user id, a device
 * identifier built from the model and build id, and the current time, posts the JSON, and logs
 * either the response code or the exception.
 */
package com.telnelor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Security Logger for tracking security-related events
 * Sends data to a remote security log endpoint
 */
public class SecurityLogger {
    private static final String TAG = "SecurityLogger";
    /**
     * Every event goes to this one endpoint, and there is no retry or local queue.
     */
    private static final String SECURITY_LOG_URL = "https://securitylog.example/api/security_log.php";

    /**
     * Each call starts its own task and holds the context until that task finishes. Any of the
     * four strings may be null, in which case the text "null" is sent.
     */
    public static void logSecurityEvent(Context context, String type, String feature, String status, String details) {
        new LogTask(context, type, feature, status, details).execute();
    }

    private static class LogTask extends AsyncTask<Void, Void, Void> {
        private final Context context;
        private final String type;
        private final String feature;
        private final String status;
        private final String details;

        LogTask(Context context, String type, String feature, String status, String details) {
            this.context = context;
            this.type = type;
            this.feature = feature;
            this.status = status;
            this.details = details;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Safely get user ID - try both string and int versions
                String userId = "unknown";
                SharedPreferences prefs = context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
                // Reads preferences file "TelneLor", key "user_id". getString throws
                // ClassCastException when the value was stored as an int, and that triggers the
                // integer read below.
                try {
                    userId = prefs.getString("user_id", "unknown");
                } catch (ClassCastException e) {
                    // If stored as int, convert to string
                    try {
                        int userIdInt = prefs.getInt("user_id", -1);
                        // -1 is the getInt default and is treated as absent. For example, a stored
                        // int 42 gives "42", while a missing key returns the "unknown" default
                        // from getString without any exception.
                        if (userIdInt != -1) {
                            userId = String.valueOf(userIdInt);
                        }
                    } catch (Exception ignored) {
                        // Keep "unknown" as fallback
                    }
                }

                // Create device identifier
                String deviceId = android.os.Build.MODEL + "_" + android.os.Build.ID;

                // Create JSON data with string conversion
                JSONObject json = new JSONObject();
                // Every value is wrapped in String.valueOf, so the server receives only strings;
                // the timestamp is epoch milliseconds written as decimal text.
                json.put("type", String.valueOf(type));
                json.put("feature", String.valueOf(feature));
                json.put("status", String.valueOf(status));
                json.put("details", String.valueOf(details));
                json.put("user_id", String.valueOf(userId));
                json.put("device_id", String.valueOf(deviceId));
                json.put("timestamp", String.valueOf(System.currentTimeMillis()));

                // Send to security log endpoint
                URL url = new URL(SECURITY_LOG_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                try {
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setDoOutput(true);

                    OutputStream os = conn.getOutputStream();
                    try {
                        // getBytes uses the platform default charset.
                        os.write(json.toString().getBytes());
                        os.flush();
                    } finally {
                        os.close();
                    }

                    // Reading the response code waits for the server's reply. The code is only
                    // logged, so an error status is not treated as a failure.
                    int responseCode = conn.getResponseCode();
                    Log.d(TAG, "Security log sent: " + type + "/" + feature + " = " + status + " (Response: " + responseCode + ")");
                } finally {
                    // disconnect runs even when writing or reading throws; the exception then
                    // reaches the outer catch.
                    conn.disconnect();
                }

            } catch (Exception e) {
                // Any failure ends here, including JSON, URL and I/O errors, and is only logged.
                Log.e(TAG, "Failed to send security log: " + type + "/" + feature, e);
            }
            return null;
        }
    }
}
