/*
 * Keeps one debug-mode flag, loaded from the shared "TelneLor" preferences when the single
 * instance is built and written back whenever it changes. The static log helpers read that flag
 * through the static instance field. Before any code has called getInstance they print nothing,
 * even if debug mode was saved as on. getDebugStatusInfo turns the flag into display text.
 */
package com.telnelor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Manages debug mode for the PTT Radio app.
 * The conditional log methods only write to the log while debug mode is on;
 * forceLog always writes.
 */
public class DebugManager {
    private static final String TAG = "DebugManager";
    private static final String PREFS_NAME = "TelneLor";
    private static final String KEY_DEBUG_MODE = "debug_mode_enabled";

    private static DebugManager instance;
    private SharedPreferences prefs;
    /**
     * In-memory copy of the saved flag, so the static helpers check it without reading preferences
     * on each call.
     */
    private boolean debugModeEnabled;

    private DebugManager(Context context) {
        this.prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // False when the key has never been saved.
        this.debugModeEnabled = prefs.getBoolean(KEY_DEBUG_MODE, false);
    }

    /**
     * Only the first caller's context is used to open the preferences; later context arguments are
     * ignored.
     */
    public static synchronized DebugManager getInstance(Context context) {
        if (instance == null) {
            instance = new DebugManager(context);
        }
        return instance;
    }

    public boolean isDebugModeEnabled() {
        return debugModeEnabled;
    }

    public void setDebugModeEnabled(boolean enabled) {
        this.debugModeEnabled = enabled;
        // The field is set first and apply writes to disk in the background, so the new state
        // takes effect at once without blocking the caller.
        prefs.edit().putBoolean(KEY_DEBUG_MODE, enabled).apply();
        Log.i(TAG, "Debug mode " + (enabled ? "ENABLED" : "DISABLED"));
    }

    /**
     * Conditional logging methods that respect debug mode
     */
    public static void logDebug(String tag, String message) {
        // Silent both when debug mode is off and when no instance exists yet.
        if (instance != null && instance.isDebugModeEnabled()) {
            Log.d(tag, message);
        }
    }

    public static void logInfo(String tag, String message) {
        if (instance != null && instance.isDebugModeEnabled()) {
            Log.i(tag, message);
        }
    }

    public static void logWarning(String tag, String message) {
        if (instance != null && instance.isDebugModeEnabled()) {
            Log.w(tag, message);
        }
    }

    public static void logError(String tag, String message) {
        if (instance != null && instance.isDebugModeEnabled()) {
            Log.e(tag, message);
        }
    }

    public static void logError(String tag, String message, Throwable throwable) {
        if (instance != null && instance.isDebugModeEnabled()) {
            Log.e(tag, message, throwable);
        }
    }

    public static void logVerbose(String tag, String message) {
        if (instance != null && instance.isDebugModeEnabled()) {
            Log.v(tag, message);
        }
    }

    /**
     * Always log critical errors regardless of debug mode
     */
    public static void forceLog(String tag, String message) {
        // Writes at error level with a "[FORCE]" prefix and needs no instance, so it works even
        // before getInstance has been called.
        Log.e(tag, "[FORCE] " + message);
    }

    /**
     * Get debug status info for display
     */
    public String getDebugStatusInfo() {
        // Reports only the in-memory flag.
        if (debugModeEnabled) {
            return "Debug mode is ON - All logging enabled\n" +
                   "Crash logs, API calls, and detailed logs are being recorded";
        } else {
            return "Debug mode is OFF - Minimal logging only\n" +
                   "Only critical errors are logged";
        }
    }
}
