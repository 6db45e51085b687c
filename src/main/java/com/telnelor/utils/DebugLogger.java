/*
 * Turns Android key, touch, click, push-to-talk, service and preference events into maps of
 * fields, then sends each one to a remote endpoint as JSON over HTTP POST while the enabled flag
 * is set. The JSON also carries device details and a snapshot of saved settings. Each public log
 * method checks the flag on the caller's thread, builds its map and passes it to logEvent.
 * logEvent queues the rest on one background thread, which builds the JSON envelope, posts it
 * through sendToAPI and echoes the event to the debug log. A single shared instance holds the
 * application context, the executor and the Gson converter. Exceptions in the background work are
 * caught and logged, never passed back to callers.
 */
package com.telnelor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Debug logger that sends user interactions, button presses, and events to the server
 * while debug logging is enabled
 */
public class DebugLogger {
    private static final String TAG = "DebugLogger";
    private static final String API_URL = "https://logs.example/api/debug_log";
    
    /**
     * Created lazily by getInstance; every later caller shares this object and the Context given
     * on the first call.
     */
    private static DebugLogger instance;
    private Context context;
    /**
     * With one worker thread, events are sent one at a time in the order they were queued. A slow
     * POST therefore delays every event behind it instead of running alongside them.
     */
    private ExecutorService executor;
    private Gson gson;
    /**
     * Starts true on each new instance and is not loaded from preferences; only setDebugEnabled
     * changes it.
     */
    private boolean debugEnabled = true;
    
    private DebugLogger(Context context) {
        // Keeps the application context, so the singleton does not hold on to the Activity or
        // Service that first asked for it.
        this.context = context.getApplicationContext();
        this.executor = Executors.newSingleThreadExecutor();
        this.gson = new Gson();
    }

    /**
     * Synchronized so two threads calling at once cannot create two instances; once the instance
     * exists the context argument is ignored.
     */
    public static synchronized DebugLogger getInstance(Context context) {
        if (instance == null) {
            instance = new DebugLogger(context);
        }
        return instance;
    }

    /**
     * Log hardware key events
     */
    public void logKeyEvent(KeyEvent event, String source) {
        // Returns before touching the event, so nothing is built or queued while logging is off.
        if (!debugEnabled) return;
        
        Map<String, Object> eventData = new HashMap<>();
        eventData.put("key_code", event.getKeyCode());
        // keyCodeToString gives the readable constant name for the numeric code, for example
        // KEYCODE_VOLUME_DOWN.
        eventData.put("key_name", KeyEvent.keyCodeToString(event.getKeyCode()));
        eventData.put("action", getKeyActionString(event.getAction()));
        eventData.put("repeat_count", event.getRepeatCount());
        eventData.put("scan_code", event.getScanCode());
        eventData.put("device_id", event.getDeviceId());
        eventData.put("source", source);
        eventData.put("flags", event.getFlags());
        
        logEvent("HARDWARE_KEY_EVENT", eventData);
    }

    /**
     * Log touch events
     */
    public void logTouchEvent(View view, MotionEvent event, String elementName) {
        if (!debugEnabled) return;
        
        Map<String, Object> eventData = new HashMap<>();
        eventData.put("element_name", elementName);
        eventData.put("view_class", view.getClass().getSimpleName());
        eventData.put("view_id", getViewIdName(view));
        // getAction includes the pointer index bits, so a second finger going down (5 | 1 << 8 =
        // 261) is reported as UNKNOWN_ACTION_261 rather than matching a case.
        eventData.put("action", getTouchActionString(event.getAction()));
        // MotionEvent getX and getY are relative to the view that received the event, not to the
        // screen.
        eventData.put("x", event.getX());
        eventData.put("y", event.getY());
        eventData.put("pressure", event.getPressure());
        
        logEvent("UI_TOUCH_EVENT", eventData);
    }

