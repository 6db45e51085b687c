package com.telnelor.activities;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telnelor.R;
import com.telnelor.fragments.BoardFragment;
import com.telnelor.fragments.ContactsFragment;
import com.telnelor.fragments.GroupPresentationFragment;
import com.telnelor.fragments.GroupsFragment;
import com.telnelor.models.ApiResponse;
import com.telnelor.models.Group;
import com.telnelor.network.ApiClient;
import com.telnelor.services.HardwareButtonReceiver;
import com.telnelor.services.PTTService;
import com.telnelor.services.PollNotificationService;
import com.telnelor.utils.AudioRecorder;
import com.telnelor.utils.CrashLogger;
import com.telnelor.utils.ErrorLogger;
import com.telnelor.utils.GlobalAudioQueue;
import com.telnelor.utils.TokenManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity implements PTTService.PTTServiceListener, AudioRecorder.RecordingListener, HardwareButtonReceiver.HardwareButtonListener {
    
    private BottomNavigationView bottomNavigation;
    private TextView textCurrentSelection;
    
    // Current PTT target - unified recipient system
    private String currentRecipientType = null; // null or "group"
    /**
     * The same field is used for every recipient type. A group id g is stored as -g.
     */
    private int currentRecipientId = -1; // -1 when none, (-groupId) for groups
    private String currentRecipientName = "Select a contact or group";
    
    
    // Audio playback state
    private boolean isAudioPlaybackActive = false;
    
    /**
     * Find the currently active board fragment
     */
    private BoardFragment findBoardFragment() {
        // Returns null when the container is empty or holds any other fragment type. Callers must
        // check for null.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (currentFragment instanceof BoardFragment) {
            return (BoardFragment) currentFragment;
        }
        return null;
    }
    
    
    /**
     * Play PTT message audio from notification click using global queue
     * This ensures sequential playback with other received messages
     */
    private void playAudioMessage(String messageIdStr) {
        try {         

            Log.d("MainActivity", "playAudioMessage called with messageId: " + messageIdStr);
            
            // Parse messageId - handle both integer and decimal formats
            int messageId;
            try {
                // Decimal strings are parsed as double and truncated to int
                if (messageIdStr.contains(".")) {
                    // A decimal id is cut toward zero, so "42.0" and "42.9" both become 42. The
                    // parsed value only checks that the id is numeric. The queue still gets the
                    // original string, so "42.0" is queued with the file name
                    // "notification_msg_42.0.3gp".
                    double messageIdDouble = Double.parseDouble(messageIdStr);
                    messageId = (int) messageIdDouble;
                    Log.d("MainActivity", "Converted decimal messageId " + messageIdStr + " to integer: " + messageId);
                } else {
                    messageId = Integer.parseInt(messageIdStr);
                }
            } catch (NumberFormatException e) {
                Log.e("MainActivity", "Failed to parse messageId: " + messageIdStr + ", error: " + e.getMessage());
                // If the id can't be parsed, nothing is queued and the playback flag and PTT
                // button stay as they were.
                return;
            }
            Log.d("MainActivity", "Parsed messageId to int: " + messageId);
            Log.d("MainActivity", "\ud83c\udfb5 MAINACTIVITY: Adding message " + messageIdStr + " to sequential audio queue");
            
            // Use the GlobalAudioQueue to queue the message for sequential playback
            GlobalAudioQueue globalQueue = GlobalAudioQueue.getInstance(this);
            
            // Queue the message for sequential playback with other received messages
            globalQueue.queueMessageSimple(messageIdStr, "notification_msg_" + messageIdStr + ".3gp", "mainactivity");
            
            // Update UI state
            isAudioPlaybackActive = true;
            // The flag is set as soon as the message is queued, not when sound starts. Only the
            // grouped-sequence callbacks here clear it.
            updatePTTButtonState();
            
        } catch (NumberFormatException e) {
            Log.e("MainActivity", "Invalid message ID for notification audio: " + messageIdStr);
        }
    }
    
    
    /**
     * Play multiple grouped messages in sequence using GlobalAudioQueue
     */
    private void playGroupedMessages(String groupKey, String[] messageIds) {
        // This guard lets a null or empty array end quietly instead of calling the sequence with
        // nothing to play.
        if (messageIds == null || messageIds.length == 0) {
            Log.e("MainActivity", "No message IDs provided for grouped playback");
            return;
        }
        
        Log.d("MainActivity", "Starting grouped message playback for " + messageIds.length + " messages from " + groupKey);
        
        // Play the first message; when it finishes, play the next one, etc.
        playNextMessageInSequence(messageIds, 0);
    }
    
    /**
     * Play the next message in the sequence
     */
    private void playNextMessageInSequence(String[] messageIds, int currentIndex) {
        // This is the end of the sequence, reached by stepping past the last index. It always
        // clears the playback flag and refreshes the button.
        if (currentIndex >= messageIds.length) {
            Log.d("MainActivity", "Finished playing all messages in sequence");
            isAudioPlaybackActive = false;
            updatePTTButtonState();
            return;
        }
        
        String messageId = messageIds[currentIndex];
        Log.d("MainActivity", "Playing message " + (currentIndex + 1) + " of " + messageIds.length + ": " + messageId);
        
        try {
            // Validate that the message ID is numeric
            Integer.parseInt(messageId);
            
            // Use GlobalAudioQueue for grouped messages
            Log.d("MainActivity", "Adding grouped message " + messageId + " to global audio queue (message " + (currentIndex + 1) + " of " + messageIds.length + ")");
            // Messages are queued one at a time. Each message is queued only after the previous
            // one finishes or fails, so the order of messageIds is kept.
            GlobalAudioQueue globalQueue = GlobalAudioQueue.getInstance(this);
            
            // Listen for this message's completion to continue the sequence
            globalQueue.setQueueListener(new GlobalAudioQueue.QueueListener() {
                @Override
                public void onQueueStarted(int totalMessages) {
                    Log.d("MainActivity", "Sequential grouped message queue started");
                    isAudioPlaybackActive = true;
                    updatePTTButtonState();
                }
                
                @Override
                public void onMessageStarted(GlobalAudioQueue.AudioMessage message, int queueIndex, int totalMessages) {
                    // Callbacks are matched on the string id, so events for other queued messages
                    // don't advance this sequence.
                    if (message.messageId.equals(messageId)) {
                        Log.d("MainActivity", "Sequential playback started for grouped message " + (currentIndex + 1));
                    }
                }
                
                @Override
                public void onMessageFinished(GlobalAudioQueue.AudioMessage message, int queueIndex, int totalMessages) {
                    if (message.messageId.equals(messageId)) {
                        Log.d("MainActivity", "Sequential playback finished for grouped message " + (currentIndex + 1));
                        // Play the next message in sequence
                        if (currentIndex + 1 < messageIds.length) {
                            playNextMessageInSequence(messageIds, currentIndex + 1);
                        }
                    }
                }
                
                @Override
                public void onQueueFinished() {
                    Log.d("MainActivity", "Sequential grouped message queue finished");
                    isAudioPlaybackActive = false;
                    updatePTTButtonState();
                }
                
                @Override
                public void onQueueError(String error) {
                    Log.e("MainActivity", "Sequential grouped message queue error: " + error);
                    // Try to play next message
                    if (currentIndex + 1 < messageIds.length) {
                        playNextMessageInSequence(messageIds, currentIndex + 1);
                    } else {
                        isAudioPlaybackActive = false;
                        updatePTTButtonState();
                    }
                }
            });
            
            // Queue the message
            String fileName = "seq_msg_" + messageId + ".3gp";
            globalQueue.queueMessageSimple(messageId, fileName, "grouped");
            
        } catch (NumberFormatException e) {
            // Skips an invalid id. If it was the last one, the index check at the top ends the
            // sequence and clears playback state. Recursion depth is at most the number of ids.
            Log.e("MainActivity", "Invalid message ID in sequence: " + messageId);
            // Skip invalid message and try next
            playNextMessageInSequence(messageIds, currentIndex + 1);
        }
    }
    
    /**
     * Open group chat - set PTT target to group
     */
    public void openGroupChat(Group group) {
        try {
            // The log message handles a null group itself, because it runs before the null check
            // below.
            CrashLogger.getInstance(this).logInfo("MainActivity", "openGroupChat", 
                "Opening group chat - ID: " + (group != null ? group.getId() : "null") + 
                ", Name: " + (group != null ? group.getName() : "null"));
        	
            if (group == null) {
                CrashLogger.getInstance(this).logError("MainActivity", "openGroupChat", 
                    "Group parameter is null", new IllegalArgumentException("Group is null"));
                return;
            }
            
            // Set current recipient for PTT
            currentRecipientType = "group";
            // Groups are stored as negative ids, so group 7 is held as -7. This keeps them apart
            // from non-group recipients in the same field.
            currentRecipientId = -group.getId(); // Use negative ID for groups
            currentRecipientName = group.getName();
            
            CrashLogger.getInstance(this).logInfo("MainActivity", "openGroupChat", 
                "Set current recipient - Type: " + currentRecipientType + 
                ", ID: " + currentRecipientId + ", Name: " + currentRecipientName);
            
            // Update UI
            textCurrentSelection.setText(currentRecipientName);
            updatePTTButtonState();
            
            // Update board tab availability based on group selection
            updateBoardTabAvailability();
            
            ErrorLogger.getInstance(this).logError("INFO", "Group selected for PTT", 
                "Group: " + currentRecipientName + ", ID: " + currentRecipientId);
            
            // Check current tab and maintain it
            int currentTab = bottomNavigation.getSelectedItemId();
            String currentTabName = "Other";
            if (currentTab == R.id.nav_groups) {
                currentTabName = "Groups";
            } else if (currentTab == R.id.nav_contacts) {
                currentTabName = "Contacts";
            } else if (currentTab == R.id.nav_board) {
                currentTabName = "Board";
            }
            CrashLogger.getInstance(this).logInfo("MainActivity", "openGroupChat", 
                "Group selected, maintaining current tab: " + currentTabName);
            
            // Add a small delay to ensure fragment transaction completes before loading members
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // Re-check the current tab in case it changed
                int selectedTab = bottomNavigation.getSelectedItemId();
                if (selectedTab == R.id.nav_groups) {
                    GroupsFragment groupsFragment = findGroupsFragment();
                    if (groupsFragment != null) {
                        groupsFragment.showGroupMembers(group.getId(), group.getName());
                        CrashLogger.getInstance(this).logInfo("MainActivity", "openGroupChat", 
                            "Loading group members in Groups tab");
                    }
                } else if (selectedTab == R.id.nav_contacts) {
                    ContactsFragment contactsFragment = findContactsFragment();
                    if (contactsFragment != null) {
                        contactsFragment.loadGroupMembers(group.getId(), group.getName());
                        CrashLogger.getInstance(this).logInfo("MainActivity", "openGroupChat", 
                            "Loading group members in Contacts tab");
                    }
                }
            }, 300);
            
            CrashLogger.getInstance(this).logInfo("MainActivity", "openGroupChat", 
                "Successfully opened group chat for: " + group.getName());
                
        } catch (Exception e) {
            CrashLogger.getInstance(this).logError("MainActivity", "openGroupChat", 
                "Exception in openGroupChat", e);
        }
    }
    
    /**
     * Open group presentation fragment
     */
    public void openGroupPresentation(Group group) {
        try {
            CrashLogger.getInstance(this).logInfo("MainActivity", "openGroupPresentation", 
                "Opening group presentation - ID: " + (group != null ? group.getId() : "null") + 
                ", Name: " + (group != null ? group.getName() : "null"));
                
            if (group == null) {
                CrashLogger.getInstance(this).logError("MainActivity", "openGroupPresentation", 
                    "Group parameter is null", new IllegalArgumentException("Group is null"));
                return;
            }
            
            // Hide any currently visible PTT containers and selectors
            hidePTTContainer();
            hideContactSelector();
            
            // Create and show the group presentation fragment
            GroupPresentationFragment fragment = GroupPresentationFragment.newInstance(group);
            // Added to the back stack under "group_presentation", so Back returns to the fragment
            // shown before.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentContainer, fragment)
                    .addToBackStack("group_presentation")
                    .commit();
                    
            CrashLogger.getInstance(this).logInfo("MainActivity", "openGroupPresentation", 
                "Successfully opened group presentation for: " + group.getName());
                
        } catch (Exception e) {
            CrashLogger.getInstance(this).logError("MainActivity", "openGroupPresentation", 
                "Exception in openGroupPresentation", e);
        }
    }
 
   
  /**
     * Handle new intents when activity is already running,
     * such as notification clicks while the app is open.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Every handler gets the same intent and runs in this order. An early return inside one
        // handler doesn't stop the others, so an intent with several flags can trigger several
        // actions.
        super.onNewIntent(intent);
        
        // Handle notification intents
        handleNotificationIntent(intent);
        handlePollNotificationIntent(intent);
        
        // Handle share intents
        handleShareIntent(intent);
        
        // Handle showContacts intent
        handleShowContactsIntent(intent);
    }
    
    /**
     * Handle poll notification clicks
     */
    private void handlePollNotificationIntent(Intent intent) {
        // Use the utility method to handle poll notification clicks
        PollNotificationService.handlePollNotificationClick(this, intent);
    }
    
    /**
     * Handle notification intents to play audio messages
     */
    private void handleNotificationIntent(Intent intent) {
        if (intent != null) {
            Log.d("MainActivity", "handleNotificationIntent called");
            Log.d("MainActivity", "Intent extras: " + intent.getExtras());
            
            // Handle calendar notification intents
            boolean openCalendar = intent.getBooleanExtra("open_calendar", false);
            // The calendar flag wins over audio only when a positive group_id is present. With a
            // missing or non-positive id, the code falls through to the audio checks.
            if (openCalendar) {
                int groupId = intent.getIntExtra("group_id", -1);
                int eventId = intent.getIntExtra("event_id", -1);
                Log.d("MainActivity", "Opening calendar for group_id: " + groupId + ", event_id: " + eventId);
                if (groupId > 0) {
                    openGroupCalendar(groupId, eventId);
                    return;
                }
            }
            
            // Handle audio notification intents
            boolean playAudio = intent.getBooleanExtra("play_audio", false);
            String messageId = intent.getStringExtra("message_id");
            
            // Check for grouped message playback
            boolean playMessageGroup = intent.getBooleanExtra("play_message_group", false);
            String[] messageIds = intent.getStringArrayExtra("message_ids");
            String groupKey = intent.getStringExtra("group_key");
            String senderId = intent.getStringExtra("sender_id");
            
            Log.d("MainActivity", "play_audio flag: " + playAudio + ", messageId: " + messageId);
            Log.d("MainActivity", "play_message_group flag: " + playMessageGroup + 
                  ", messageIds count: " + (messageIds != null ? messageIds.length : 0));
            
            // When both the grouped and single-message flags are set, grouped playback wins. The
            // grouped path needs a non-empty id array.
            if (playMessageGroup && messageIds != null && messageIds.length > 0) {
                // Play multiple messages in sequence from the group
                String keyToUse = groupKey != null ? groupKey : senderId;
                Toast.makeText(this, "Playing " + messageIds.length + " messages in order...", Toast.LENGTH_SHORT).show();
                playGroupedMessages(keyToUse, messageIds);
            } else if (playAudio && messageId != null) {
                // Single message playback
                Toast.makeText(this, "Playing PTT message...", Toast.LENGTH_SHORT).show();
                playAudioMessage(messageId);
            }
        }
    }
    
    /**
     * Open the calendar for a specific group
     */
    private void openGroupCalendar(int groupId, int eventId) {
        Log.d("MainActivity", "openGroupCalendar called - groupId: " + groupId + ", eventId: " + eventId);
        
        // Without a token, no request is made and the user is asked to log in.
        String token = TokenManager.getToken(this);
        if (token == null) {
            Log.e("MainActivity", "No token available for calendar navigation");
            Toast.makeText(this, "Please login to view calendar", Toast.LENGTH_SHORT).show();
            return;
        }
        
        ApiClient apiClient = ApiClient.getInstance(this);
        if (apiClient == null || apiClient.getApiService() == null) {
            Log.e("MainActivity", "ApiClient not available");
            Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The request runs on the IO scheduler and its result is handled on the main thread.
        // Toasts and fragment transactions in the callbacks need the main thread.
        apiClient.getApiService().getUserGroups("Bearer " + token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        response -> {
                            if (response != null && response.getData() != null) {
                                Group targetGroup = null;
                                // The first group with a matching id wins. The search is linear
                                // over the user's groups.
                                for (Group group : response.getData()) {
                                    if (group.getId() == groupId) {
                                        targetGroup = group;
                                        break;
                                    }
                                }
                                
                                if (targetGroup != null) {
                                    Log.d("MainActivity", "Group found, opening presentation");
                                    openGroupPresentation(targetGroup);
                                    
                                    // The event id only changes the toast. The default of -1 means
                                    // no event.
                                    if (eventId > 0) {
                                        Toast.makeText(this, "Viewing calendar event", Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Log.e("MainActivity", "Group not found in user's groups");
                                    Toast.makeText(this, "Group not found", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Log.e("MainActivity", "Failed to load groups");
                                Toast.makeText(this, "Could not load groups", Toast.LENGTH_SHORT).show();
                            }
                        },
                        error -> {
                            Log.e("MainActivity", "Error loading groups for calendar", error);
                            Toast.makeText(this, "Error loading group", Toast.LENGTH_SHORT).show();
                        }
                );
    }
    
    /**
     * Handle share intents for text to share to a board
     */
    private void handleShareIntent(Intent intent) {
        if (intent == null) return;
        
        String action = intent.getAction();
        String type = intent.getType();
        
        Log.d("MainActivity", "handleShareIntent called - Action: " + action + ", Type: " + type);
        
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("text/")) {
                handleSharedText(intent);
            } else {
                Log.d("MainActivity", "Unsupported share type: " + type);
                Toast.makeText(this, "Only text/URL sharing is supported", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Handle showContacts intent to switch to contacts tab
     */
    private void handleShowContactsIntent(Intent intent) {
        if (intent != null && intent.getBooleanExtra("show_contacts", false)) {
            Log.d("MainActivity", "handleShowContactsIntent - showing contacts fragment");
            
            // Switch to contacts tab
            runOnUiThread(() -> {
                try {
                    // Use the existing bottomNavigation reference from class level
                    bottomNavigation.setSelectedItemId(R.id.nav_contacts);
                    
                    // Also directly show the ContactsFragment to ensure the UI loads
                    Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
                    if (!(currentFragment instanceof ContactsFragment)) {
                        loadFragment(new ContactsFragment());
                    }
                    
                    Log.d("MainActivity", "Successfully switched to contacts fragment");
                } catch (Exception e) {
                    Log.e("MainActivity", "Error switching to contacts fragment", e);
                }
            });
        }
    }
    
    /**
     * Handle shared text content
     */
    private void handleSharedText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        String sharedSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        
        // A share with no EXTRA_TEXT is ignored silently. The subject may be null and is passed on
        // as is.
        if (sharedText != null) {
            Log.d("MainActivity", "Received shared text: " + sharedText);
            
            // Show board selection dialog
            showBoardSelectionDialog("text", sharedText, sharedSubject);
        }
    }
    
    /**
     * Handle shared image content
     */
    private void handleSharedImage(Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        
        if (imageUri != null) {
            Log.d("MainActivity", "Received shared image: " + imageUri.toString());
            
            // Show board selection dialog
            showBoardSelectionDialog("image", imageUri.toString(), null);
        }
    }
    
    /**
     * Handle shared video content
     */
    private void handleSharedVideo(Intent intent) {
        Uri videoUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        
        if (videoUri != null) {
            Log.d("MainActivity", "Received shared video: " + videoUri.toString());
            
            // Show board selection dialog
            showBoardSelectionDialog("video", videoUri.toString(), null);
        }
    }
    
    /**
     * Handle multiple shared images
     */
    private void handleSharedImages(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        
        if (imageUris != null && !imageUris.isEmpty()) {
            Log.d("MainActivity", "Received " + imageUris.size() + " shared images");
            
            // Only the first image is shared
            Uri firstImage = imageUris.get(0);
            showBoardSelectionDialog("image", firstImage.toString(), null);
        }
    }
    
    /**
     * Show dialog to select which board to share to
     */
    private void showBoardSelectionDialog(String contentType, String content, String subject) {
        String token = TokenManager.getToken(this);
        if (token == null) {
            Toast.makeText(this, "Please log in to share content", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Get user's groups
        ApiClient.getInstance(this).getApiService().getUserGroupsSync("Bearer " + token)
                .enqueue(new Callback<ApiResponse<List<Group>>>() {
            @Override
            public void onResponse(Call<ApiResponse<List<Group>>> call, Response<ApiResponse<List<Group>>> response) {
                // Needs an HTTP success, a body, and the body's own success flag. Any of these
                // failing gives the same "Failed to load groups" toast.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<Group> groups = response.body().getData();
                    if (groups != null && !groups.isEmpty()) {
                        showGroupSelectionDialog(groups, contentType, content, subject);
                    } else {
                        Toast.makeText(MainActivity.this, "No groups available to share to", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(MainActivity.this, "Failed to load groups", Toast.LENGTH_SHORT).show();
                }
            }
            
            @Override
            public void onFailure(Call<ApiResponse<List<Group>>> call, Throwable t) {
                Log.e("MainActivity", "Failed to load groups for sharing", t);
                Toast.makeText(MainActivity.this, "Failed to load groups: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Show group selection dialog
     */
    private void showGroupSelectionDialog(List<Group> groups, String contentType, String content, String subject) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Share to Board");
        
        // Names are built in list order, so the dialog's index maps directly to the same position
        // in groups.
        String[] groupNames = new String[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            groupNames[i] = groups.get(i).getName();
        }
        
        builder.setItems(groupNames, (dialog, which) -> {
            Group selectedGroup = groups.get(which);
            shareToBoard(selectedGroup, contentType, content, subject);
        });
        
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        builder.show();
    }
    
    /**
     * Share content to the selected board
     */
    private void shareToBoard(Group group, String contentType, String content, String subject) {
        try {
            Log.d("MainActivity", "shareToBoard called - Group: " + group.getName() + 
                  ", Type: " + contentType + ", Content length: " + (content != null ? content.length() : 0));
            
            // Navigate to board tab
            bottomNavigation.setSelectedItemId(R.id.nav_board);
            
            // Create BoardFragment with arguments
            BoardFragment boardFragment = new BoardFragment();
            // The board reads the group from these argument keys.
            Bundle args = new Bundle();
            args.putInt("group_id", group.getId());
            args.putString("group_name", group.getName());
            boardFragment.setArguments(args);
            
            Log.d("MainActivity", "Replacing fragment with BoardFragment for group: " + group.getName());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, boardFragment)
                    .commit();
                    
            // Set the shared content after a delay to ensure fragment is ready
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    Log.d("MainActivity", "Handler executing - setting shared content");
                    if ("text".equals(contentType)) {
                        Log.d("MainActivity", "Setting shared text");
                        boardFragment.setSharedText(content, subject);
                    } else if ("image".equals(contentType) || "video".equals(contentType)) {
                        Log.d("MainActivity", "Setting shared media: " + content);
                        // Convert string URI back to Uri object
                        Uri mediaUri = Uri.parse(content);
                        boardFragment.setSharedMedia(mediaUri, contentType);
                    } else {
                        Log.w("MainActivity", "Unknown content type: " + contentType);
                        Toast.makeText(this, "Unsupported content type: " + contentType, Toast.LENGTH_SHORT).show();
                        // Returning here skips the "Sharing to" toast for unknown content types.
                        return;
                    }
                    
                    Toast.makeText(this, "Sharing to " + group.getName() + " board", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Log.e("MainActivity", "Error in handler setting shared content", e);
                    Toast.makeText(this, "Error sharing content: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }, 2500); // Delay to let the fragment finish loading
            
        } catch (Exception e) {
            Log.e("MainActivity", "Error in shareToBoard method", e);
            Toast.makeText(this, "Error sharing content: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
