/*
 * Shows the messages exchanged with one contact and lets the user replay their audio. start()
 * passes the contact through intent extras, and onCreate reads them, builds the views, toolbar,
 * adapter and player, then calls loadCallHistory. That method fetches up to 100 recent messages on
 * an IO thread. The result is filtered on the main thread to entries from or to the contact, then
 * either shown in the adapter or replaced by an empty-state label. Tapping play downloads the
 * audio and hands it to the global audio queue; for auto-play entries it also reports the play to
 * the server, which reloads the list. Every subscription goes into one CompositeDisposable that
 * onDestroy disposes.
 */
package com.telnelor.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnelor.R;
import com.telnelor.adapters.CallHistoryDetailAdapter;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.CallLogEntry;
import com.telnelor.network.ApiClient;
import com.telnelor.utils.AudioPlayer;
import com.telnelor.utils.GlobalAudioQueue;
import com.telnelor.utils.TokenManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Call History Activity
 * 
 * Purpose: Display call history for a specific contact
 * 
 * Features:
 * - Show all incoming/outgoing messages for selected contact
 * - Audio replay functionality
 */
public class CallHistoryActivity extends AppCompatActivity implements CallHistoryDetailAdapter.OnAudioPlayListener {
    private static final String TAG = "CallHistoryActivity";
    
    // Intent extras
    private static final String EXTRA_CONTACT_ID = "contact_id";
    private static final String EXTRA_CONTACT_NAME = "contact_name";
    /**
     * Optional extra: when it is null, loadCallHistory sends "user" as the recipient type.
     */
    private static final String EXTRA_CONTACT_TYPE = "contact_type";
    
    private RecyclerView recyclerViewHistory;
    private TextView emptyStateText;
    
    private CallHistoryDetailAdapter adapter;
    /**
     * Created when the field is set up rather than in onCreate, so onDestroy can always dispose
     * it, even when onCreate returned early.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Stays null if onCreate finishes before setupAudioPlayer runs, which is why onDestroy checks
     * it.
     */
    private AudioPlayer audioPlayer;
    
    // Contact information
    private String contactId;
    /**
     * contactId must be non-null after onCreate, because the response filter calls
     * contactId.equals on each entry.
     */
    private String contactName;
    private String contactType;
    
    /**
     * Start CallHistoryActivity with contact information
     */
    public static void start(Context context, String contactId, String contactName, String contactType) {
        // contactType may be null here; onCreate only requires the id and the name.
        Intent intent = new Intent(context, CallHistoryActivity.class);
        intent.putExtra(EXTRA_CONTACT_ID, contactId);
        intent.putExtra(EXTRA_CONTACT_NAME, contactName);
        intent.putExtra(EXTRA_CONTACT_TYPE, contactType);
        context.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_history);
        
        // Get contact information from intent
        contactId = getIntent().getStringExtra(EXTRA_CONTACT_ID);
        contactName = getIntent().getStringExtra(EXTRA_CONTACT_NAME);
        contactType = getIntent().getStringExtra(EXTRA_CONTACT_TYPE);
        
        // The id is needed for the request and the filter, and the name for the subtitle and empty
        // text. Returning after finish() skips all setup, so views, adapter and player stay null.
        if (contactId == null || contactName == null) {
            Log.e(TAG, "Missing required contact information");
            finish();
            return;
        }
        
        // Initialize UI components
        initializeViews();
        // Order matters: the views must be found before the toolbar, adapter and empty-state
        // methods use them. The adapter must also exist before loadCallHistory's callback can fill
        // it.
        setupToolbar();
        setupRecyclerView();
        setupAudioPlayer();
        
