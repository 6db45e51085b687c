/*
 * Shows the user's recent voice messages in a list loaded from the API with the stored token, and
 * reloads it when the view is created, on resume, on the refresh button, on a local
 * PTT_PLAYBACK_FINISHED broadcast and after a message is marked played. Each load first requires a
 * non-empty token. The response is parsed into CallLogEntry objects, with a per-item Gson fallback
 * when the data is a List that parsed to nothing. The entries either fill the adapter or switch
 * the screen to an empty state with refresh and login buttons. Tapping play downloads that
 * message's audio into the shared GlobalAudioQueue, and tapping a contact opens that contact's
 * history. All RxJava subscriptions share one CompositeDisposable, which onDestroy disposes along
 * with the audio player and receiver.
 */
package com.telnelor.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.telnelor.R;
import com.telnelor.activities.CallHistoryActivity;
import com.telnelor.activities.LoginActivity;
import com.telnelor.adapters.CallLogAdapter;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.CallLogEntry;
import com.telnelor.network.ApiClient;
import com.telnelor.utils.AudioPlayer;
import com.telnelor.utils.GlobalAudioQueue;
import com.telnelor.utils.ThemeManager;
import com.telnelor.utils.TokenManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as both listeners the adapter takes, so row taps come back to onPlayClick and
 * onContactClick.
 */
public class CallLogFragment extends Fragment implements CallLogAdapter.OnPlayClickListener, CallLogAdapter.OnContactClickListener {
    
    private static final String TAG = "CallLogFragment";
    
    private RecyclerView recyclerViewCallLog;
    private TextView emptyStateText;
    private Button refreshButton;
    private Button loginButton;
    