    /**
     * Log button clicks
     */
    public void logButtonClick(View button, String buttonName) {
        if (!debugEnabled) return;
        
        Map<String, Object> eventData = new HashMap<>();
        eventData.put("button_name", buttonName);
        eventData.put("view_class", button.getClass().getSimpleName());
        eventData.put("view_id", getViewIdName(button));
        eventData.put("enabled", button.isEnabled());
        eventData.put("clickable", button.isClickable());
        
        // Only Button views and their subclasses add their label text; other clickable views send
        // just their id, class and state flags.
        if (button instanceof Button) {
            Button btn = (Button) button;
            eventData.put("text", btn.getText().toString());
        }
        
        logEvent("BUTTON_CLICK", eventData);
    }

    /**
     * Log PTT (Push-to-Talk) events
     */
    public void logPTTEvent(String eventType, Map<String, Object> pttData) {
        if (!debugEnabled) return;
        
        // Copies the caller's map so the added key does not change it; a caller key named
        // ptt_event_type is overwritten, and a null map throws on the caller's thread.
        Map<String, Object> eventData = new HashMap<>(pttData);
        eventData.put("ptt_event_type", eventType);
        
        logEvent("PTT_EVENT", eventData);
    }

    /**
     * Log service events
     */
    public void logServiceEvent(String serviceName, String action, Map<String, Object> serviceData) {
        if (!debugEnabled) return;
        
        // As in logPTTEvent, service_name and action replace any same-named keys from serviceData.
        Map<String, Object> eventData = new HashMap<>(serviceData);
        eventData.put("service_name", serviceName);
        eventData.put("action", action);
        
        logEvent("SERVICE_EVENT", eventData);
    }

    /**
     * Log preference changes
     */
    public void logPreferenceChange(String key, String oldValue, String newValue) {
        if (!debugEnabled) return;
        
        Map<String, Object> eventData = new HashMap<>();
        eventData.put("preference_key", key);
        eventData.put("old_value", oldValue);
        eventData.put("new_value", newValue);
        
        logEvent("PREFERENCE_CHANGE", eventData);
    }

    /**
     * Send event data to server
     */
    private void logEvent(String eventType, Map<String, Object> eventData) {
        // Everything below runs later on the executor thread, so the public log methods return at
        // once.
        executor.execute(() -> {
            try {
                // Preferences are read when the task runs, not when the event was logged, so
                // user_id and app_state reflect the settings at send time.
                SharedPreferences prefs = context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
                
                JsonObject logData = new JsonObject();
                // user_id is stored as an int and sent as its decimal string, or as "unknown" when
                // the key is absent; a non-int value under that key makes getInt throw, which
                // drops this event in the catch below.
                logData.addProperty("user_id", prefs.contains("user_id") ? String.valueOf(prefs.getInt("user_id", -1)) : "unknown");
                logData.addProperty("event_type", eventType);
                logData.add("event_data", gson.toJsonTree(eventData));
                logData.add("device_info", gson.toJsonTree(getDeviceInfo()));
                // getDeviceInfo's timestamp is also taken here, so a queued event carries the time
                // it was sent rather than the time it happened.
                logData.add("app_state", gson.toJsonTree(getAppState()));
                
                // Send to server via HTTP POST
                sendToAPI(logData.toString());
                
                // Also log locally
                Log.d(TAG, "DEBUG_EVENT: " + eventType + " - " + gson.toJson(eventData));
                
            } catch (Exception e) {
                // sendToAPI catches its own failures, so a failed POST still reaches the local log
                // line. Only errors while building the payload skip it. The executor keeps running
                // for later events.
                Log.e(TAG, "Error logging debug event", e);
            }
        });
    }

