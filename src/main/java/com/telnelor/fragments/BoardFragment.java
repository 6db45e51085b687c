/*
 * Shows one group's board: a two-column media grid, a chat-style message list, a text input with
 * an emoji picker, and an upload progress strip. The group comes from the "group_id" and
 * "group_name" arguments or from setGroupInfo. Every server call sends the group id's absolute
 * value, and -1 means no group and is never sent. All calls use a bearer token from TokenManager
 * and Retrofit callbacks that clear and refill the lists the adapters share, then notify the
 * adapters. A main-thread Handler reloads messages every five seconds from onViewCreated or
 * onResume until onPause or onDestroyView. Shared text or media that arrives before the view
 * exists is held and replayed in onViewCreated. Images are copied into a cache file and uploaded
 * through a request body that reports progress.
 */
package com.telnelor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telnelor.R;
import com.telnelor.adapters.BoardMediaAdapter;
import com.telnelor.adapters.ChatBubbleAdapter;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.BoardMedia;
import com.telnelor.models.BoardMessage;
import com.telnelor.models.User;
import com.telnelor.network.ApiClient;
import com.telnelor.utils.SequentialAudioPlayer;
import com.telnelor.utils.TokenManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class BoardFragment extends Fragment {
    private static final String TAG = "BoardFragment";
    /**
     * Request code that openImagePicker passes to startActivityForResult and onActivityResult
     * checks for; results with any other request code are ignored by this fragment.
     */
    private static final int REQUEST_IMAGE_PICK = 1001;

    // Auto-refresh interval (milliseconds)
    private static final long REFRESH_INTERVAL = 5000; // 5 seconds
    
    // UI Components
    private RecyclerView recyclerViewMedia;
    /**
     * The messages list uses a reverse layout, and its adapter is bound to messagesList below, so
     * it always shows whatever the last load put into that list.
     */
    private RecyclerView recyclerViewMessages;

    private EditText editTextMessage;
    private ImageButton buttonSendMessage;
    private ImageButton buttonAddPhoto;
    private ImageButton buttonAddEmoji;

    /**
     * Its click handler only shows a toast, yet updateUI still enables or disables it depending on
     * whether a group is set.
     */
    private FloatingActionButton fabUpload;
    // Filter buttons
    private com.google.android.material.button.MaterialButton buttonFilterNew;
    private com.google.android.material.button.MaterialButton buttonFilterRated;
    /**
     * Only setVideoFilter changes this view: it is made visible for the "rated" filter and hidden
     * for every other value.
     */
    private android.widget.ImageView imageViewCrown;

    
    // Upload Progress Components
    private android.widget.LinearLayout uploadProgressContainer;
    /**
     * showUploadProgress needs all three progress views to be non-null to do anything, while
     * updateUploadProgress needs only the text and the bar, and hideUploadProgress needs only the
     * container.
     */
    private TextView uploadProgressText;
    private android.widget.ProgressBar uploadProgressBar;
    
    // Adapters
    private BoardMediaAdapter mediaAdapter;
    /**
     * Both adapters get the list objects themselves at construction, so every refresh mutates
     * mediaList and messagesList in place with clear and addAll and then notifies; assigning a new
     * list to either field would leave its adapter showing stale data.
     */
    private ChatBubbleAdapter messagesAdapter;
    
    // Data
    private List<BoardMedia> mediaList = new ArrayList<>();
    /**
     * Shared by reference with ChatBubbleAdapter and passed whole to the audio player on a click,
     * so positions from the adapter index straight into this list until the next refresh refills
     * it.
     */
    private List<BoardMessage> messagesList = new ArrayList<>();
    /**
     * Stays null until the profile request from getCurrentUser succeeds; until then the options
     * dialog offers Delete only for the user's own messages, because the admin and moderator
     * checks need this object.
     */
    private com.telnelor.models.User currentUser;
    
    /**
     * A value of -1 means no group, and every loader and sender returns early on it. Otherwise the
     * server always gets Math.abs of the value, so for example -7 and 7 both reach it as group 7.
     */
    private int currentGroupId = -1;
    /**
     * Starts as "", but becomes "Board" when arguments exist without a "group_name" key, because
     * onCreateView uses that default.
     */
    private String currentGroupName = "";
    
    // Auto-refresh
    private Handler refreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced on every startAutoRefresh call, and stopAutoRefresh can only remove posts of the
     * instance currently stored here, which is why startAutoRefresh always stops before it builds
     * a new one.
     */
    private Runnable refreshRunnable;
    
    // Sequential audio player for playing video/audio messages in sequence
    private SequentialAudioPlayer sequentialAudioPlayer;
    
    // Shared content handling
    private String pendingSharedText = null;
    /**
     * Set by setSharedText and setSharedMedia while there is no view, and cleared once that
     * content has been handled; a second share before the view exists overwrites the first.
     */
    private String pendingSharedSubject = null;
    private Uri pendingSharedMediaUri = null;
    private String pendingSharedMediaType = null;
    // Video filter state
    private String currentVideoFilter = "normal"; // "normal", "new", "rated"
    /**
     * Shows the total that the video endpoint reports; updateVideoCount shows it only for counts
     * above zero.
     */
    private android.widget.TextView textVideoCount;
    
    /**
     * The order matters: initViews must fill the fields before setupRecyclerViews and
     * setupListeners use them, and the arguments are read before updateUI and loadBoardData so the
     * enabled state and the first load match the group. If anything throws, the error is shown as
     * a toast and a plain platform list-item layout is returned in place of the board.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            View view = inflater.inflate(R.layout.fragment_board, container, false);
            
            initViews(view);
            setupRecyclerViews();
            setupListeners();
            
            // Apply Tron theme to board fragment
            applyTronThemeToBoard(view);
            
            // Get arguments before calling updateUI
            Bundle args = getArguments();
            if (args != null) {
                // The -1 default keeps the fragment in its no-group state when the key is missing.
                // These keys are the same ones newInstance writes.
                currentGroupId = args.getInt("group_id", -1);
                currentGroupName = args.getString("group_name", "Board");
            }
            
            // updateUI enables input only for a real group, and loadBoardData returns at once when
            // the id is still -1.
            updateUI();
            loadBoardData();
            
            return view;
        } catch (Exception e) {
            Log.e(TAG, "Error creating BoardFragment view", e);
            Toast.makeText(getContext(), "Error loading board: " + e.getMessage(), Toast.LENGTH_LONG).show();
            // Return a minimal safe view to prevent crashes
            View errorView = inflater.inflate(android.R.layout.simple_list_item_1, container, false);
            return errorView;
        }
    }
    
    /**
     * Runs after onCreateView has returned its view, so getView is non-null here. This is the
     * first point at which setSharedText and setSharedMedia will act on content instead of storing
     * it again, and it also starts the refresh loop whether or not a group is set.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Load the user profile for permission checks
        getCurrentUser();
        
        // Check for pending shared content now that UI is ready
        processPendingSharedContent();
        
        // Start auto-refresh
        startAutoRefresh();
    }
    
    /**
     * The runnable posts itself again on every tick. It skips the load when the fragment is
     * detached or has no group, but it keeps ticking, so a group assigned later through
     * setGroupInfo is picked up on the next tick without restarting the loop.
     */
    private void startAutoRefresh() {
        // Never keep more than one refresh loop running
        stopAutoRefresh();
        // Single runnable that reloads messages every 5 seconds
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                // Check if fragment is still attached and group ID is valid
                if (isAdded() && currentGroupId != -1) {
                    // loadBoardMessages reads currentVideoFilter, so each tick reloads the active
                    // filtered view; in the "new" or "rated" mode every successful tick also shows
                    // the "Loaded N video messages" toast.
                    loadBoardMessages();
                }
                // Always reschedule, even if we didn't refresh
                refreshHandler.postDelayed(this, REFRESH_INTERVAL);
            }
        };
        refreshHandler.postDelayed(refreshRunnable, REFRESH_INTERVAL);
    }
    
    /**
     * removeCallbacks removes only pending posts of this exact runnable instance; with no loop
     * started yet the null checks make this call do nothing.
     */
    private void stopAutoRefresh() {
        if (refreshHandler != null && refreshRunnable != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }
    }
    
    /**
     * The filter buttons, the count text and the crown are null-checked wherever they are used
     * later, while setupListeners and updateUI use the send, photo, emoji, upload and message
     * views directly.
     */
    private void initViews(View view) {
        recyclerViewMedia = view.findViewById(R.id.recyclerViewMedia);
        recyclerViewMessages = view.findViewById(R.id.recyclerViewMessages);

        editTextMessage = view.findViewById(R.id.editTextMessage);
        buttonSendMessage = view.findViewById(R.id.buttonSendMessage);
        buttonAddPhoto = view.findViewById(R.id.buttonAddPhoto);
        buttonAddEmoji = view.findViewById(R.id.buttonAddEmoji);
        fabUpload = view.findViewById(R.id.fabUpload);
        
        // Upload Progress Components
        uploadProgressContainer = view.findViewById(R.id.uploadProgressContainer);
        uploadProgressText = view.findViewById(R.id.uploadProgressText);
        uploadProgressBar = view.findViewById(R.id.uploadProgressBar);
        
        // Filter buttons
        buttonFilterNew = view.findViewById(R.id.buttonFilterNew);
        buttonFilterRated = view.findViewById(R.id.buttonFilterRated);
        textVideoCount = view.findViewById(R.id.textVideoCount);
        imageViewCrown = view.findViewById(R.id.imageViewCrown);
    }
    
    /**
     * The media grid uses two columns. In the messages list, position 0 is laid out at the bottom
     * and later positions stack upward. The audio player is created inside its own try, so a
     * failure leaves it null and message clicks then fall back to a toast.
     */
    private void setupRecyclerViews() {
        // Setup media RecyclerView
        GridLayoutManager mediaLayoutManager = new GridLayoutManager(getContext(), 2);
        recyclerViewMedia.setLayoutManager(mediaLayoutManager);
        // Clicks on media items are routed to onMediaClick through this method reference.
        mediaAdapter = new BoardMediaAdapter(mediaList, this::onMediaClick);
        recyclerViewMedia.setAdapter(mediaAdapter);

        // Setup messages RecyclerView
        LinearLayoutManager messagesLayoutManager = new LinearLayoutManager(getContext());
        // Reverse layout so the list starts from the bottom
        messagesLayoutManager.setReverseLayout(true);
        recyclerViewMessages.setLayoutManager(messagesLayoutManager);
        messagesAdapter = new ChatBubbleAdapter(getContext(), messagesList);
        recyclerViewMessages.setAdapter(messagesAdapter);
        
        // Initialize sequential audio player
        try {
            // Both creating the player and setting its listener sit inside the try, so an
            // exception from either leaves the field null.
            sequentialAudioPlayer = new SequentialAudioPlayer(getContext());
            sequentialAudioPlayer.setSequentialPlaybackListener(new SequentialAudioPlayer.SequentialPlaybackListener() {
                @Override
                public void onSequenceStarted(int totalMessages) {
                    Toast.makeText(getContext(), "Starting playback of " + totalMessages + " messages", Toast.LENGTH_SHORT).show();
                }
                
                @Override
                public void onMessageStarted(BoardMessage message, int currentIndex, int totalMessages) {
                    // currentIndex is zero-based, so the first of five messages shows as "Playing
                    // 1/5".
                    String status = "Playing " + (currentIndex + 1) + "/" + totalMessages + ": " + message.getSenderName();
                    Toast.makeText(getContext(), status, Toast.LENGTH_SHORT).show();
                }
                
                @Override
                public void onMessageFinished(BoardMessage message, int currentIndex, int totalMessages) {
                }
                
                @Override
                public void onSequenceFinished() {
                    Toast.makeText(getContext(), "Finished playing all messages", Toast.LENGTH_SHORT).show();
                }
                
                @Override
                public void onSequenceError(String error) {
                    Toast.makeText(getContext(), "Playback error: " + error, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize sequential audio player", e);
            // Don't crash the app, just disable audio player functionality
            sequentialAudioPlayer = null;
        }
        
        // Set dedicated board message click listener
        messagesAdapter.setOnMessageClickListener(new ChatBubbleAdapter.OnMessageClickListener() {
            @Override
            public void onMessageClick(BoardMessage message, int position, List<BoardMessage> allMessages) {
                Log.d(TAG, "Message clicked: " + message.getSenderName() + " at position " + position);
                
                if (sequentialAudioPlayer == null) {
                    Log.w(TAG, "Sequential audio player not initialized");
                    Toast.makeText(getContext(), "Audio player not available", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                // Stop current playback if playing
                if (sequentialAudioPlayer.isPlaying()) {
                    // Ends any sequence that is still running before a new one is started from the
                    // clicked message.
                    sequentialAudioPlayer.stopSequence();
                }
                
                // Start sequential playback from this position
                sequentialAudioPlayer.playFromPosition(allMessages, position);
            }
            
            @Override
            public void onMessageLongClick(BoardMessage message, int position) {
                Log.d(TAG, "Message long-clicked: " + message.getSenderName() + " at position " + position);
                // A long press opens the pin, copy and delete dialog instead of starting playback.
                showMessageOptionsDialog(message, position);
            }
        });
    }
    
    /**
     * Sets up the send and emoji actions, toast-only handlers for photo and upload, the two filter
     * buttons, and a watcher that ties the send button to the text. The filter handlers only ever
     * set "new" or "rated"; "normal" is just the starting value of currentVideoFilter.
     */
    private void setupListeners() {
        // sendMessage repeats the empty-text and no-group checks itself, so it does not depend on
        // the send button's enabled state.
        buttonSendMessage.setOnClickListener(v -> sendMessage());
        
        buttonAddPhoto.setOnClickListener(v -> {
            // Photo sharing disabled
            Toast.makeText(getContext(), "Photo sharing disabled - use external sharing instead", Toast.LENGTH_SHORT).show();
        });
        
        buttonAddEmoji.setOnClickListener(v -> showEmojiPicker());
        
        fabUpload.setOnClickListener(v -> {
            // File upload disabled
            Toast.makeText(getContext(), "File upload disabled - use external sharing instead", Toast.LENGTH_SHORT).show();
        });
        
        // Filter button listeners
        if (buttonFilterNew != null) {
            buttonFilterNew.setOnClickListener(v -> {
                // setVideoFilter stores the new value before it returns, so the reload on the next
                // line already uses the new endpoint.
                setVideoFilter("new");
                // Reload messages with new filter
                loadBoardMessages();
            });
        }
        
        if (buttonFilterRated != null) {
            buttonFilterRated.setOnClickListener(v -> {
                setVideoFilter("rated");
                // Reload messages with new filter
                loadBoardMessages();
            });
        }
        
        // Enable/disable send button based on text input
        editTextMessage.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming means input made only of spaces keeps the button disabled; for example
                // "  " trims to length 0. The watcher fires only on changes, so the button's state
                // before the first edit comes from the layout.
                buttonSendMessage.setEnabled(s.toString().trim().length() > 0);
            }
            
            @Override
            public void afterTextChanged(android.text.Editable s) {}
        });
    }
    
    /**
     * Only the text field, the photo button and the upload button are toggled here; the send
     * button follows the text watcher, and the emoji button stays enabled either way.
     */
    private void updateUI() {
        if (currentGroupId != -1) {
            // Enable input when a group is set
            editTextMessage.setEnabled(true);
            buttonAddPhoto.setEnabled(true);
            fabUpload.setEnabled(true);
        } else {
            // Disable input when no group is set
            editTextMessage.setEnabled(false);
            buttonAddPhoto.setEnabled(false);
            fabUpload.setEnabled(false);
        }
    }
    
    /**
     * Messages load at once and media 500 ms later through a separate Handler. That delayed post
     * is not removed by stopAutoRefresh, so the isAdded and isDetached checks guard against
     * running after the fragment has gone.
     */
    private void loadBoardData() {
        if (currentGroupId == -1) {
            return;
        }
        
        Log.d(TAG, "Loading board data for group: " + currentGroupId);
        
        // Load messages
        loadBoardMessages();
        
        // Also try to load media with a slight delay to prevent overlap
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            if (isAdded() && !isDetached()) {
                loadBoardMedia();
            }
        }, 500); // 500ms delay to allow messages to load first
    }
    
    /**
     * Sends the trimmed text for the current group. The field is cleared only when the server
     * reports success, so a failed post leaves the draft in place, and the message list is
     * reloaded 500 ms later.
     */
    private void sendMessage() {
        String message = editTextMessage.getText().toString().trim();
        if (message.isEmpty() || currentGroupId == -1) {
            return;
        }
        
        Log.d(TAG, "Sending message: " + message);
        
        String token = TokenManager.getToken(requireContext());
        // A missing token stops the send with a prompt to log in again; nothing is queued for
        // later.
        if (token == null) {
            Toast.makeText(requireContext(), "Please log in again", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Create request body with group_id and message
        java.util.Map<String, Object> requestBody = new java.util.HashMap<>();
        // The server gets the absolute id, the same form every loader uses.
        requestBody.put("group_id", Math.abs(currentGroupId));  // Use absolute value of the group id
        requestBody.put("message", message);
        
        // Send to backend via API
        ApiClient.getInstance(requireContext()).getApiService().sendBoardMessage("Bearer " + token, requestBody)
                .enqueue(new retrofit2.Callback<com.telnelor.models.ApiResponse<java.util.Map<String, Object>>>() {
                    @Override
                    public void onResponse(retrofit2.Call<com.telnelor.models.ApiResponse<java.util.Map<String, Object>>> call, 
                                         retrofit2.Response<com.telnelor.models.ApiResponse<java.util.Map<String, Object>>> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            // Clear input and reload messages
                            editTextMessage.setText("");
                            
                            // A Handler built with no looper argument binds to the current
                            // thread's looper; Retrofit on Android calls back on the main thread,
                            // so the reload runs there.
                            new android.os.Handler().postDelayed(() -> {
                                loadBoardMessages();
                            }, 500); // Small delay to ensure message is processed
                            
                            Toast.makeText(requireContext(), "Message posted!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(requireContext(), "Failed to post message", Toast.LENGTH_SHORT).show();
                        }
                    }
                    
                    @Override
                    public void onFailure(retrofit2.Call<com.telnelor.models.ApiResponse<java.util.Map<String, Object>>> call, Throwable t) {
                        Toast.makeText(requireContext(), "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }
    
    /**
     * Opens the system picker over the shared image store; the chosen URI comes back to
     * onActivityResult under REQUEST_IMAGE_PICK.
     */
    private void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_IMAGE_PICK);
    }
    
    /**
     * The chosen item is added at the end of the text rather than at the cursor, and since append
     * changes the text, the watcher then enables the send button.
     */
    private void showEmojiPicker() {
        // Simple emoji picker
        String[] emojis = {"\ud83d\ude00", "\ud83d\ude0d", "\ud83d\udc4d", "\u2764\ufe0f", "\ud83d\udcf8",
                "\ud83c\udf89", "\ud83d\udca1", "\ud83d\udd25", "\u2705", "\u274c"};
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Choose Emoji");
        builder.setItems(emojis, (dialog, which) -> {
            // which is the tapped row's index, and because setItems was given this same array it
            // indexes the array directly.
            String emoji = emojis[which];
            editTextMessage.append(emoji);
        });
        builder.show();
    }
    
    /**
     * All three conditions must hold before anything is uploaded; a cancelled pick returns a
     * result code other than RESULT_OK, and a null intent or a null URI is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == REQUEST_IMAGE_PICK && resultCode == Activity.RESULT_OK && data != null) {
            Uri imageUri = data.getData();
            if (imageUri != null) {
                uploadImage(imageUri);
            }
        }
    }
    
    /**
     * The image is copied into a cache file, files over 10 MiB are rejected, and the file is sent
     * as an "image" multipart part next to a plain-text group id. Progress goes 0, then 10 once
     * the copy is done, 10 to 90 while the bytes are sent, then 100. The temp file is deleted in
     * both callbacks, and a success reloads the media grid.
     */
    private void uploadImage(Uri imageUri) {
        Log.d(TAG, "Uploading image: " + imageUri.toString());
        // The URI is logged before this check, so a call with no group still leaves a log line
        // even though nothing is uploaded.
        if (currentGroupId == -1) {
            return;
        }
        
        String token = TokenManager.getToken(requireContext());
        if (token == null) {
            Toast.makeText(requireContext(), "Please log in again", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Show progress bar
        showUploadProgress("Preparing image...", 0);
        
        try {
            // Convert URI to actual file
            java.io.InputStream inputStream = requireContext().getContentResolver().openInputStream(imageUri);
            if (inputStream == null) {
                hideUploadProgress();
                Toast.makeText(requireContext(), "Unable to read selected image", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // Create temporary file
            java.io.File tempFile = new java.io.File(requireContext().getCacheDir(), "board_upload_" + System.currentTimeMillis() + ".jpg");
            // try-with-resources closes both streams. If the copy fails, the partial file is
            // deleted and the exception is rethrown to the outer catch, which hides the progress
            // strip.
            try (java.io.InputStream in = inputStream;
                 java.io.FileOutputStream outputStream = new java.io.FileOutputStream(tempFile)) {
                // Copy input stream to output file
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            } catch (IOException e) {
                tempFile.delete();
                throw e;
            }
            
            // Check file size (must be under 10MB)
            if (tempFile.length() > 10L * 1024 * 1024) {
                tempFile.delete(); // Clean up
                hideUploadProgress();
                Toast.makeText(requireContext(), "Image too large. Please select an image smaller than 10MB", Toast.LENGTH_LONG).show();
                return;
            }
            
            // Update progress - file is ready
            updateUploadProgress("Uploading image...", 10);
            
            // Create multipart form data
            RequestBody groupIdRequestBody = RequestBody.create(
                MediaType.parse("text/plain"), 
                String.valueOf(Math.abs(currentGroupId))
            );
            
            // Create custom RequestBody with progress tracking
            ProgressRequestBody fileRequestBody = new ProgressRequestBody(
                tempFile, 
                "image/*",
                (bytesWritten, totalSize) -> {
                    // Update progress on UI thread
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            // Done in long arithmetic before the cast: 2,048,000 of 4,096,000
                            // bytes gives 10 + 40 = 50, and a finished write gives exactly 90.
                            int progress = (int) (10 + (bytesWritten * 80 / totalSize)); // 10-90% for upload
                            updateUploadProgress("Uploading image... " + progress + "%", progress);
                        });
                    }
                }
            );
            
            // The file goes in the "image" form field
            MultipartBody.Part imagePart = MultipartBody.Part.createFormData("image", tempFile.getName(), fileRequestBody);
            
            // Send to backend using uploadBoardMedia endpoint
            ApiClient.getInstance(requireContext()).getApiService().uploadBoardMedia("Bearer " + token, groupIdRequestBody, imagePart)
                    .enqueue(new retrofit2.Callback<com.telnelor.models.ApiResponse<java.util.Map<String, Object>>>() {
                        @Override
                        public void onResponse(retrofit2.Call<com.telnelor.models.ApiResponse<java.util.Map<String, Object>>> call, 
                                             retrofit2.Response<com.telnelor.models.ApiResponse<java.util.Map<String, Object>>> response) {
                            // Clean up temporary file
                            tempFile.delete();
                            
                            // Debug log the response details
                            Log.d(TAG, "=== UPLOAD RESPONSE DEBUG ===");
                            Log.d(TAG, "Response Code: " + response.code());
                            Log.d(TAG, "Response Success: " + response.isSuccessful());
                            Log.d(TAG, "Request URL: " + call.request().url());
                            Log.d(TAG, "Request Header Names: " + call.request().headers().names());
                            if (response.body() != null) {
                                Log.d(TAG, "Response Body Success: " + response.body().isSuccess());
                                Log.d(TAG, "Response Body Message: " + response.body().getMessage());
                                Log.d(TAG, "Response Body Data: " + response.body().getData());
                            } else {
                                Log.e(TAG, "Response body is null");
                            }
                            if (!response.isSuccessful() && response.errorBody() != null) {
                                try {
                                    String errorBody = response.errorBody().string();
                                    Log.e(TAG, "Error Body: " + errorBody);
                                } catch (Exception e) {
                                    Log.e(TAG, "Failed to read error body", e);
                                }
                            }
                            Log.d(TAG, "=== END UPLOAD RESPONSE DEBUG ===");
                            
                            // A success needs an HTTP 2xx, a parsed body, and the body's own
                            // success flag; any other mix goes to the error branch.
                            if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                                // Update progress to completion
                                updateUploadProgress("Upload complete!", 100);
                                
                                // Hide progress after a brief delay
                                new android.os.Handler().postDelayed(() -> hideUploadProgress(), 1000);
                                
                                // Reload board media
                                loadBoardMedia();
                                Toast.makeText(requireContext(), "Image uploaded successfully!", Toast.LENGTH_SHORT).show();
                                Log.d(TAG, "Image upload successful");
                            } else {
                                hideUploadProgress();
                                String errorMsg = "Failed to upload image";
                                // The server's message takes the place of the generic text when
                                // the body has one.
                                if (response.body() != null && response.body().getMessage() != null) {
                                    errorMsg = response.body().getMessage();
                                }
                                Toast.makeText(requireContext(), errorMsg, Toast.LENGTH_SHORT).show();
                                Log.e(TAG, "Upload failed: " + errorMsg + " (Code: " + response.code() + ")");
                                
                                // Log response body if available for debugging
                                try {
                                    if (response.errorBody() != null) {
                                        String errorBody = response.errorBody().string();
                                        Log.e(TAG, "Error body: " + errorBody);
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "Could not read error body", e);
                                }
                            }
                        }
                        
                        @Override
                        public void onFailure(retrofit2.Call<com.telnelor.models.ApiResponse<java.util.Map<String, Object>>> call, Throwable t) {
                            // Clean up temporary file
                            tempFile.delete();
                            
                            hideUploadProgress();
                            String errorMsg = "Upload failed: " + t.getMessage();
                            Toast.makeText(requireContext(), errorMsg, Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "Upload failure", t);
                        }
                    });
                    
        } catch (Exception e) {
            hideUploadProgress();
            Log.e(TAG, "Error preparing image upload", e);
            Toast.makeText(requireContext(), "Error preparing image: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Only shows a toast with the item's file name; no viewer is opened.
     */
    private void onMediaClick(BoardMedia media) {
        // Handle media click
        Toast.makeText(getContext(), "Viewing: " + media.getFileName(), Toast.LENGTH_SHORT).show();
    }
    
    // Method to set group info when switching rooms
    public void setGroupInfo(int groupId, String groupName) {
        // If the view does not exist yet, only the fields change, and onCreateView later replaces
        // currentGroupId and currentGroupName with the arguments whenever arguments exist, so
        // arguments take precedence over a call made this early.
        Log.d(TAG, "setGroupInfo called with groupId: " + groupId + ", groupName: " + groupName);
        currentGroupId = groupId;
        currentGroupName = groupName;
        
        // Only update UI if the fragment's view is ready
        if (getView() != null) {
            Log.d(TAG, "Fragment view is ready, updating UI and loading data");
            updateUI();
            loadBoardData();
        } else {
            Log.d(TAG, "Fragment view not ready yet, deferring UI update");
        }
    }
    
    // Handle shared text content from share intents
    public void setSharedText(String sharedText, String subject) {
        try {
            // Logs at most the first 50 characters with "..." always appended; a 120-character
            // text logs characters 0 to 49, and a short one logs all of it.
            Log.d(TAG, "setSharedText called with text: " + (sharedText != null ? sharedText.substring(0, Math.min(50, sharedText.length())) + "..." : "null"));
            
            if (getContext() == null) {
                Log.e(TAG, "setSharedText: Fragment context is null");
                return;
            }
            
            // Check if UI is ready
            if (editTextMessage != null && getView() != null) {
                // UI is ready, send immediately
                String messageText = sharedText;
                // A non-empty subject goes above the text with a blank line between them; subject
                // "Notes" and text "hello" become "Notes\n\nhello".
                if (subject != null && !subject.isEmpty()) {
                    messageText = subject + "\n\n" + sharedText;
                }
                
                editTextMessage.setText(messageText);
                // sendMessage reads the field, so setText must come first. The success toast and
                // the cleared pending fields follow as soon as the call is queued, not after the
                // server replies.
                sendMessage(); // Send immediately
                
                Toast.makeText(getContext(), "\u2705 Shared link sent to board", Toast.LENGTH_LONG).show();
                Log.d(TAG, "Successfully sent shared text: " + messageText);
                
                // Clear any pending shared content
                pendingSharedText = null;
                // Clearing the pending fields stops processPendingSharedContent from sending the
                // same text a second time.
                pendingSharedSubject = null;
            } else {
                // UI not ready yet, store for later processing in onViewCreated
                Log.w(TAG, "setSharedText: UI not ready - editTextMessage=" + (editTextMessage != null ? "OK" : "NULL") + 
                           ", getView()=" + (getView() == null ? "NULL" : "OK"));
                pendingSharedText = sharedText;
                pendingSharedSubject = subject;
                // Nothing else is done now; the stored text is replayed by
                // processPendingSharedContent from onViewCreated.
                Toast.makeText(getContext(), "\u23f3 Link will be sent when chat loads", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in setSharedText", e);
            if (getContext() != null) {
                Toast.makeText(getContext(), "Error sending shared text: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    // Handle shared media content (images/videos) from share intents
    public void setSharedMedia(android.net.Uri mediaUri, String contentType) {
        try {
            // Returns early with only a log when there is no context, and in that case nothing is
            // stored for later either.
            Log.d(TAG, "setSharedMedia called with URI: " + mediaUri + ", contentType: " + contentType);
            
            if (getContext() == null) {
                Log.e(TAG, "setSharedMedia: Fragment context is null");
                return;
            }
            
            // A null URI is rejected before the pending fields are touched, so only a real URI is
            // ever held for later.
            if (mediaUri == null) {
                Log.e(TAG, "setSharedMedia called with null URI");
                if (getContext() != null) {
                    Toast.makeText(getContext(), "No content to share", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            
            // Check if UI is ready
            if (getView() != null) {
                // UI is ready, process immediately
                processSharedMedia(mediaUri, contentType);
                // Cleared after processing so a later onViewCreated does not upload the same item
                // again.
                pendingSharedMediaUri = null;
                pendingSharedMediaType = null;
            } else {
                // UI not ready yet, store for later processing in onViewCreated
                Log.w(TAG, "setSharedMedia: UI not ready, storing for later");
                // Unlike the text path, this stores the item without showing a toast.
                pendingSharedMediaUri = mediaUri;
                pendingSharedMediaType = contentType;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in setSharedMedia", e);
            if (getContext() != null) {
                Toast.makeText(getContext(), "Error sharing media: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * An exact "image" or "video", or a MIME type with that prefix, goes to uploadImage; for
     * example "image/png" and "video/mp4" both upload. A null contentType fails the equals test
     * and then throws at startsWith, which ends in the catch's error toast.
     */
    private void processSharedMedia(android.net.Uri mediaUri, String contentType) {
        try {
            if ("image".equals(contentType) || contentType.startsWith("image/")) {
                Log.d(TAG, "Processing shared image upload");
                uploadImage(mediaUri);
                Toast.makeText(getContext(), "Uploading shared image...", Toast.LENGTH_SHORT).show();
            } else if ("video".equals(contentType) || contentType.startsWith("video/")) {
                // Videos are uploaded through the image path
                Log.d(TAG, "Processing shared video as image upload");
                uploadImage(mediaUri);
                Toast.makeText(getContext(), "Video sharing not fully implemented. Treating as image.", Toast.LENGTH_LONG).show();
            } else {
                Log.w(TAG, "Unsupported content type for sharing: " + contentType);
                Toast.makeText(getContext(), "Unsupported content type: " + contentType, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error processing shared media", e);
            Toast.makeText(getContext(), "Error uploading media: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    // Process pending shared content after UI is ready
    private void processPendingSharedContent() {
        // Replays through the public setters, which now find a view, so each one handles its
        // content and clears its own pending fields; text is replayed before media.
        try {
            if (pendingSharedText != null) {
                Log.d(TAG, "Processing pending shared text");
                setSharedText(pendingSharedText, pendingSharedSubject);
            }
            
            if (pendingSharedMediaUri != null) {
                Log.d(TAG, "Processing pending shared media");
                setSharedMedia(pendingSharedMediaUri, pendingSharedMediaType);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error processing pending shared content", e);
        }
    }
    
    /**
     * Stops the refresh loop and releases the player; a recreated view builds a new player in
     * setupRecyclerViews.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopAutoRefresh();
        
        // Clean up sequential audio player
        if (sequentialAudioPlayer != null) {
            sequentialAudioPlayer.destroy();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Only the loop stops here; requests already in flight still call back later, which is why
        // the load callbacks check isAdded.
        stopAutoRefresh();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // With no group, neither the immediate load nor the loop starts here.
        if (currentGroupId != -1) {
            // Load messages
            loadBoardMessages();
            startAutoRefresh();
        }
    }
    
    /**
     * Factory method to create a new instance of BoardFragment with parameters
     */
    public static BoardFragment newInstance(int groupId, String groupName) {
        BoardFragment fragment = new BoardFragment();
        // These keys must match the ones onCreateView reads, because arguments take precedence
        // over any earlier setGroupInfo call.
        Bundle args = new Bundle();
        args.putInt("group_id", groupId);
        args.putString("group_name", groupName);
        fragment.setArguments(args);
        return fragment;
    }
    
    /**
     * "new" or "rated" uses the video endpoint with that filter; any other value uses the plain
     * board endpoint. Both request 50 items, both replace messagesList in place, and both mark a
     * message as the user's own when its sender id equals the stored "user_id". Without a token it
     * returns silently.
     */
    private void loadBoardMessages() {
        String token = TokenManager.getToken(requireContext());
        if (token == null) {
            return;
        }

        Log.d(TAG, "loadBoardMessages called with filter: " + currentVideoFilter);
        
        if ("new".equals(currentVideoFilter) || "rated".equals(currentVideoFilter)) {
            // Use video messages endpoint for filtered view
            android.util.Log.d(TAG, "Making API call to load video messages with filter: " + currentVideoFilter);
            ApiClient.getInstance(requireContext()).getApiService()
                    .getVideoMessages("Bearer " + token, Math.abs(currentGroupId), currentVideoFilter, 50)
                    .enqueue(new retrofit2.Callback<com.telnelor.models.VideoMessagesResponse>() {
                        @Override
                        public void onResponse(retrofit2.Call<com.telnelor.models.VideoMessagesResponse> call,
                                retrofit2.Response<com.telnelor.models.VideoMessagesResponse> response) {
                            if (!isAdded()) {
                                return;
                            }
                            android.util.Log.d(TAG, "Video API Response received - Success: " + response.isSuccessful() + ", Code: " + response.code());
                            
                            if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                                List<BoardMessage> apiMessages = response.body().getData();
                                // The total count comes from the response as its own field and can
                                // differ from the number of messages returned, since at most 50
                                // are requested.
                                int totalVideos = response.body().getVideoCount();
                                
                                android.util.Log.d(TAG, "Video messages received: " + 
                                              (apiMessages != null ? apiMessages.size() : "null") + ", total videos: " + totalVideos);
                                
                                // Get current user ID to differentiate own vs other messages
                                int currentUserIdInt = requireContext().getSharedPreferences("TelneLor", 0).getInt("user_id", -1);
                                
                                // With a null data list the displayed list simply ends up empty
                                // after the notify.
                                messagesList.clear();
                                if (apiMessages != null) {
                                    for (BoardMessage message : apiMessages) {
                                        // Set isOwnMessage based on sender_id
                                        message.setOwnMessage(message.getSenderId() == currentUserIdInt);
                                    }
                                    messagesList.addAll(apiMessages);
                                }
                                messagesAdapter.notifyDataSetChanged();
                                
                                // Update video count in UI
                                updateVideoCount(totalVideos);
                                
                                String filterDetails = "Loaded " + 
                                    (apiMessages != null ? apiMessages.size() : 0) + 
                                    " video messages (filter: " + currentVideoFilter + ")";
                                android.util.Log.d(TAG, "Filter Result: " + filterDetails);
                                Toast.makeText(requireContext(), filterDetails, Toast.LENGTH_SHORT).show();
                                
                            } else {
                                android.util.Log.e(TAG, "Video API response failed - Code: " + response.code());
                                if (response.body() != null) {
                                    android.util.Log.e(TAG, "Error message: " + response.body().getMessage());
                                    // The toast appears only when a body was parsed; a failure
                                    // with no body is only logged.
                                    Toast.makeText(requireContext(), "Error: " + response.body().getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        
                        @Override
                        public void onFailure(retrofit2.Call<com.telnelor.models.VideoMessagesResponse> call,
                                Throwable t) {
                            if (!isAdded()) {
                                return;
                            }
                            android.util.Log.e(TAG, "Video API call failed", t);
                            Toast.makeText(requireContext(), "Failed to load video messages: " + t.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
        } else {
            // Use regular board messages endpoint for normal view
            ApiClient.getInstance(requireContext()).getApiService()
                    .getBoardMessages("Bearer " + token, Math.abs(currentGroupId), 50)
                    .enqueue(new retrofit2.Callback<com.telnelor.models.ApiResponse<java.util.List<BoardMessage>>>() {
                        @Override
                        public void onResponse(retrofit2.Call<com.telnelor.models.ApiResponse<java.util.List<BoardMessage>>> call,
                                retrofit2.Response<com.telnelor.models.ApiResponse<java.util.List<BoardMessage>>> response) {
                            if (!isAdded()) {
                                return;
                            }
                            // The same three-part success test as the video branch; a failure here
                            // is only logged, with no toast, so periodic refreshes fail quietly.
                            if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                                // Get current user ID to differentiate own vs other messages
                                int currentUserIdInt = requireContext().getSharedPreferences("TelneLor", 0).getInt("user_id", -1);

                                messagesList.clear();
                                List<BoardMessage> apiMessages = response.body().getData();
                                for (BoardMessage message : apiMessages) {
                                    // Set isOwnMessage based on sender_id
                                    message.setOwnMessage(message.getSenderId() == currentUserIdInt);
                                }
                                messagesList.addAll(apiMessages);
                                messagesAdapter.notifyDataSetChanged();
                            } else {
                                Log.e(TAG, "Board messages load failed - Code: " + response.code());
                            }
                        }

                        @Override
                        public void onFailure(retrofit2.Call<com.telnelor.models.ApiResponse<java.util.List<BoardMessage>>> call,
                                Throwable t) {
                            android.util.Log.e(TAG, "Failed to load board messages", t);
                        }
                    });
        }
    }
    
    /**
     * Replaces mediaList with the server's list of at most 50 items; an empty result shows a "No
     * media found" toast, and a null data list is treated as empty.
     */
    private void loadBoardMedia() {
        String token = TokenManager.getToken(requireContext());
        if (token == null) {
            Log.e(TAG, "No token available for loading board media");
            return;
        }
        
        Log.d(TAG, "Loading board media for groupId: " + currentGroupId);
        
        ApiClient.getInstance(requireContext()).getApiService()
                .getBoardMedia("Bearer " + token, Math.abs(currentGroupId), 50)
                .enqueue(new retrofit2.Callback<com.telnelor.models.ApiResponse<java.util.List<BoardMedia>>>() {
                    @Override
                    public void onResponse(retrofit2.Call<com.telnelor.models.ApiResponse<java.util.List<BoardMedia>>> call,
                            retrofit2.Response<com.telnelor.models.ApiResponse<java.util.List<BoardMedia>>> response) {
                        if (!isAdded()) {
                            return;
                        }
                        Log.d(TAG, "Board media response - Code: " + response.code() + ", Successful: " + response.isSuccessful());
                        
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            java.util.List<BoardMedia> data = response.body().getData();
                            
                            Log.d(TAG, "Received " + (data != null ? data.size() : 0) + " media items");
                            
                            mediaList.clear();
                            if (data != null) {
                                mediaList.addAll(data);
                            }
                            mediaAdapter.notifyDataSetChanged();
                            
                            // Log if media list is empty
                            if (mediaList.isEmpty()) {
                                Log.d(TAG, "Media list is empty - showing empty state");
                                Toast.makeText(requireContext(), "No media found for this board", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Log.e(TAG, "Board media response failed - Code: " + response.code());
                            if (response.body() != null) {
                                Log.e(TAG, "Error message: " + response.body().getMessage());
                            }
                            Toast.makeText(requireContext(), "Failed to load board media", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<com.telnelor.models.ApiResponse<java.util.List<BoardMedia>>> call,
                            Throwable t) {
                        if (!isAdded()) {
                            return;
                        }
                        Log.e(TAG, "Failed to load board media", t);
                        Toast.makeText(requireContext(), "Network error loading media: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }
    
    // Show dialog with message options (pin, copy, delete)
    private void showMessageOptionsDialog(BoardMessage message, int position) {
        // Two parallel lists keep the labels and action codes in step: for an unpinned message the
        // user may not delete, options are ["Pin Message", "Copy Text"] and actions are [1, 2], so
        // tapping row 1 runs action 2, the copy.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireContext());
        builder.setTitle("Message Options");
        
        // Check if user can delete this message (own message, admin, or moderator)
        boolean canDelete = message.isOwnMessage() || 
                           (currentUser != null && (currentUser.isAdmin() || currentUser.isModerator()));
        
        // Build dynamic options array based on permissions
        java.util.List<String> optionsList = new java.util.ArrayList<>();
        // Codes 0 to 3 stand for unpin, pin, copy and delete; a row that is left out shifts the
        // later rows, which is why the code is looked up by index instead of being read from the
        // row number.
        java.util.List<Integer> actionsList = new java.util.ArrayList<>();
        
        // Add pin/unpin option
        if (message.isPinned()) {
            optionsList.add("Unpin Message");
            actionsList.add(0); // Unpin action
        } else {
            optionsList.add("Pin Message");
            actionsList.add(1); // Pin action
        }
        
        // Add copy option
        optionsList.add("Copy Text");
        actionsList.add(2); // Copy action
        
        // Add delete option if allowed
        if (canDelete) {
            optionsList.add("Delete Message");
            actionsList.add(3); // Delete action
        }
        
        String[] options = optionsList.toArray(new String[0]);
        
        builder.setItems(options, (dialog, which) -> {
            // The dialog's which is the row index, and actionsList turns it into the action code
            // that the switch acts on.
            int action = actionsList.get(which);
            switch (action) {
                case 0: // Unpin
                    unpinMessage(message, position);
                    break;
                case 1: // Pin
                    pinMessage(message, position);
                    break;
                case 2: // Copy
                    copyMessageText(message);
                    break;
                case 3: // Delete
                    confirmDeleteMessage(message, position);
                    break;
            }
        });
        
        builder.show();
    }
    
    // Pin a message to the board
    private void pinMessage(BoardMessage message, int position) {
        // Sends the id both in the path and in the body with pinned set to true. The local flag
        // changes only after the server confirms, and the row is redrawn at the position captured
        // when the dialog opened.
        String token = TokenManager.getToken(requireContext());
        if (token == null) {
            Toast.makeText(requireContext(), "Please log in again", Toast.LENGTH_SHORT).show();
            return;
        }
        
        java.util.Map<String, Object> pinRequest = new java.util.HashMap<>();
        pinRequest.put("message_id", message.getId());
        pinRequest.put("pinned", true);
        
        ApiClient.getInstance(requireContext()).getApiService()
                .updateBoardMessage("Bearer " + token, message.getId(), pinRequest)
                .enqueue(new retrofit2.Callback<com.telnelor.models.ApiResponse<java.util.Map<String, Object>>>() {
                    @Override
                    public void onResponse(retrofit2.Call<com.telnelor.models.ApiResponse<java.util.Map<String, Object>>> call,
                            retrofit2.Response<com.telnelor.models.ApiResponse<java.util.Map<String, Object>>> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            message.setPinned(true);
                            messagesAdapter.notifyItemChanged(position);
                            Toast.makeText(requireContext(), "Message pinned!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(requireContext(), "Failed to pin message", Toast.LENGTH_SHORT).show();
                        }
                    }
                    
                    @Override
                    public void onFailure(retrofit2.Call<com.telnelor.models.ApiResponse<java.util.Map<String, Object>>> call,
                            Throwable t) {
                        Toast.makeText(requireContext(), "Failed to pin message: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }
    
    // Unpin a message from the board
    private void unpinMessage(BoardMessage message, int position) {
        // The same request as pinMessage with pinned set to false; the local flag and the row at
        // the captured position change only after the server confirms.
        String token = TokenManager.getToken(requireContext());
        if (token == null) {
            Toast.makeText(requireContext(), "Please log in again", Toast.LENGTH_SHORT).show();
            return;
        }
        
        java.util.Map<String, Object> pinRequest = new java.util.HashMap<>();
        pinRequest.put("message_id", message.getId());
        pinRequest.put("pinned", false);
        
        ApiClient.getInstance(requireContext()).getApiService()
                .updateBoardMessage("Bearer " + token, message.getId(), pinRequest)
                .enqueue(new retrofit2.Callback<com.telnelor.models.ApiResponse<java.util.Map<String, Object>>>() {
                    @Override
                    public void onResponse(retrofit2.Call<com.telnelor.models.ApiResponse<java.util.Map<String, Object>>> call,
                            retrofit2.Response<com.telnelor.models.ApiResponse<java.util.Map<String, Object>>> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            message.setPinned(false);
                            messagesAdapter.notifyItemChanged(position);
                            Toast.makeText(requireContext(), "Message unpinned!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(requireContext(), "Failed to unpin message", Toast.LENGTH_SHORT).show();
                        }
                    }
                    
                    @Override
                    public void onFailure(retrofit2.Call<com.telnelor.models.ApiResponse<java.util.Map<String, Object>>> call,
                            Throwable t) {
                        Toast.makeText(requireContext(), "Failed to unpin message: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }
    
    // Copy message text to clipboard
    private void copyMessageText(BoardMessage message) {
        // Null or empty content shows a toast instead of putting an empty clip on the clipboard.
        if (message.getContent() != null && !message.getContent().isEmpty()) {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) 
                requireContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("Board Message", message.getContent());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(requireContext(), "Message copied to clipboard", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(requireContext(), "No text to copy", Toast.LENGTH_SHORT).show();
        }
    }
    
    // Show confirmation dialog before deleting message
    private void confirmDeleteMessage(BoardMessage message, int position) {
        // Nothing is deleted until the user taps "Delete"; cancelling just closes the dialog.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireContext());
        builder.setTitle("Delete Message");
        builder.setMessage("Are you sure you want to delete this message?");
        
        builder.setPositiveButton("Delete", (dialog, which) -> {
            deleteMessage(message, position);
        });
        
        builder.setNegativeButton("Cancel", (dialog, which) -> {
            dialog.cancel();
        });
        
        builder.show();
    }
    
    // Delete a message from the board
    private void deleteMessage(BoardMessage message, int position) {
        // After the server confirms, the row is found again by id rather than by the captured
        // position, so it still matches if a refresh reordered the list meanwhile; if no row
        // matches, only the toast appears.
        String token = TokenManager.getToken(requireContext());
        if (token == null) {
            Toast.makeText(requireContext(), "Please log in again", Toast.LENGTH_SHORT).show();
            return;
        }
        
        ApiClient.getInstance(requireContext()).getApiService()
                .deleteBoardMessage("Bearer " + token, message.getId())
                .enqueue(new retrofit2.Callback<com.telnelor.models.ApiResponse<java.util.Map<String, Object>>>() {
                    @Override
                    public void onResponse(retrofit2.Call<com.telnelor.models.ApiResponse<java.util.Map<String, Object>>> call,
                            retrofit2.Response<com.telnelor.models.ApiResponse<java.util.Map<String, Object>>> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            for (int i = 0; i < messagesList.size(); i++) {
                                if (messagesList.get(i).getId() == message.getId()) {
                                    messagesList.remove(i);
                                    // notifyItemRemoved with the index that was found lets the
                                    // list animate one removal instead of rebinding every row.
                                    messagesAdapter.notifyItemRemoved(i);
                                    break;
                                }
                            }
                            Toast.makeText(requireContext(), "Message deleted!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(requireContext(), "Failed to delete message", Toast.LENGTH_SHORT).show();
                        }
                    }
                    
                    @Override
                    public void onFailure(retrofit2.Call<com.telnelor.models.ApiResponse<java.util.Map<String, Object>>> call,
                            Throwable t) {
                        Toast.makeText(requireContext(), "Failed to delete message: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }
    
    // Show upload progress bar with message
    private void showUploadProgress(String message, int progress) {
        // This is the only method that makes the container visible; updateUploadProgress changes
        // only the text and the bar, so this call has to come first in an upload.
        Log.d(TAG, "showUploadProgress: " + message + " (" + progress + "%)");
        if (uploadProgressContainer != null && uploadProgressText != null && uploadProgressBar != null) {
            uploadProgressContainer.setVisibility(android.view.View.VISIBLE);
            uploadProgressText.setText(message);
            uploadProgressBar.setProgress(progress);
            Log.d(TAG, "Progress bar updated successfully");
        } else {
            Log.e(TAG, "Progress bar views are null: container=" + uploadProgressContainer + 
                      ", text=" + uploadProgressText + ", bar=" + uploadProgressBar);
        }
    }
    
    // Get current user information for admin/moderator permission checking
    private void getCurrentUser() {
        // Fills currentUser, which the options dialog reads for the admin and moderator checks.
        // Unlike the other calls, success here only needs a non-null data field, not the body's
        // success flag.
        String token = TokenManager.getToken(requireContext());
        if (token == null) {
            Log.e(TAG, "No token available for getting user profile");
            return;
        }
        
        ApiClient.getInstance(requireContext()).getApiService()
                .getUserProfile("Bearer " + token)
                .enqueue(new retrofit2.Callback<com.telnelor.models.ApiResponse<com.telnelor.models.User>>() {
                    @Override
                    public void onResponse(retrofit2.Call<com.telnelor.models.ApiResponse<com.telnelor.models.User>> call,
                            retrofit2.Response<com.telnelor.models.ApiResponse<com.telnelor.models.User>> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                            currentUser = response.body().getData();
                            Log.d(TAG, "Current user loaded: " + currentUser.getUsername() + 
                                  ", Admin: " + currentUser.isAdmin() + ", Role: " + currentUser.getRole());
                        } else {
                            Log.e(TAG, "Failed to get user profile: " + response.code());
                        }
                    }
                    
                    @Override
                    public void onFailure(retrofit2.Call<com.telnelor.models.ApiResponse<com.telnelor.models.User>> call,
                            Throwable t) {
                        Log.e(TAG, "Error getting user profile: " + t.getMessage());
                    }
                });
    }
    
    // Update upload progress with message and percentage
    private void updateUploadProgress(String message, int progress) {
        // The container's visibility is left alone, so this shows nothing unless
        // showUploadProgress made the container visible earlier.
        Log.d(TAG, "updateUploadProgress: " + message + " (" + progress + "%)");
        if (uploadProgressText != null && uploadProgressBar != null) {
            uploadProgressText.setText(message);
            uploadProgressBar.setProgress(progress);
        } else {
            Log.e(TAG, "Progress bar views are null in updateUploadProgress");
        }
    }
    
    // Hide upload progress bar
    private void hideUploadProgress() {
        // Hides the whole strip with GONE, so it takes no space until the next showUploadProgress.
        if (uploadProgressContainer != null) {
            uploadProgressContainer.setVisibility(android.view.View.GONE);
        }
    }
    
    // Custom RequestBody class to track upload progress
    private static class ProgressRequestBody extends RequestBody {
        /**
         * Streams the file in 4 KiB chunks and reports the running byte total after each chunk.
         * The class is static, so it reaches the fragment only through the listener it is given.
         */
        private final File file;
        private final ProgressListener progressListener;
        private final String contentType;
        
        /**
         * Called once per chunk with the cumulative bytes written and the file length read at the
         * start of writeTo.
         */
        public interface ProgressListener {
            void onProgress(long bytesWritten, long totalBytes);
        }
        
        public ProgressRequestBody(File file, String contentType, ProgressListener progressListener) {
            this.file = file;
            this.contentType = contentType;
            this.progressListener = progressListener;
        }
        
        @Override
        public MediaType contentType() {
            return MediaType.parse(contentType);
        }
        
        @Override
        public long contentLength() {
            // OkHttp uses this as the declared length of the body, so it has to equal the bytes
            // writeTo sends; both come from file.length().
            return file.length();
        }
        
        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            // For a 10,000-byte file the reads are 4,096, 4,096 and 1,808 bytes, and the listener
            // sees 4,096, 8,192 and 10,000.
            long fileLength = file.length();
            byte[] buffer = new byte[4096];
            long uploaded = 0;
            
            // A new stream is opened on every call, so a repeated writeTo sends the file again
            // from its first byte, and the stream is closed when the loop ends.
            try (FileInputStream inputStream = new FileInputStream(file)) {
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    uploaded += read;
                    sink.write(buffer, 0, read);
                    
                    // Update progress
                    if (progressListener != null) {
                        progressListener.onProgress(uploaded, fileLength);
                    }
                }
            }
        }
    }
    
    /**
     * Apply Tron theme to the board layout
     * Retheme background components to black and neon colors
     */
    private void applyTronThemeToBoard(View rootView) {
        // Does anything only when ThemeManager reports the TRON theme; any other theme keeps the
        // layout's own styling. The views are found by id and by position relative to the
        // RecyclerViews, and any exception is logged while the rest of the theming is skipped.
        try {
            com.telnelor.utils.ThemeManager.Theme theme = com.telnelor.utils.ThemeManager.getTheme(requireContext());
            
            if (theme == com.telnelor.utils.ThemeManager.Theme.TRON) {
                // Tron neon colors
                int neonCyan = android.graphics.Color.parseColor("#00FFFF");
                int blackBg = android.graphics.Color.BLACK;
                int darkGray = android.graphics.Color.parseColor("#0F0F0F");
                int darkAccent = android.graphics.Color.parseColor("#001122");
                
                // 1. Apply black background to root layout
                rootView.setBackgroundColor(blackBg);
                
                // 2. Retheme root LinearLayout (boardRootLayout)
                View boardRootLayout = rootView.findViewById(R.id.boardRootLayout);
                if (boardRootLayout != null) {
                    boardRootLayout.setBackgroundColor(blackBg);
                }
                
                // 3. Retheme CardViews to dark background with neon shadow colors
                CardView mediaCardView = (CardView) ((View) rootView.findViewById(R.id.recyclerViewMedia).getParent()).getParent() instanceof CardView ? 
                    (CardView) ((View) rootView.findViewById(R.id.recyclerViewMedia).getParent()).getParent() : null;
                // The card is looked for as the grandparent of each RecyclerView; when that
                // ancestor is not a CardView the result is null and the card styling below is
                // skipped.
                CardView messagesCardView = (CardView) ((View) rootView.findViewById(R.id.recyclerViewMessages).getParent()).getParent() instanceof CardView ?
                    (CardView) ((View) rootView.findViewById(R.id.recyclerViewMessages).getParent()).getParent() : null;
                
                if (mediaCardView != null) {
                    mediaCardView.setCardBackgroundColor(darkGray);
                    // Elevation is set to zero and a radius of 8 is applied; the cyan shadow
                    // colors are set on the card outline as well.
                    mediaCardView.setCardElevation(0f); // Remove shadow for cleaner look
                    mediaCardView.setRadius(8f);
                    // Add neon glow effect using outline
                    mediaCardView.setOutlineSpotShadowColor(neonCyan);
                    mediaCardView.setOutlineAmbientShadowColor(neonCyan);
                }
                
                if (messagesCardView != null) {
                    messagesCardView.setCardBackgroundColor(darkGray);
                    messagesCardView.setCardElevation(0f);
                    messagesCardView.setRadius(8f);
                    messagesCardView.setOutlineSpotShadowColor(neonCyan);
                    messagesCardView.setOutlineAmbientShadowColor(neonCyan);
                }
                
                // 4. Retheme section header layouts (icon + text containers)
                ViewGroup mediaHeaderLayout = rootView.findViewById(R.id.recyclerViewMedia).getParent() instanceof ViewGroup ? 
                    (ViewGroup) ((ViewGroup) rootView.findViewById(R.id.recyclerViewMedia).getParent()).getChildAt(0) : null;
                // The header is taken to be the first child of the RecyclerView's parent;
                // styleSectionHeader ignores anything that is not a LinearLayout.
                ViewGroup messagesHeaderLayout = rootView.findViewById(R.id.recyclerViewMessages).getParent() instanceof ViewGroup ?
                    (ViewGroup) ((ViewGroup) rootView.findViewById(R.id.recyclerViewMessages).getParent()).getChildAt(0) : null;
                
                styleSectionHeader(mediaHeaderLayout, neonCyan, darkAccent);
                styleSectionHeader(messagesHeaderLayout, neonCyan, darkAccent);
                
                // 5. Retheme message input section
                LinearLayout messageInputSection = rootView.findViewById(R.id.editTextMessage).getParent() instanceof LinearLayout ?
                    (LinearLayout) rootView.findViewById(R.id.editTextMessage).getParent() : null;
                
                // Treated as the input row only when the EditText's direct parent is a
                // LinearLayout; otherwise the text field and buttons keep their layout styling.
                if (messageInputSection != null) {
                    messageInputSection.setBackgroundColor(darkGray);
                    
                    // Style EditText - need to apply tint to underline/background
                    EditText editText = (EditText) rootView.findViewById(R.id.editTextMessage);
                    if (editText != null) {
                        editText.setTextColor(neonCyan);
                        editText.setHintTextColor(android.graphics.Color.parseColor("#88CCDD"));
                        // Apply tint to EditText underline
                        editText.setBackgroundTintList(android.content.res.ColorStateList.valueOf(neonCyan));
                    }
                    
                    // Style input buttons - apply tint to icons
                    ImageButton[] inputButtons = {
                        (ImageButton) rootView.findViewById(R.id.buttonSendMessage),
                        (ImageButton) rootView.findViewById(R.id.buttonAddPhoto),
                        (ImageButton) rootView.findViewById(R.id.buttonAddEmoji)
                    };
                    
                    // Missing buttons are skipped; each remaining one gets a cyan icon filter over
                    // a dark background tint.
                    for (ImageButton btn : inputButtons) {
                        if (btn != null) {
                            // Apply cyan color filter to icon
                            btn.setColorFilter(neonCyan);
                            // Keep button background dark
                            btn.setBackgroundTintList(android.content.res.ColorStateList.valueOf(darkAccent));
                        }
                    }
                }
                
                // 6. Retheme FAB (floating action button)
                com.google.android.material.floatingactionbutton.FloatingActionButton fab = 
                    (com.google.android.material.floatingactionbutton.FloatingActionButton) rootView.findViewById(R.id.fabUpload);
                // The upload button gets a dark tint with a cyan icon and a cyan ripple.
                if (fab != null) {
                    fab.setBackgroundTintList(android.content.res.ColorStateList.valueOf(darkAccent));
                    fab.setImageTintList(android.content.res.ColorStateList.valueOf(neonCyan));
                    fab.setRippleColor(neonCyan);
                }
                
                // 7. Retheme RecyclerViews backgrounds
                RecyclerView mediaRecyclerView = rootView.findViewById(R.id.recyclerViewMedia);
                RecyclerView messagesRecyclerView = rootView.findViewById(R.id.recyclerViewMessages);
                if (mediaRecyclerView != null) {
                    mediaRecyclerView.setBackgroundColor(blackBg);
                }
                if (messagesRecyclerView != null) {
                    messagesRecyclerView.setBackgroundColor(blackBg);
                }
                
                // 8. Retheme upload progress container
                View uploadProgressContainer = rootView.findViewById(R.id.uploadProgressContainer);
                // This local shadows the field of the same name; both point at the view with this
                // id, because initViews ran before the theme was applied.
                if (uploadProgressContainer != null) {
                    uploadProgressContainer.setBackgroundColor(darkGray);
                    TextView progressText = (TextView) rootView.findViewById(R.id.uploadProgressText);
                    if (progressText != null) {
                        progressText.setTextColor(neonCyan);
                    }
                    ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.uploadProgressBar);
                    if (progressBar != null) {
                        progressBar.setProgressTintList(android.content.res.ColorStateList.valueOf(neonCyan));
                        progressBar.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(darkAccent));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to apply Tron theme to board", e);
        }
    }
    
    /**
     * Helper method to style section header layouts
     */
    private void styleSectionHeader(ViewGroup headerLayout, int neonColor, int darkAccent) {
        // Expects an icon at child 0 and a title at child 1. getChildAt returns null past the end,
        // which fails the instanceof checks, so a shorter header is partly styled or left
        // unchanged.
        if (headerLayout == null || !(headerLayout instanceof LinearLayout)) return;
        
        LinearLayout header = (LinearLayout) headerLayout;
        
        // Set header background to dark accent
        header.setBackgroundColor(darkAccent);
        
        // Style icon (first child)
        if (header.getChildAt(0) instanceof ImageView) {
            ImageView icon = (ImageView) header.getChildAt(0);
            icon.setColorFilter(neonColor);
        }
        
        // Style text (second child)
        if (header.getChildAt(1) instanceof TextView) {
            TextView headerText = (TextView) header.getChildAt(1);
            headerText.setTextColor(neonColor);
            // Apply bold font
            headerText.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.BOLD));
        }
    }
    
    // ======================== VIDEO FILTERING METHODS ========================
    
    /**
     * Set the current video filter and update UI
     */
    private void setVideoFilter(String filter) {
        // The field is set right away, before the UI block, so a loadBoardMessages call made just
        // after uses the new filter. runOnUiThread runs at once when already on the main thread.
        // An active button gets the primary tint, white text and no stroke; an inactive one gets
        // no tint, primary text and a 2-pixel primary stroke.
        currentVideoFilter = filter;
        
        // Update button states on UI thread
        requireActivity().runOnUiThread(() -> {
            // Both buttons must exist for any restyling; if either is missing the filter value
            // still changes, but the buttons and the crown are left as they are.
            if (buttonFilterNew != null && buttonFilterRated != null) {
                if ("new".equals(filter)) {
                    // New button active
                    buttonFilterNew.setBackgroundTintList(androidx.core.content.ContextCompat.getColorStateList(requireContext(), R.color.primary_color));
                    buttonFilterNew.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), android.R.color.white));
                    buttonFilterNew.setStrokeWidth(0);
                    
                    // Rated button inactive
                    buttonFilterRated.setBackgroundTintList(null);
                    buttonFilterRated.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.primary_color));
                    buttonFilterRated.setStrokeWidth(2);
                    buttonFilterRated.setStrokeColor(androidx.core.content.ContextCompat.getColorStateList(requireContext(), R.color.primary_color));
                    
                    // Hide crown when new filter
                    if (imageViewCrown != null) {
                        imageViewCrown.setVisibility(View.GONE);
                    }
                    
                } else if ("rated".equals(filter)) {
                    // Rated button active
                    buttonFilterRated.setBackgroundTintList(androidx.core.content.ContextCompat.getColorStateList(requireContext(), R.color.primary_color));
                    buttonFilterRated.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), android.R.color.white));
                    buttonFilterRated.setStrokeWidth(0);
                    
                    // New button inactive
                    buttonFilterNew.setBackgroundTintList(null);
                    buttonFilterNew.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.primary_color));
                    buttonFilterNew.setStrokeWidth(2);
                    buttonFilterNew.setStrokeColor(androidx.core.content.ContextCompat.getColorStateList(requireContext(), R.color.primary_color));
                    
                    // Show crown when rated filter
                    if (imageViewCrown != null) {
                        imageViewCrown.setVisibility(View.VISIBLE);
                    }
                    
                } else {
                    // Both buttons inactive (normal view)
                    buttonFilterNew.setBackgroundTintList(null);
                    // Any value other than "new" or "rated" shows both buttons as inactive and
                    // hides the crown.
                    buttonFilterNew.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.primary_color));
                    buttonFilterNew.setStrokeWidth(2);
                    buttonFilterNew.setStrokeColor(androidx.core.content.ContextCompat.getColorStateList(requireContext(), R.color.primary_color));
                    
                    buttonFilterRated.setBackgroundTintList(null);
                    buttonFilterRated.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.primary_color));
                    buttonFilterRated.setStrokeWidth(2);
                    buttonFilterRated.setStrokeColor(androidx.core.content.ContextCompat.getColorStateList(requireContext(), R.color.primary_color));
                    
                    // Hide crown when normal view
                    if (imageViewCrown != null) {
                        imageViewCrown.setVisibility(View.GONE);
                    }
                }
            }
        });
        
        Log.d(TAG, "Video filter changed to: " + filter);
    }
    
    /**
     * Update the video count display
     */
    private void updateVideoCount(int count) {
        // For example, a count of 12 shows "12" and makes the view visible, while 0 hides it;
        // without the view only the log line runs.
        if (textVideoCount != null) {
            requireActivity().runOnUiThread(() -> {
                textVideoCount.setText(String.valueOf(count));
                textVideoCount.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            });
        }
        Log.d(TAG, "Video count updated to: " + count);
    }
}
