package com.telnelor.activities;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telnelor.R;
import com.telnelor.fragments.CallLogFragment;
import com.telnelor.fragments.ContactsFragment;
import com.telnelor.fragments.GroupsFragment;
import com.telnelor.fragments.ProfileFragment;
import com.telnelor.models.MemorySlot;
import com.telnelor.services.HardwareButtonReceiver;
import com.telnelor.services.PTTService;
import com.telnelor.utils.AudioRecorder;
import com.telnelor.utils.CrashLogger;
import com.telnelor.utils.DebugLogger;
import com.telnelor.utils.ErrorLogger;
import com.telnelor.utils.MemoryBankManager;
import com.telnelor.utils.PTTSoundEffects;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends AppCompatActivity implements
        PTTService.PTTServiceListener,
        AudioRecorder.RecordingListener,
        HardwareButtonReceiver.HardwareButtonListener {

    private static final String TAG = "MainActivity";

    // UI Components
    private TextView buttonPTT;

    /**
     * The field starts as true but setupRetractablePTTControls always resets it to false, so the
     * controls open collapsed.
     */
    private boolean isPTTControlsExpanded = true; // Track if controls are expanded

    private boolean isRecording = false;

    // Current recipient
    private String currentRecipientType = null;
    /**
     * -1 means no recipient ID is chosen, and the PTT rejection message checks for it.
     */
    private int currentRecipientId = -1;
    /**
     * This placeholder text is compared literally in showContactSelectionForMemorySlot, so both
     * strings must stay identical.
     */
    private String currentRecipientName = "Select a contact or group";

    // State
    private SharedPreferences prefs;
    private MemoryBankManager memoryBankManager;
    private ImageButton buttonMute;
    private ImageButton buttonMemoryBank;
    private PTTSoundEffects pttSoundEffects;

    private View layoutPTTContent;
    private View layoutPTTHandle;

    // Crash Logging
    private CrashLogger crashLogger;

    private BottomNavigationView bottomNavigation;

    /**
     * Wires the PTT button's press-and-hold behaviour. A null button is logged and left unwired.
     * Every failure is caught and logged, never thrown to the caller. It also records the
     * startup-complete debug event.
     */
    private void setupPTTButton() {

        try {
            Log.e(TAG, "setupPTTButton called - buttonPTT is " + (buttonPTT != null ? "NOT NULL" : "NULL"));

            // Validate button reference
            if (buttonPTT == null) {
                String errorMsg = "CRITICAL ERROR: Cannot setup PTT button - it is NULL!";
                Log.e(TAG, errorMsg);

                Map<String, Object> errorData = new HashMap<>();
                errorData.put("error", "PTT_BUTTON_NULL");
                errorData.put("method", "setupPTTButton");
                DebugLogger.getInstance(this).logServiceEvent("ERROR", "NULL_BUTTON", errorData);
                return;
            }

            Map<String, Object> setupData = new HashMap<>();
            setupData.put("method", "setupPTTButton");
            setupData.put("button_enabled", buttonPTT.isEnabled());
            setupData.put("button_clickable", buttonPTT.isClickable());
            setupData.put("button_visibility", buttonPTT.getVisibility() == View.VISIBLE ? "visible" : "hidden");
            setupData.put("app_startup", "MainActivity onCreate completed");
            DebugLogger.getInstance(this).logServiceEvent("PTTButton", "SETUP", setupData);

            Map<String, Object> startupData = new HashMap<>();
            startupData.put("activity", "MainActivity");
            startupData.put("action", "APP_STARTUP_COMPLETE");
            startupData.put("debug_logging_active", true);
            DebugLogger.getInstance(this).logServiceEvent("APP", "STARTUP", startupData);


            // runOnUiThread runs the block at once when already on the main thread, otherwise it
            // posts it there.
            runOnUiThread(() -> {
                try {
                    // Get the root view and make everything clickable
                    View rootView = findViewById(android.R.id.content);
                    // The cast relies on the content root being a ViewGroup; a ClassCastException
                    // would land in the catch below.
                    makeAllViewsClickable((ViewGroup) rootView, 0);
                    Log.e(TAG, "FORCED ALL BUTTONS TO BE CLICKABLE");
                } catch (Exception e) {
                    Log.e(TAG, "Error making buttons clickable", e);
                }
            });

            // Set touch listener
            buttonPTT.setOnTouchListener((v, event) -> {
                try {
                    long touchEventStart = System.currentTimeMillis();
                    Log.d(TAG, "=== PTT TOUCH EVENT === Time: " + touchEventStart);
                    Log.d(TAG, "Action: " + event.getAction() + " (0=DOWN, 1=UP, 3=CANCEL)");
                    Log.d(TAG, "Current recording state: " + isRecording);
                    Log.d(TAG, "Thread: " + Thread.currentThread().getName());

                    switch (event.getAction()) {
                        case android.view.MotionEvent.ACTION_DOWN:
                            Log.d(TAG, "PTT ACTION_DOWN - Starting recording");

                            long armingStart = System.currentTimeMillis();
                            // The arming sound plays only for a press that will be accepted. It
                            // also plays before muting and before startRecording.
                            if (pttSoundEffects != null && canStartRecording()) {
                                pttSoundEffects.playArmingSequence();
                            }
                            long armingEnd = System.currentTimeMillis();
                            Log.d(TAG, "Arming sequence took: " + (armingEnd - armingStart) + "ms");

                            // Mute all system sounds during recording
                            long muteStart = System.currentTimeMillis();
                            // A muting failure is only logged, so the press continues to the
                            // recording check either way.
                            try {
                                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                                audioManager.setStreamMute(AudioManager.STREAM_DTMF, true);
                                audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                            } catch (Exception e) {
                                Log.w(TAG, "Failed to mute system sounds: " + e.getMessage());
                            }
                            long muteEnd = System.currentTimeMillis();
                            Log.d(TAG, "Audio muting took: " + (muteEnd - muteStart) + "ms");

                            DebugLogger.getInstance(this).logTouchEvent(v, event, "PTT Button");
                            crashLogger.logInfo("MainActivity", "PTT Button", "Touch DOWN event");

                            ErrorLogger.getInstance(this).logError("INFO", "PTT button pressed",
                                    "Recipient: " + currentRecipientName + ", Type: " + currentRecipientType + ", ID: " + currentRecipientId);

                            long recordingStart = System.currentTimeMillis();
                            if (canStartRecording()) {
                                // Start recording
                                startRecording();
                                // Pressed state is set only for an accepted press; the release
                                // branch always clears it.
                                v.setPressed(true); // Force visual feedback
                                long recordingSetupTime = System.currentTimeMillis() - recordingStart;
                                Log.d(TAG, "Recording setup took: " + recordingSetupTime + "ms");
                                Log.d(TAG, "PTT ACTION_DOWN total time: " + (System.currentTimeMillis() - touchEventStart) + "ms");
                                return true;
                            } else {
                                // If none of the three checks below matches, canStartRecording
                                // refused for some other reason and the logged reason is just this
                                // prefix.
                                String reason = "Cannot start recording: ";
                                if (currentRecipientType == null) reason += "No recipient type selected";
                                else if (currentRecipientId == -1) reason += "No recipient ID selected";
                                else if (isRecording) reason += "Already recording";

                                ErrorLogger.getInstance(this).logError("ERROR", "PTT button disabled", reason);
                                Log.d(TAG, "PTT ACTION_DOWN total time (rejected): " + (System.currentTimeMillis() - touchEventStart) + "ms");
                                // Returning false leaves isRecording unchanged, so the coming
                                // release takes the "not recording" path.
                                return false;
                            }

                        case android.view.MotionEvent.ACTION_UP:
                        case android.view.MotionEvent.ACTION_CANCEL:
                            long upEventStart = System.currentTimeMillis();
                            Log.d(TAG, "PTT ACTION_UP/CANCEL - Stopping recording, Time: " + upEventStart);

                            // Unmute system sounds after recording
                            try {
                                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
                                audioManager.setStreamMute(AudioManager.STREAM_DTMF, false);
                                audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                            } catch (Exception e) {
                                Log.w(TAG, "Failed to restore system sounds: " + e.getMessage());
                            }

                            crashLogger.logInfo("MainActivity", "PTT Button", "Touch UP/CANCEL event");
                            v.setPressed(false); // Remove visual feedback
                            // Stop recording if we're currently recording
                            if (isRecording) {
                                Log.d(TAG, "Stopping recording on button release");
                                long stopStart = System.currentTimeMillis();
                                stopRecording();
                                long stopEnd = System.currentTimeMillis();
                                Log.d(TAG, "stopRecording() took: " + (stopEnd - stopStart) + "ms");
                                Log.d(TAG, "PTT ACTION_UP total time: " + (System.currentTimeMillis() - upEventStart) + "ms");
                                return true;
                            } else {
                                Log.d(TAG, "Button released but not recording");
                                Log.d(TAG, "PTT ACTION_UP total time (not recording): " + (System.currentTimeMillis() - upEventStart) + "ms");
                                return false;
                            }
                    }
                } catch (Exception e) {
                    ErrorLogger.getInstance(this).logError("ERROR", "PTT button touch error", e.getMessage());
                    crashLogger.logError("MainActivity", "PTT Button", "Touch event error: " + e.getMessage());
                    Log.e(TAG, "PTT touch listener exception", e);
                }
                // Reached for ACTION_MOVE and any other action not handled by the switch, and
                // after an exception is caught above.
                return false;
            });

            // Explicitly set clickable properties
            buttonPTT.setClickable(true);
            buttonPTT.setFocusable(true);
            buttonPTT.setFocusableInTouchMode(true);

            // Update button state
            updatePTTButtonState();

        } catch (Exception e) {
            ErrorLogger.getInstance(this).logError("ERROR", "PTT button setup failed", e.getMessage());
            crashLogger.logCrash("MainActivity", "setupPTTButton", "Failed to setup PTT button", e);
        }
    }

    // ===============================
    // NAVIGATION SETUP
    // ===============================

    private void setupBottomNavigation() {
        Log.d(TAG, "setupBottomNavigation: Starting navigation setup");

        if (bottomNavigation == null) {
            crashLogger.logError("MainActivity", "setupBottomNavigation", "bottomNavigation is null!");
            Log.e(TAG, "setupBottomNavigation: bottomNavigation is NULL!");
            return;
        }

        Log.d(TAG, "setupBottomNavigation: Setting up listener");

        // With a reselect listener set, tapping the current tab only logs and does not build a new
        // fragment.
        bottomNavigation.setOnItemReselectedListener(item ->
                Log.d(TAG, "Item RESELECTED: " + item.getTitle())
        );

        // Each selection builds a new fragment instance. Board returns true without a fragment
        // because loadFirstBoardChat handles it. An unknown item returns false, so that tab does
        // not become selected.
        bottomNavigation.setOnItemSelectedListener(item -> {
            String itemTitle = item.getTitle() != null ? item.getTitle().toString() : "Unknown";
            Log.d(TAG, "Navigation item selected: " + itemTitle);

            Fragment selectedFragment = null;
            int itemId = item.getItemId();

            if (itemId == R.id.nav_contacts) {
                Log.d(TAG, "Creating ContactsFragment");
                selectedFragment = new ContactsFragment();
            } else if (itemId == R.id.nav_groups) {
                Log.d(TAG, "Creating GroupsFragment");
                selectedFragment = new GroupsFragment();
            } else if (itemId == R.id.nav_call_log) {
                Log.d(TAG, "Creating CallLogFragment");
                selectedFragment = new CallLogFragment();
            } else if (itemId == R.id.nav_board) {
                // Handle board chat selection
                Log.d(TAG, "Loading first board chat");
                loadFirstBoardChat();
                return true;
            } else if (itemId == R.id.nav_profile) {
                Log.d(TAG, "Creating ProfileFragment");
                selectedFragment = new ProfileFragment();
            }

            if (selectedFragment != null) {
                Log.d(TAG, "Loading fragment: " + selectedFragment.getClass().getSimpleName());
                loadFragment(selectedFragment);
                Log.d(TAG, "Fragment loaded successfully, returning true");
                return true;
            }

            Log.w(TAG, "No fragment created for item: " + itemTitle);
            return false;
        });

        // Touch listener for debugging
        bottomNavigation.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Log.d(TAG, "Bottom nav touched at X:" + event.getRawX() + ", Y:" + event.getRawY());
            }
            // Returning false lets the touch reach the navigation items; this listener only logs.
            return false; // Let the touch continue to be processed
        });

        // Ensure the bottom navigation view is properly configured
        bottomNavigation.setClickable(true);
        bottomNavigation.setEnabled(true);
        bottomNavigation.setFocusable(true);

        // Set initial selection
        Log.d(TAG, "setupBottomNavigation: Setting default tab to contacts");
        if (bottomNavigation != null) {
            // This must come after the item-selected listener is set: selecting programmatically
            // fires that listener, which loads ContactsFragment as the first screen.
            bottomNavigation.setSelectedItemId(R.id.nav_contacts);
        }

        // Update board tab availability
        updateBoardTabAvailability();

        Log.d(TAG, "setupBottomNavigation: Navigation setup complete");

        // Verify the navigation state after setup
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (bottomNavigation != null) {
                Log.d(TAG, "Bottom nav verification: " +
                        "enabled=" + bottomNavigation.isEnabled() +
                        ", clickable=" + bottomNavigation.isClickable() +
                        ", visible=" + (bottomNavigation.getVisibility() == View.VISIBLE));
            }
        }, 2000);
    }

    // ==================== PTT CONTROLS VISIBILITY METHODS ====================

    /**
     * Setup the retractable PTT controls - with debug logging
     */
    private void setupRetractablePTTControls() {
        try {
            Log.d(TAG, "setupRetractablePTTControls - layoutPTTHandle: " + layoutPTTHandle);

            // Try to find the handle again if it's null
            if (layoutPTTHandle == null) {
                // The handle is looked up again here so the click toggle still gets wired when the
                // field was not set earlier.
                layoutPTTHandle = findViewById(R.id.layoutPTTHandle);
                Log.d(TAG, "layoutPTTHandle was null, found: " + layoutPTTHandle);
            }

            // Setup handle click to toggle controls
            if (layoutPTTHandle != null) {
                layoutPTTHandle.setOnClickListener(v -> {
                    Log.d(TAG, "PTT Handle clicked!");
                    togglePTTControls();
                });
                Log.d(TAG, "PTT Handle click listener set");
            } else {
                Log.e(TAG, "layoutPTTHandle is still null!");
            }

            // Start collapsed
            isPTTControlsExpanded = false;
            if (layoutPTTContent != null) {
                layoutPTTContent.setVisibility(View.GONE);
            }
            updatePTTToggleIcon();
            updateSettingsButtonState();

        } catch (Exception e) {
            Log.e(TAG, "Failed to setup retractable PTT controls", e);
        }
    }

    /**
     * Hide the entire PTT container
     */
    public void hidePTTContainer() {
        try {
            LinearLayout pttContainer = findViewById(R.id.layoutPTTContainer);
            if (pttContainer != null) {
                pttContainer.setVisibility(View.GONE);
                Log.d(TAG, "PTT container hidden");
            }

            // Also hide individual controls if they exist
            if (layoutPTTContent != null) {
                layoutPTTContent.setVisibility(View.GONE);
            }
            if (layoutPTTHandle != null) {
                layoutPTTHandle.setVisibility(View.GONE);
            }

            // Update state
            isPTTControlsExpanded = false;
            updatePTTToggleIcon();

        } catch (Exception e) {
            Log.e(TAG, "Failed to hide PTT container", e);
        }
    }

    /**
     * Show the PTT container
     */
    public void showPTTContainer() {
        try {
            LinearLayout pttContainer = findViewById(R.id.layoutPTTContainer);
            if (pttContainer != null) {
                pttContainer.setVisibility(View.VISIBLE);
                Log.d(TAG, "PTT container shown");
            }

            // Make handle visible so user can expand
            if (layoutPTTHandle != null) {
                layoutPTTHandle.setVisibility(View.VISIBLE);
            }

            // Keep content in its current state (expanded/collapsed)
            if (layoutPTTContent != null) {
                // Content follows isPTTControlsExpanded rather than being forced open, so a
                // collapsed state survives hide/show.
                layoutPTTContent.setVisibility(isPTTControlsExpanded ? View.VISIBLE : View.GONE);
            }

            updatePTTToggleIcon();

        } catch (Exception e) {
            Log.e(TAG, "Failed to show PTT container", e);
        }
    }

    /**
     * Hide just the contact selector
     */
    public void hideContactSelector() {
        try {
            LinearLayout layoutTalkingTo = findViewById(R.id.layoutTalkingTo);
            if (layoutTalkingTo != null) {
                layoutTalkingTo.setVisibility(View.GONE);
                Log.d(TAG, "Contact selector (Talking to) hidden");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to hide contact selector", e);
        }
    }

    /**
     * Show just the contact selector
     */
    public void showContactSelector() {
        try {
            LinearLayout layoutTalkingTo = findViewById(R.id.layoutTalkingTo);
            if (layoutTalkingTo != null) {
                layoutTalkingTo.setVisibility(View.VISIBLE);
                Log.d(TAG, "Contact selector shown");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to show contact selector", e);
        }
    }

    private void setupMuteButton() {
        try {
            if (buttonMute != null) {
                buttonMute.setOnClickListener(v -> {
                    try {
                        Log.d(TAG, "Mute button clicked via setupMuteButton");
                        toggleMute();
                    } catch (Exception e) {
                        Log.e(TAG, "Error in mute button click", e);
                    }
                });

                // Update initial state
                boolean isMuted = prefs.getBoolean("is_muted", false);
                updateMuteButtonState(isMuted);

                Log.d(TAG, "Mute button setup complete");
            } else {
                Log.w(TAG, "Mute button not found in setupMuteButton");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error setting up mute button", e);
        }
    }


    private void setupMemoryBank() {
        try {
            // Initialize memory bank manager
            memoryBankManager = new MemoryBankManager(this);

            // Setup memory bank button click
            if (buttonMemoryBank != null) {
                buttonMemoryBank.setOnClickListener(v -> {
                    try {
                        Log.d(TAG, "Memory bank button clicked");
                        if (memoryBankManager != null) {
                            memoryBankManager.showMemoryBankDialog();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error opening memory bank", e);
                        Toast.makeText(this, "Error opening memory bank", Toast.LENGTH_SHORT).show();
                    }
                });

                // Setup listener for memory slot actions
                memoryBankManager.setOnMemorySlotActionListener(new MemoryBankManager.OnMemorySlotActionListener() {
                    @Override
                    public void onSlotRecorded(MemorySlot slot) {
                        Log.d(TAG, "Memory slot " + slot.getSlotNumber() + " recorded");
                    }

                    @Override
                    public void onSlotSelected(MemorySlot slot) {
                        Log.d(TAG, "Memory slot " + slot.getSlotNumber() + " selected");
                        // Show contact selection for the memory slot
                        showContactSelectionForMemorySlot(slot);
                    }

                    @Override
                    public void onQuickSend(MemorySlot slot) {
                        Log.d(TAG, "Quick send for memory slot " + slot.getSlotNumber());
                        // Show contact selection for the memory slot
                        showContactSelectionForMemorySlot(slot);
                    }
                });

                Log.d(TAG, "Memory bank setup complete");
            } else {
                Log.w(TAG, "Memory bank button not found in setupMemoryBank");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error setting up memory bank", e);
        }
    }

    /**
     * Sends a memory slot to the current recipient, or asks for one when none is chosen. A null
     * slot, or one that fails isValidForSending, stops with a toast and sends nothing. Errors are
     * caught and shown as a toast.
     */
    private void showContactSelectionForMemorySlot(MemorySlot slot) {
        try {
            // Logging before the null check is fine: string concatenation prints a null slot as
            // "null".
            Log.d(TAG, "showContactSelectionForMemorySlot called for slot: " + slot);

            if (slot == null) {
                Log.e(TAG, "Memory slot is null!");
                Toast.makeText(this, "Invalid memory slot", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!slot.isValidForSending()) {
                Log.e(TAG, "Memory slot not valid for sending. Has recording: " + slot.hasRecording() +
                        ", Path: " + slot.getRecordingPath() + ", Duration: " + slot.getDuration());
                Toast.makeText(this, "Memory slot has no valid recording", Toast.LENGTH_SHORT).show();
                return;
            }

            // Ask for a recipient if none is selected yet
            String currentRecipient = getCurrentRecipient();
            // Null, empty, or the placeholder from currentRecipientName all mean nothing is
            // selected yet.
            if (currentRecipient == null || currentRecipient.isEmpty() || currentRecipient.equals("Select a contact or group")) {
                showRecipientSelectorForMemorySlot(slot);
            } else {
                // If recipient already selected, send to them
                sendMemorySlotToRecipient(slot, currentRecipient);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error showing contact selection for memory slot", e);
            Toast.makeText(this, "Error showing contact selection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This dialog never sends. "Select Recipient" only opens the recipient selector, and the user
     * must trigger the slot again afterwards.
     */
    private void showRecipientSelectorForMemorySlot(MemorySlot slot) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Send to Contact");

        String message = "Memory Slot " + slot.getSlotNumber() + " (" + slot.getFormattedDuration() + ")\n\n" +
                "Select recipient first using 'Talking to' button, then try sending again.";

        builder.setMessage(message);

        builder.setPositiveButton("Select Recipient", (dialog, which) -> {
            // Show the main recipient selector
            showRecipientSelector();
        });

        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Sends only when the slot has a non-empty path and the file exists at that moment; otherwise
     * it shows a toast and stops. The "sent" toast appears whenever sendAudioMessage returns
     * without throwing. A thrown exception shows its message in a failure toast instead.
     */
    private void sendMemorySlotToRecipient(MemorySlot slot, String recipient) {
        try {
            Log.d(TAG, "sendMemorySlotToRecipient called - Slot: " + slot.getSlotNumber() + ", Recipient: " + recipient);

            // Get the audio file from the memory slot
            if (slot.getRecordingPath() != null && !slot.getRecordingPath().isEmpty()) {
                // The path is read again here rather than kept from the check above, so both reads
                // depend on getRecordingPath returning the same value.
                File audioFile = new File(slot.getRecordingPath());
                if (audioFile.exists()) {
                    Log.d(TAG, "Sending memory slot " + slot.getSlotNumber() + " to " + recipient + " - File: " + audioFile.getAbsolutePath());

                    Toast.makeText(this, "Sending memory clip to " + recipient, Toast.LENGTH_SHORT).show();

                    // Send the audio message to the current recipient
                    sendAudioMessage(audioFile, recipient);

                    Toast.makeText(this, "Memory slot " + slot.getSlotNumber() + " sent to " + recipient, Toast.LENGTH_SHORT).show();
                } else {
                    Log.e(TAG, "Recording file not found at: " + slot.getRecordingPath());
                    Toast.makeText(this, "Recording file not found", Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.e(TAG, "No recording path in memory slot");
                Toast.makeText(this, "No recording found in memory slot", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error sending memory slot", e);
            Toast.makeText(this, "Failed to send memory slot: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

}