        // Load call history
        loadCallHistory();
    }
    
    /**
     * Initialize UI components
     */
    private void initializeViews() {
        recyclerViewHistory = findViewById(R.id.recyclerViewHistory);
        emptyStateText = findViewById(R.id.emptyStateText);
    }
    
    /**
     * Setup toolbar with contact name
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        // The action bar is checked for null before use; when it is null the screen runs without
        // the up arrow or the titles.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Call History");
            getSupportActionBar().setSubtitle(contactName);
        }
    }
    
    /**
     * Setup RecyclerView for call history
     */
    private void setupRecyclerView() {
        // The adapter starts with an empty list and is filled only when updateCallHistory receives
        // at least one entry.
        adapter = new CallHistoryDetailAdapter(new ArrayList<>(), this);
        recyclerViewHistory.setLayoutManager(new LinearLayoutManager(this));
        recyclerViewHistory.setAdapter(adapter);
    }
    
    /**
     * Setup audio player
     */
    private void setupAudioPlayer() {
        audioPlayer = new AudioPlayer(this);
        // Only the error callback affects the user, by showing a toast; start and finish are just
        // logged.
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
                Toast.makeText(CallHistoryActivity.this, "Audio playback failed: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Load call history for the specific contact
     */
    private void loadCallHistory() {
        String authToken = TokenManager.getToken(this);
        // Without a token no request is made and the screen goes straight to the empty state.
        if (authToken == null) {
            Log.e(TAG, "No auth token available");
            showEmptyState();
            return;
        }
        
        ApiClient apiClient = ApiClient.getInstance(this);
        if (apiClient == null) {
            Log.e(TAG, "ApiClient is null");
            showEmptyState();
            return;
        }
        
        // Request parameters for messages with this specific contact
        Map<String, Object> request = new HashMap<>();
        // Example: contactType null and contactId "42" give the request recipient_type "user",
        // recipient_id "42", limit 100.
        request.put("recipient_type", contactType != null ? contactType : "user");
        request.put("recipient_id", contactId);
        request.put("limit", 100);
        
        // The request runs on Schedulers.io and results are delivered on the main thread, so both
        // handlers can touch views directly.
        Disposable disposable = apiClient.getApiService()
                .getRecentMessages("Bearer " + authToken, request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::handleCallHistoryResponse,
                        this::handleCallHistoryError
                );
        
        compositeDisposable.add(disposable);
    }
    
    /**
     * Handle call history response
     */
    private void handleCallHistoryResponse(ApiResponse response) {
        // An unsuccessful response and a successful one with null data both end in the empty
        // state.
        if (response.isSuccess() && response.getData() != null) {
            // Parse messages from response
            List<CallLogEntry> allMessages = CallLogEntry.fromJsonArray(response.getData().toString());
            
            // Filter messages for this contact
            List<CallLogEntry> contactMessages = new ArrayList<>();
            // The server result is filtered again on the client. Incoming entries are kept when
            // the sender matches the contact, and outgoing ones when the recipient matches; any
            // other type is dropped. Example: with contactId "7", an incoming entry from "7" is
            // kept and an outgoing one to "9" is dropped.
            for (CallLogEntry entry : allMessages) {
                boolean isForThisContact = false;
                
                // Check if message is from/to this contact
                if ("incoming".equals(entry.getType()) && contactId.equals(entry.getSenderId())) {
                    isForThisContact = true;
                } else if ("outgoing".equals(entry.getType()) && contactId.equals(entry.getRecipientId())) {
                    isForThisContact = true;
                }
                
                if (isForThisContact) {
                    contactMessages.add(entry);
                }
            }
            
            // Update UI
            updateCallHistory(contactMessages);
        } else {
            Log.e(TAG, "Failed to load call history: " + response.getMessage());
            showEmptyState();
        }
    }
    
    /**
     * Handle call history error
     */
    private void handleCallHistoryError(Throwable error) {
        Log.e(TAG, "Error loading call history: " + error.getMessage());
        showEmptyState();
    }
    
    /**
     * Update call history display
     */
    private void updateCallHistory(List<CallLogEntry> messages) {
        // An empty filtered list only hides the list view; the adapter keeps whatever entries it
        // showed before.
        if (messages.isEmpty()) {
            showEmptyState();
        } else {
            hideEmptyState();
            adapter.updateEntries(messages);
        }
    }
    
    /**
     * Show empty state
     */
    private void showEmptyState() {
        // Shared by every failure path (no token, no client, failed response, error, empty
        // result), so the user sees the same message for each.
        emptyStateText.setText("No call history with " + contactName);
        emptyStateText.setVisibility(View.VISIBLE);
        recyclerViewHistory.setVisibility(View.GONE);
    }
    
    /**
     * Hide empty state
     */
    private void hideEmptyState() {
        emptyStateText.setVisibility(View.GONE);
        recyclerViewHistory.setVisibility(View.VISIBLE);
    }
    
    /**
     * Handle audio play button click
     */
    @Override
    public void onPlayAudio(CallLogEntry entry) {
        // Checks run in order: expiry first, then a one-time message already played, then a
        // generic "not available" for any other reason.
        if (!entry.canPlayAudio()) {
            if (entry.isAudioExpired()) {
                Toast.makeText(this, "Audio has expired (48-hour limit)", Toast.LENGTH_SHORT).show();
            } else if (entry.hasBeenPlayed() && entry.getAutoDeleteAfterRead()) {
                Toast.makeText(this, "This message can only be played once", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Audio not available", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        
        Log.d(TAG, "Playing audio for message: " + entry.getMessageId());
        
        // Without a token the user gets a toast and no download starts.
        String authToken = TokenManager.getToken(this);
        if (authToken == null) {
            Toast.makeText(this, "Authentication required", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Download and play the audio
        int messageIdInt;
        // Entries hold message IDs as strings but the audio API takes an int, so a non-numeric ID
        // is rejected before any request is sent.
        try {
            messageIdInt = Integer.parseInt(entry.getMessageId());
        } catch (NumberFormatException e) {
            Log.e(TAG, "Invalid message ID: " + entry.getMessageId());
            Toast.makeText(this, "Invalid message ID", Toast.LENGTH_SHORT).show();
            return;
        }
        
        Disposable audioDisposable = ApiClient.getInstance(this).getApiService()
                .getAudioFile(messageIdInt)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        responseBody -> {
                            Log.d(TAG, "Audio download successful");
                            
                            // The downloaded body goes to the shared GlobalAudioQueue, not to this
                            // activity's audioPlayer. Example: message ID "15" is queued under the
                            // name "history_15.3gp" with the tag "history".
                            GlobalAudioQueue globalQueue = GlobalAudioQueue.getInstance(this);
                            
                            globalQueue.queueAudioFromResponseBody(
                                    String.valueOf(entry.getMessageId()),
                                    responseBody,
                                    "history_" + entry.getMessageId() + ".3gp",
                                    "history"
                            );
                            
                            // Mark as played locally
                            entry.setHasBeenPlayed(true);
                            // The entry is marked played and the list is redrawn right away,
                            // before the server confirms anything.
                            adapter.notifyDataSetChanged();
                            
                            // If this is an auto-play message, mark as played on server
                            if (entry.isAutoPlay()) {
                                // Only auto-play entries are reported to the server; other entries
                                // change only locally.
                                markAudioAsPlayed(entry.getMessageId());
                            }
                        },
                        throwable -> {
                            Log.e(TAG, "Error downloading audio", throwable);
                            // A failed download leaves the entry unmarked, so the user can try
                            // again.
                            Toast.makeText(this, "Failed to load audio: " + throwable.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                );
        
        compositeDisposable.add(audioDisposable);
    }
    
    /**
     * Mark audio as played on server for deletion tracking
     */
    private void markAudioAsPlayed(String messageId) {
        Log.d(TAG, "Marking audio as played for deletion: " + messageId);
        
        // Parse messageId back to int for API call
        int messageIdInt;
        try {
            // Parsed again because this method takes the ID as a string; a bad format stops here
            // and is only logged.
            messageIdInt = Integer.parseInt(messageId);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Invalid message ID format: " + messageId);
            return;
        }
        
        Disposable markPlayedDisposable = ApiClient.getInstance(this).getApiService()
                .markAudioAsPlayed(messageIdInt)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> {
                            // On success the whole history is fetched again, so the server's state
                            // replaces the local played flag.
                            Log.d(TAG, "Audio marked as played successfully: " + messageId);
                            // Refresh the list to show updated status
                            loadCallHistory();
                        },
                        throwable -> {
                            // Failure is only logged; the entry stays marked played locally until
                            // the next reload.
                            Log.e(TAG, "Failed to mark audio as played: " + messageId, throwable);
                        }
                );
        
        compositeDisposable.add(markPlayedDisposable);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes this screen and returns to the previous one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing cancels pending requests, so no callback runs against a destroyed activity's
        // views.
        compositeDisposable.dispose();
        if (audioPlayer != null) {
            audioPlayer.release();
        }
    }
}