    private CallLogAdapter adapter;
    private AudioPlayer audioPlayer;
    /**
     * Collects every network subscription started here so onDestroy can cancel them with one
     * dispose call; after that, RxJava disposes anything added at once.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Kept in a field so onDestroy unregisters the same instance that setupBroadcastReceiver
     * registered.
     */
    private BroadcastReceiver playbackReceiver;
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_log, container, false);
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The order matters: loadCallLog must come last, because with no stored token it calls
        // showEmptyState synchronously, which needs emptyStateText and recyclerViewCallLog already
        // looked up.
        super.onViewCreated(view, savedInstanceState);
        
        // Apply theme to the layout
        applyTheme(view);
        
        // Initialize views
        recyclerViewCallLog = view.findViewById(R.id.recyclerViewCallLog);
        emptyStateText = view.findViewById(R.id.emptyStateText);
        refreshButton = view.findViewById(R.id.refreshButton);
        loginButton = view.findViewById(R.id.loginButton);
        
        // Setup RecyclerView
        setupRecyclerView();
        
        // Setup buttons
        setupButtons();
        
        // Setup broadcast receiver for playback finished
        setupBroadcastReceiver();
        
        // Load call log data
        loadCallLog();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "CallLogFragment resumed, refreshing data");
        // onResume also runs right after the first onViewCreated, so another request goes out
        // then; each load replaces the shown list as a whole rather than adding to it.
        loadCallLog(); // Refresh data when fragment becomes visible
    }
    
    private void setupRecyclerView() {
        // The adapter starts with an empty list and gets this fragment twice, once as the play
        // listener and once as the contact listener.
        adapter = new CallLogAdapter(new ArrayList<>(), this, this);
        recyclerViewCallLog.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerViewCallLog.setAdapter(adapter);
        
        setupAudioPlayer();
    }
    
    private void setupButtons() {
        // Setup refresh button
        if (refreshButton != null) {
            refreshButton.setOnClickListener(v -> {
                Log.d(TAG, "Refresh button clicked");
                loadCallLog();
            });
        }
        
        // Setup login button
        if (loginButton != null) {
            loginButton.setOnClickListener(v -> {
                Log.d(TAG, "Login button clicked - redirecting to LoginActivity");
                Intent intent = new Intent(getContext(), LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK starts login in a fresh task and clears the
                // current one, so Back does not return to this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            });
        }
    }
    
    private void setupBroadcastReceiver() {
        playbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action string must match the one added to the filter below and the one used
                // by whoever sends the broadcast; other actions are ignored.
                if ("PTT_PLAYBACK_FINISHED".equals(intent.getAction())) {
                    Log.d(TAG, "PTT playback finished - refreshing call log to update played status");
                    loadCallLog();
                }
            }
        };
        
        // Register for PTT playback finished broadcast
        IntentFilter filter = new IntentFilter();
        filter.addAction("PTT_PLAYBACK_FINISHED");
        // LocalBroadcastManager delivers only in-process broadcasts; this registration is undone
        // in onDestroy.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(playbackReceiver, filter);
    }
    
    private void setupAudioPlayer() {
        audioPlayer = new AudioPlayer(getContext());
        // Start and finish events only log; an error is logged and also shown as a short toast.
        audioPlayer.setPlaybackListener(new AudioPlayer.PlaybackListener() {
            @Override
            public void onPlaybackStarted() {
                Log.d(TAG, "Audio playback started");
            }
            
            @Override
            public void onPlaybackFinished() {
                Log.d(TAG, "Audio playback finished");
            }
            
            @Override
            public void onPlaybackError(String error) {
                Log.e(TAG, "Audio playback error: " + error);
                Toast.makeText(getContext(), "Audio playback failed: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Runs the load path: token check, ApiClient lookup, then getRecentMessages on the io
     * scheduler with results delivered on the main thread, where handleCallLogResponse or
     * handleCallLogError updates the views. It returns early with the empty state shown when there
     * is no token or no ApiClient.
     */
    private void loadCallLog() {
        Log.d(TAG, "=== CALL LOG LOADING STARTED ===");
        
        // First check if user is authenticated
        if (!checkAuthenticationStatus()) {
            return; // Authentication issues will be handled by checkAuthenticationStatus()
        }
        
        // The token is non-null and non-empty here because checkAuthenticationStatus passed, and
        // it is sent as "Bearer " followed by the token.
        String authToken = TokenManager.getToken(getContext());
        Log.d(TAG, "Auth token available");
        
        ApiClient apiClientInstance = ApiClient.getInstance(getContext());
        if (apiClientInstance == null) {
            Log.e(TAG, "ApiClient is null");
            showEmptyState();
            return;
        }
        
        Log.d(TAG, "ApiClient initialized successfully");
        Log.d(TAG, "Making API call to getRecentMessages()");
        Log.d(TAG, "Using real API endpoint for recent messages");
        
        // Adding the subscription to the composite lets onDestroy stop these callbacks before they
        // touch released views.
        compositeDisposable.add(
                apiClientInstance.getApiService().getRecentMessages("Bearer " + authToken)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                response -> {
                                    Log.d(TAG, "API Response received: " + response);
                                    handleCallLogResponse(response);
                                },
                                error -> {
                                    Log.e(TAG, "API Error occurred", error);
                                    handleCallLogError(error);
                                    
                                    // The error may arrive after the fragment has detached, so the
                                    // toast is skipped when there is no context; by then
                                    // handleCallLogError has already shown the empty state.
                                    if (getContext() != null) {
                                        Toast.makeText(getContext(), "Unable to load recent calls. Please check your connection and try again.", Toast.LENGTH_LONG).show();
                                    }
                                }
                        )
        );
    }
    
    /**
     * Success needs both isSuccess and non-null data. Anything else shows the server message in a
     * toast and then the empty state.
     */
    private void handleCallLogResponse(ApiResponse response) {
        Log.d(TAG, "=== CALL LOG RESPONSE HANDLER ===");
        Log.d(TAG, "Response success: " + response.isSuccess());
        Log.d(TAG, "Response message: " + response.getMessage());
        Log.d(TAG, "Response data: " + (response.getData() != null ? response.getData().toString() : "null"));
        
        if (response.isSuccess() && response.getData() != null) {
            try {
                String dataString = response.getData().toString();
                // Math.min keeps the substring in range: 120 characters of data log all 120, and
                // 1000 characters log the first 300.
                Log.d(TAG, "Raw JSON data (first 300 chars): " + dataString.substring(0, Math.min(300, dataString.length())));
                
                // The data's toString output is parsed as a JSON array. When that yields nothing
                // and the data is a List, the fallback below re-serializes each item with Gson
                // instead of relying on toString.
                List<CallLogEntry> entries = CallLogEntry.fromJsonArray(dataString);
                Log.d(TAG, "Parsed " + entries.size() + " call log entries successfully");
                
                if (entries.isEmpty()) {
                    Log.w(TAG, "No entries parsed from JSON - checking raw data format");
                    Log.w(TAG, "Raw data class: " + response.getData().getClass().getName());
                    
                    // Try to handle the data differently if parsing failed
                    if (response.getData() instanceof List) {
                        try {
                            List<?> rawList = (List<?>) response.getData();
                            Log.d(TAG, "Data is already a List with " + rawList.size() + " items");
                            
                            // Try to convert each item if they're already JSON objects
                            entries = new ArrayList<>();
                            // Null items are skipped, as are items that fail to convert; each
                            // failure is caught per item, so one bad item does not drop the
                            // others.
                            for (Object item : rawList) {
                                if (item != null) {
                                    try {
                                        Log.d(TAG, "Processing list item of type: " + item.getClass().getName());
                                        
                                        // Convert the item to a JSON string and reparse
                                        com.google.gson.Gson gson = new com.google.gson.Gson();
                                        String itemJson = gson.toJson(item);
                                        
                                        // getAsJsonObject throws when an item serializes to
                                        // something other than an object, such as a bare number;
                                        // the catch below logs it and the loop continues.
                                        JsonObject jsonObject = new com.google.gson.JsonParser().parse(itemJson).getAsJsonObject();
                                        CallLogEntry entry = CallLogEntry.fromJsonObject(jsonObject);
                                        if (entry != null) {
                                            entries.add(entry);
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "Error converting item to CallLogEntry", e);
                                    }
                                }
                            }
                            Log.d(TAG, "Converted " + entries.size() + " entries from List");
                        } catch (Exception e) {
                            Log.e(TAG, "Error processing list data", e);
                        }
                    }
                }
                
                // Log first few entries for debugging
                for (int i = 0; i < Math.min(entries.size(), 3); i++) {
                    CallLogEntry entry = entries.get(i);
                    if (entry != null) {
                        String contactName = entry.getContactDisplayName() != null ? entry.getContactDisplayName() : "Unknown";
                        String type = entry.getType() != null ? entry.getType() : "unknown";
                        String status = entry.getStatus() != null ? entry.getStatus() : "unknown";
                        Log.d(TAG, "Entry " + i + ": " + contactName + " - " + type + " - " + status);
                    }
                }
                
                updateCallLog(entries);
            } catch (Exception e) {
                Log.e(TAG, "Error parsing call log response", e);
                Toast.makeText(getContext(), "Error parsing call log data", Toast.LENGTH_SHORT).show();
                showEmptyState();
            }
        } else {
            Log.e(TAG, "Failed to load call log: " + response.getMessage());
            Toast.makeText(getContext(), "Failed to load call log: " + response.getMessage(), Toast.LENGTH_SHORT).show();
            showEmptyState();
        }
    }
    
    /**
     * Only logs detail: ConnectException, UnknownHostException and HttpException are checked in
     * that order, and other types get just the generic lines. It ends by showing the empty state,
     * and the calling lambda shows the toast afterwards.
     */
    private void handleCallLogError(Throwable error) {
        Log.e(TAG, "=== CALL LOG ERROR HANDLER ===");
        Log.e(TAG, "Error loading call log: " + error.getMessage());
        Log.e(TAG, "Error class: " + error.getClass().getSimpleName());
        if (error.getCause() != null) {
            Log.e(TAG, "Error cause: " + error.getCause().getMessage());
        }
        
        // Check specific error types
        if (error instanceof java.net.ConnectException) {
            Log.e(TAG, "⚠️ NETWORK CONNECTION ERROR - Cannot reach server");
        } else if (error instanceof java.net.UnknownHostException) {
            Log.e(TAG, "⚠️ DNS ERROR - Cannot resolve server hostname");
        } else if (error instanceof retrofit2.HttpException) {
            retrofit2.HttpException httpError = (retrofit2.HttpException) error;
            Log.e(TAG, "⚠️ HTTP ERROR - Status: " + httpError.code() + ", Message: " + httpError.message());
            // Any failure while reading the HTTP error body, including a body that is absent, is
            // caught and logged, so the handler still reaches showEmptyState.
            try {
                String errorBody = httpError.response().errorBody().string();
                Log.e(TAG, "Error response body: " + errorBody);
            } catch (Exception e) {
                Log.e(TAG, "Could not read error response body");
            }
        }
        
        error.printStackTrace();
        
        // Don't show error toast here - will be shown in parent method
        showEmptyState();
    }
    
    /**
     * An empty list only switches to the empty state and leaves the adapter's old entries in
     * place. A non-empty list hides the empty state and hands all entries to the adapter.
     */
    private void updateCallLog(List<CallLogEntry> entries) {
        Log.d(TAG, "=== UPDATING CALL LOG UI ===");
        Log.d(TAG, "Number of entries to display: " + entries.size());
        
        if (entries.isEmpty()) {
            Log.d(TAG, "No entries found, showing empty state");
            showEmptyState();
        } else {
            Log.d(TAG, "Hiding empty state and updating adapter");
            hideEmptyState();
            adapter.updateEntries(entries);
            Log.d(TAG, "Call log UI updated successfully");
        }
    }
    
    /**
     * The message depends on the token at call time: a null or empty token gets the login prompt,
     * and any other token gets the no-messages text. Both buttons are shown in either case.
     */
    private void showEmptyState() {
        String authToken = TokenManager.getToken(getContext());
        if (authToken == null || authToken.isEmpty()) {
            emptyStateText.setText("Please log in to view your recent calls.\n\nTap the Login button below to sign in.");
        } else {
            emptyStateText.setText("No recent messages found.\n\nMessages appear here after you send or receive them. Audio files expire after 48 hours.");
        }
        emptyStateText.setVisibility(View.VISIBLE);
        recyclerViewCallLog.setVisibility(View.GONE);
        
        // Show refresh and login buttons
        if (refreshButton != null) {
            refreshButton.setVisibility(View.VISIBLE);
        }
        if (loginButton != null) {
            loginButton.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Mirrors showEmptyState: the list is shown and both buttons are hidden while there is data.
     */
    private void hideEmptyState() {
        emptyStateText.setVisibility(View.GONE);
        recyclerViewCallLog.setVisibility(View.VISIBLE);
        
        // Hide buttons when we have data
        if (refreshButton != null) {
            refreshButton.setVisibility(View.GONE);
        }
        if (loginButton != null) {
            loginButton.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onPlayClick(CallLogEntry entry) {
        if (!entry.canPlayAudio()) {
            if (entry.isAudioExpired()) {
                Toast.makeText(getContext(), "Audio has expired (48-hour limit)", Toast.LENGTH_SHORT).show();
            } else if (entry.hasBeenPlayed() && entry.getAutoDeleteAfterRead()) {
                Toast.makeText(getContext(), "This message can only be played once", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), "Audio not available", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        
        Log.d(TAG, "Playing message: " + entry.getMessageId());
        
        String authToken = TokenManager.getToken(getContext());
        // Only a null token is rejected here; an empty string passes on to the request.
        if (authToken == null) {
            Toast.makeText(getContext(), "Authentication required", Toast.LENGTH_SHORT).show();
            return;
        }
        
        int messageId;
        try {
            // The message id must parse as an int: "42" becomes 42, while "abc" or a null id shows
            // a toast and returns.
            messageId = Integer.parseInt(entry.getMessageId());
        } catch (NumberFormatException e) {
            Log.e(TAG, "Invalid message ID: " + entry.getMessageId());
            Toast.makeText(getContext(), "Invalid message ID", Toast.LENGTH_SHORT).show();
            return;
        }
        
        compositeDisposable.add(
                ApiClient.getInstance(getContext()).getApiService().getAudioFile(messageId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                responseBody -> {
                                    Log.d(TAG, "Audio download successful");
                                    
                                    // Queue the downloaded audio for playback
                                    GlobalAudioQueue globalQueue = GlobalAudioQueue.getInstance(getContext());
                                    // Queued under the message id with the file name
                                    // "calllog_<id>.3gp", so id 42 gives "calllog_42.3gp", and the
                                    // source tag "calllog".
                                    globalQueue.queueAudioFromResponseBody(
                                        String.valueOf(entry.getMessageId()), 
                                        responseBody, 
                                        "calllog_" + entry.getMessageId() + ".3gp", 
                                        "calllog"
                                    );
                                    
                                    // Update UI to reflect playing started
                                    entry.setHasBeenPlayed(true);
                                    // The flag is set locally so the row redraws as played at
                                    // once, before any server reload; notifyDataSetChanged redraws
                                    // every row.
                                    adapter.notifyDataSetChanged();
                                    
                                    // Only auto-play entries are reported to the server here; that
                                    // call's success then reloads the whole list.
                                    if (entry.isAutoPlay()) {
                                        // Mark as played via API
                                        markAudioAsPlayed(entry.getMessageId());
                                    }
                                },
                                throwable -> {
                                    Log.e(TAG, "Error downloading audio", throwable);
                                    Toast.makeText(getContext(), "Failed to load audio: " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                        )
        );
    }
    
    @Override
    public void onContactClick(CallLogEntry entry) {
        // Determine contact information based on message type
        String contactId;
        String contactName;
        String contactType = "user";
        
        if ("incoming".equals(entry.getType())) {
            // For incoming messages, show the sender
            contactId = entry.getSenderId();
            contactName = entry.getSenderName() != null ? entry.getSenderName() : ("User " + entry.getSenderId());
        } else {
            // For outgoing messages, show the recipient
            contactId = entry.getRecipientId();
            contactName = entry.getRecipientName() != null ? entry.getRecipientName() : ("User " + entry.getRecipientId());
        }
        
        Log.d(TAG, "Opening call history for contact: " + contactName + " (ID: " + contactId + ")");
        
        // Open the call history activity
        CallHistoryActivity.start(getContext(), contactId, contactName, contactType);
    }
    
    /**
     * Mark audio as played via API for auto-delete functionality
     */
    private void markAudioAsPlayed(String messageId) {
        Log.d(TAG, "Marking audio as played for deletion: " + messageId);
        
        try {
            // An id that does not parse is only logged. A successful API call reloads the list so
            // the server's played state replaces the local flag, and a failure is only logged,
            // with no toast.
            int msgId = Integer.parseInt(messageId);
            
            compositeDisposable.add(
                ApiClient.getInstance(getContext()).getApiService().markAudioAsPlayed(msgId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        response -> {
                            Log.d(TAG, "Audio marked as played successfully: " + messageId);
                            // Refresh the call log to reflect the hasBeenPlayed status
                            loadCallLog();
                        },
                        throwable -> {
                            Log.e(TAG, "Failed to mark audio as played: " + messageId, throwable);
                        }
                    )
            );
        } catch (NumberFormatException e) {
            Log.e(TAG, "Invalid message ID format: " + messageId);
        }
    }
    
    /**
     * Only the token decides the result: true for a non-null, non-empty token. The stored user_id,
     * username and email just choose which error line is logged, and both failure branches show
     * the empty state before returning false.
     */
    private boolean checkAuthenticationStatus() {
        Log.d(TAG, "=== COMPREHENSIVE AUTHENTICATION CHECK ===");
        
        // Check SharedPreferences
        SharedPreferences prefs = getContext().getSharedPreferences("TelneLor", Context.MODE_PRIVATE);
        
        // Log all SharedPreferences keys for debugging
        Log.d(TAG, "SharedPreferences keys: " + prefs.getAll().keySet());
        
        // Check individual auth data
        int userId = prefs.getInt("user_id", -1);
        String username = prefs.getString("username", null);
        String email = prefs.getString("email", null);
        
        // Get auth token - this is the most important check
        String authToken = TokenManager.getToken(getContext());
        
        Log.d(TAG, "User ID: " + userId);
        Log.d(TAG, "Username: " + username);
        Log.d(TAG, "Email: " + email);
        Log.d(TAG, "Token: " + (authToken != null ? "present" : "NULL"));
        
        // Check if user is properly logged in with a valid auth token
        if (authToken != null && !authToken.isEmpty()) {
            Log.d(TAG, "✅ Auth token found");
            return true;
        } else {
            Log.e(TAG, "❌ No auth token found");
            if (userId != -1 && username != null && email != null) {
                Log.e(TAG, "❌ User data exists but token is missing - token may have expired");
                showEmptyState();
            } else {
                Log.e(TAG, "❌ No user login data found - user needs to log in");
                showEmptyState();
            }
            return false;
        }
    }
    
    /**
     * Apply theme colors to the fragment's views
     */
    private void applyTheme(View view) {
        // Theme errors are caught and logged so a theming failure cannot stop the rest of
        // onViewCreated; requireContext throwing when detached is caught here too.
        try {
            // Apply theme to the entire view hierarchy
            ThemeManager.applyThemeToView(requireContext(), view);
            
            // Apply specific button styling
            if (refreshButton != null) {
                ThemeManager.applyThemeToButton(requireContext(), refreshButton);
            }
            if (loginButton != null) {
                ThemeManager.applyThemeToButton(requireContext(), loginButton);
            }
            
            Log.d(TAG, "Theme applied successfully");
        } catch (Exception e) {
            Log.e(TAG, "Failed to apply theme", e);
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleanup happens in onDestroy: disposing cancels pending requests so no callback updates
        // views, the audio player is released, and the receiver registered in onViewCreated is
        // removed.
        compositeDisposable.dispose();
        if (audioPlayer != null) {
            audioPlayer.release();
        }
        
        // Unregister broadcast receiver
        if (playbackReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(playbackReceiver);
        }
    }
}
