/*
 * Shows a monitoring dashboard that pulls recent system log entries from the server. It lists them
 * as activity lines, copies error-type entries into a separate error list, and keeps running
 * counters of message-related entries and errors. fetchRealLogs runs once at start, every 30
 * seconds through a main-thread Handler, and on each refresh tap; each run makes the HTTP call on
 * a new background thread and hands the parsed array back to the UI thread. New entries are told
 * apart by comparing their timestamp and text with the keys from the previous response. Both lists
 * are newest-first and capped, and onDestroy stops the timer.
 */
package com.telnelor.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telnelor.R;
import com.telnelor.utils.TokenManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Locale;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardActivity extends AppCompatActivity {
    private static final String TAG = "DashboardActivity";
    
    /**
     * Counter and status labels; they are written only on the UI thread, by initViews and the
     * fetch callbacks.
     */
    private TextView statsUsers, statsMessages, statsErrors, systemStatus;
    
    private ListView activityList;
    private ListView errorList;
    
    private Handler updateHandler;
    private Random random = new Random();
    
    /**
     * Newest first: addActivity keeps at most 20 items here, and addError at most 10 in errors.
     */
    private List<ActivityItem> activities = new ArrayList<>();
    private List<ErrorItem> errors = new ArrayList<>();
    private ActivityAdapter activityAdapter;
    private ErrorAdapter errorAdapter;
    
    // Stats tracking
    private int totalMessages = 0;
    /**
     * Running totals since the screen opened. totalErrors also rises on each failed fetch, not
     * only on error-type log entries.
     */
    private int totalErrors = 0;
    // Keys (timestamp and text) of the log entries in the previous response
    private Set<String> lastLogKeys = new HashSet<>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        
        // Order matters: the adapters need the list views found in initViews, and startUpdates
        // calls addActivity, which notifies the activity adapter.
        initViews();
        setupAdapters();
        startUpdates();
    }
    
    private void initViews() {
        statsUsers = findViewById(R.id.stats_users);
        statsMessages = findViewById(R.id.stats_messages);
        statsErrors = findViewById(R.id.stats_errors);
        systemStatus = findViewById(R.id.system_status);
        
        View refreshButton = findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(v -> {
            // A manual refresh starts an extra fetch alongside the timer, without resetting the
            // 30-second schedule.
            addActivity("🔄 Manual refresh requested", false);
            fetchRealLogs();
        });
        
        activityList = findViewById(R.id.activity_list);
        errorList = findViewById(R.id.error_list);
        
        // Initialize with basic stats
        statsUsers.setText("0");
        statsMessages.setText("0");
        statsErrors.setText("0");
        // Stays at Loading until the first response with a "data" array switches it to Online; a
        // failed fetch does not change it.
        systemStatus.setText("🟡 Loading");
        systemStatus.setTextColor(0xFFFFFF00);
    }
    
    private void setupAdapters() {
        activityAdapter = new ActivityAdapter(this, activities);
        errorAdapter = new ErrorAdapter(this, errors);
        
        activityList.setAdapter(activityAdapter);
        errorList.setAdapter(errorAdapter);
        
        // Add initial data
        addActivity("Dashboard initialized", false);
        addActivity("Connected to PTT network", false);
        addActivity("Monitoring system status", false);
    }
    
    private void startUpdates() {
        // Bound to the main looper, so the repeating task, and the start of each fetch it
        // triggers, run on the UI thread.
        updateHandler = new Handler(Looper.getMainLooper());
        
        // Fetch initial real logs immediately
        fetchRealLogs();
        
        // Update dashboard every 30 seconds  
        Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                // Reposts itself right after starting a fetch, so fetches begin about every 30
                // seconds whether or not the previous one has finished.
                fetchRealLogs();
                updateHandler.postDelayed(this, 30000); // 30 seconds
            }
        };
        
        // The first timed run is 30 seconds out because one fetch was already started just above.
        updateHandler.postDelayed(updateRunnable, 30000);
    }
    
    private void updateDashboard() {
        // Fetch logs from the server
        fetchRealLogs();
    }
    
    private void addActivity(String message, boolean isError) {
        // Inserting at index 0 puts the newest line on top. Once the list passes 20 items, the
        // last and oldest one is dropped. This must run on the UI thread because it notifies the
        // adapter.
        activities.add(0, new ActivityItem(message, new Date(), isError));
        if (activities.size() > 20) {
            activities.remove(activities.size() - 1);
        }
        activityAdapter.notifyDataSetChanged();
    }
    
    private void addError(String error) {
        // Same newest-first scheme as addActivity, capped at 10 items.
        errors.add(0, new ErrorItem(error, new Date()));
        if (errors.size() > 10) {
            errors.remove(errors.size() - 1);
        }
        errorAdapter.notifyDataSetChanged();
    }
    
    private void fetchRealLogs() {
        Log.d(TAG, "fetchRealLogs() called");
        // Added on the calling UI thread before the background work starts, so every fetch, even a
        // failed one, leaves this line.
        addActivity("Fetching logs from server...", false);
        
        // Network I/O is not allowed on the main thread, so the call runs on a new plain thread,
        // and every view update goes back through runOnUiThread.
        new Thread(() -> {
            try {
                String token = TokenManager.getToken(this);
                if (token == null) {
                    Log.e(TAG, "No auth token available");
                    runOnUiThread(() -> {
                        addActivity("No auth token - cannot fetch logs", true);
                    });
                    return;
                }
                
                Log.d(TAG, "Token available, making API call...");
                
                OkHttpClient client = new OkHttpClient();
                
                Request request = new Request.Builder()
                    .url("https://server.example/api/system/logs?limit=20")
                    .addHeader("Authorization", "Bearer " + token)
                    .build();
                
                // A blocking call, which is acceptable here because this is the background thread.
                Response response = client.newCall(request).execute();
                String responseBody = response.body().string();
                Log.d(TAG, "API Response received: " + response.code());
                // Logs at most the first 200 characters; Math.min keeps substring in range for
                // shorter bodies.
                Log.d(TAG, "Response body: " + responseBody.substring(0, Math.min(200, responseBody.length())));
                
                JSONObject jsonResponse = new JSONObject(responseBody);
                // A body without a "data" key gets no activity line, no counter update and no
                // status change.
                if (jsonResponse.has("data")) {
                    JSONArray logArray = jsonResponse.getJSONArray("data");
                    Log.d(TAG, "Found " + logArray.length() + " log entries");
                    
                    // Entry parsing, list updates, counters and lastLogKeys are all handled on the
                    // UI thread, so these fields are never touched by two threads at once.
                    runOnUiThread(() -> {
                        int newEntries = 0;
                        int newMessages = 0;
                        int newErrors = 0;
                        Set<String> currentLogKeys = new HashSet<>();
                        
                        // Process real log entries
                        for (int i = 0; i < logArray.length(); i++) {
                            try {
                                JSONObject logEntry = logArray.getJSONObject(i);
                                // The message is required: getString throws when it is missing,
                                // and the catch below skips only that entry. The timestamp and
                                // log_type fall back to "" and "INFO".
                                String message = logEntry.getString("message");
                                String timestamp = logEntry.optString("timestamp", "");
                                String logType = logEntry.optString("log_type", "INFO");
                                
                                // Only ERROR, CRASH and FATAL, in exactly that case, count as
                                // errors.
                                boolean isError = "ERROR".equals(logType) || "CRASH".equals(logType) || "FATAL".equals(logType);
                                
                                // Add to activity list with type indicator
                                String logMessage = "[" + logType + "] " + message;
                                
                                // Check if this is a new log (by timestamp and content)
                                // An entry counts as new unless the same timestamp and text
                                // were in the previous response or earlier in this batch.
                                String logKey = timestamp + "|" + logMessage;
                                // For example, if the last response had keys A and B and this one
                                // has B and C, only C is new. An entry that repeats within one
                                // response is counted once, because add returns false the second
                                // time.
                                boolean isNewLog = currentLogKeys.add(logKey) && !lastLogKeys.contains(logKey);
                                
                                if (isNewLog) {
                                    addActivity(logMessage, isError);
                                    newEntries++;
                                    
                                    // Count message-related activities
                                    if (message.toLowerCase().contains("audio") || 
                                        message.toLowerCase().contains("message") ||
                                        message.toLowerCase().contains("recording") ||
                                        message.toLowerCase().contains("ptt")) {
                                        // A case-insensitive substring match on audio, message,
                                        // recording or ptt; each new entry adds at most one, even
                                        // if several words match.
                                        newMessages++;
                                    }
                                    
                                    // If it's an error, add to error list
                                    if (isError) {
                                        // The error list gets the bare message, without the [TYPE]
                                        // prefix used in the activity list.
                                        addError(message);
                                        newErrors++;
                                    }
                                }
                                
                            } catch (Exception e) {
                                Log.e(TAG, "Error parsing log data", e);
                            }
                        }
                        
                        // The previous keys are replaced, not merged, so only the latest response
                        // is remembered. An entry that drops out of one response and comes back in
                        // a later one is counted again.
                        lastLogKeys = currentLogKeys;
                        
                        // Update stats
                        totalMessages += newMessages;
                        totalErrors += newErrors;
                        statsMessages.setText(String.valueOf(totalMessages));
                        statsErrors.setText(String.valueOf(totalErrors));
                        // The users figure is set to 1 here and is not read from the response.
                        statsUsers.setText("1");
                        systemStatus.setText("🟢 Online");
                        systemStatus.setTextColor(0xFF00FF00);
                        
                        // Each refresh ends with one summary line, so even a refresh with no new
                        // entries adds a line.
                        if (newEntries > 0) {
                            addActivity("✅ Found " + newEntries + " new log entries (" + newMessages + " messages, " + newErrors + " errors)", false);
                        } else {
                            addActivity("ℹ️ No new logs since last refresh", false);
                        }
                    });
                }
                
            } catch (Exception e) {
                // Any failure lands here, including no network, a body that is not JSON, or an
                // empty body. The error is then reported on the UI thread, and the error counter
                // rises even though no log entry was involved.
                Log.e(TAG, "Failed to fetch real logs", e);
                e.printStackTrace();
                
                runOnUiThread(() -> {
                    String errorMsg = e.getMessage();
                    // Some exceptions carry no message, so a generic text keeps the shown line
                    // from reading "null".
                    if (errorMsg == null || errorMsg.isEmpty()) {
                        errorMsg = "Network connection failed";
                    }
                    addActivity("Log fetch error: " + errorMsg, true);
                    addError("Failed to fetch logs: " + errorMsg);
                    totalErrors++;
                    statsErrors.setText(String.valueOf(totalErrors));
                    
                    // Also log the full stack trace for debugging
                    Log.e(TAG, "Full error details:", e);
                });
            }
        }).start();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (updateHandler != null) {
            // Removing every pending callback stops the 30-second loop from firing after the
            // activity is gone; a fetch thread that is already running is not interrupted.
            updateHandler.removeCallbacksAndMessages(null);
        }
    }
    
    // Data classes
    private static class ActivityItem {
        String message;
        Date timestamp;
        boolean isError;
        
        ActivityItem(String message, Date timestamp, boolean isError) {
            this.message = message;
            this.timestamp = timestamp;
            this.isError = isError;
        }
    }
    
    private static class ErrorItem {
        String message;
        Date timestamp;
        
        ErrorItem(String message, Date timestamp) {
            this.message = message;
            this.timestamp = timestamp;
        }
    }
    
    // Adapters
    private class ActivityAdapter extends BaseAdapter {
        private Context context;
        private List<ActivityItem> items;
        private LayoutInflater inflater;
        
        ActivityAdapter(Context context, List<ActivityItem> items) {
            this.context = context;
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }
        
        @Override
        public int getCount() { return items.size(); }
        
        @Override
        public Object getItem(int position) { return items.get(position); }
        
        /**
         * Positions double as ids, and they shift each time a line is inserted at the top.
         */
        @Override
        public long getItemId(int position) { return position; }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when the list offers no recycled view; a reused view has
            // every field overwritten below.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_activity, parent, false);
            }
            
            ActivityItem item = items.get(position);
            
            TextView messageText = convertView.findViewById(R.id.activity_message);
            TextView timeText = convertView.findViewById(R.id.activity_time);
            LinearLayout container = convertView.findViewById(R.id.activity_container);
            
            messageText.setText(item.message);
            // Shows the device time at which the line was added, not the server's timestamp for
            // the entry.
            timeText.setText(new SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                .format(item.timestamp));
            
            // Both branches set the colors, so a recycled row never keeps the previous item's
            // error styling.
            if (item.isError) {
                container.setBackgroundColor(0x33FF6B6B);
                messageText.setTextColor(0xFFFF6B6B);
            } else {
                container.setBackgroundColor(0x3300D4AA);
                messageText.setTextColor(0xFF00D4AA);
            }
            
            return convertView;
        }
    }
    
    private class ErrorAdapter extends BaseAdapter {
        private Context context;
        private List<ErrorItem> items;
        private LayoutInflater inflater;
        
        ErrorAdapter(Context context, List<ErrorItem> items) {
            this.context = context;
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }
        
        @Override
        public int getCount() { return items.size(); }
        
        @Override
        public Object getItem(int position) { return items.get(position); }
        
        @Override
        public long getItemId(int position) { return position; }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Same recycling rule as the activity adapter, with the error row layout.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_error, parent, false);
            }
            
            ErrorItem item = items.get(position);
            
            TextView messageText = convertView.findViewById(R.id.error_message);
            TextView timeText = convertView.findViewById(R.id.error_time);
            
            messageText.setText(item.message);
            // The time shown is when addError ran on the device, which for log entries is the
            // fetch time, not the server timestamp.
            timeText.setText(new SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                .format(item.timestamp));
            
            return convertView;
        }
    }
}