    /**
     * Send log data to API endpoint
     */
    private void sendToAPI(String jsonData) {
        try {
            // Each event opens a fresh connection, and a failed send is not repeated.
            URL url = new URL(API_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            // Each timeout is 5000 ms, bounding how long one event can hold the single worker
            // thread while connecting or waiting to read.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            
            try {
                // OutputStreamWriter uses the platform default charset, which on Android is UTF-8;
                // try-with-resources closes the stream before the status is read.
                try (OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream())) {
                    writer.write(jsonData);
                    writer.flush();
                }
                
                // getResponseCode completes the request and reads the status line; the body is
                // never read, and any code, including 4xx and 5xx, is only logged.
                int responseCode = conn.getResponseCode();
                Log.d(TAG, "Debug API response: " + responseCode);
            } finally {
                // Disconnecting in finally releases the connection even when the write or the
                // status read throws.
                conn.disconnect();
            }
            
        } catch (Exception e) {
            // Only the exception message is logged, without the stack trace, and control returns
            // to logEvent normally.
            Log.w(TAG, "Failed to send debug log to API: " + e.getMessage());
        }
    }

    /**
     * Get device information
     */
    private Map<String, Object> getDeviceInfo() {
        Map<String, Object> deviceInfo = new HashMap<>();
        deviceInfo.put("manufacturer", Build.MANUFACTURER);
        deviceInfo.put("model", Build.MODEL);
        deviceInfo.put("android_version", Build.VERSION.RELEASE);
        deviceInfo.put("api_level", Build.VERSION.SDK_INT);
        // A new SimpleDateFormat per call avoids sharing one across threads; the time is in the
        // device's default time zone, to the millisecond, with no zone marker.
        deviceInfo.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
            .format(new Date()));
        return deviceInfo;
    }

    /**
     * Get current app state
     */
    private Map<String, Object> getAppState() {
        // Reads the same "TelneLor" preferences file as user_id; each missing key falls back to
        // false or "unknown".
        SharedPreferences prefs = context.getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
        Map<String, Object> appState = new HashMap<>();
        
        appState.put("hardware_button_enabled", prefs.getBoolean("hardware_button_enabled", false));
        appState.put("selected_button", prefs.getString("selected_button", "unknown"));
        appState.put("ptt_mode", prefs.getString("ptt_mode", "unknown"));
        appState.put("selected_theme", prefs.getString("selected_theme", "unknown"));
        appState.put("normal_volume_mode", prefs.getBoolean("normal_volume_mode", false));
        
        return appState;
    }

    /**
     * Convert key action to string
     */
    private String getKeyActionString(int action) {
        switch (action) {
            case KeyEvent.ACTION_DOWN: return "ACTION_DOWN";
            case KeyEvent.ACTION_UP: return "ACTION_UP";
            case KeyEvent.ACTION_MULTIPLE: return "ACTION_MULTIPLE";
            // Keeps the raw number so unexpected actions still show what was received.
            default: return "UNKNOWN_ACTION_" + action;
        }
    }

    /**
     * Convert touch action to string
     */
    private String getTouchActionString(int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN: return "ACTION_DOWN";
            case MotionEvent.ACTION_UP: return "ACTION_UP";
            case MotionEvent.ACTION_MOVE: return "ACTION_MOVE";
            case MotionEvent.ACTION_CANCEL: return "ACTION_CANCEL";
            default: return "UNKNOWN_ACTION_" + action;
        }
    }

    /**
     * Get view ID name
     */
    private String getViewIdName(View view) {
        try {
            // Views without an id return early, so no resource lookup is tried for them.
            if (view.getId() == View.NO_ID) {
                return "NO_ID";
            }
            // Returns the name after the slash, so a view declared as @+id/send yields "send". Ids
            // made at runtime have no resource entry, so the lookup throws and the catch below
            // sends "ID_" plus the number.
            return context.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "ID_" + view.getId();
        }
    }

    /**
     * Enable or disable debug logging
     */
    public void setDebugEnabled(boolean enabled) {
        // Affects only events logged afterwards; tasks already queued on the executor are still
        // sent.
        this.debugEnabled = enabled;
    }

    /**
     * Check if debug logging is enabled
     */
    public boolean isDebugEnabled() {
        return debugEnabled;
    }
}
