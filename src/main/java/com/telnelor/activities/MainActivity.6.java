package com.telnelor.activities;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.telnelor.R;
import com.telnelor.fragments.SettingsFragment;
import com.telnelor.services.HardwareButtonReceiver;
import com.telnelor.services.PTTService;
import com.telnelor.utils.AudioRecorder;
import com.telnelor.utils.CrashLogger;
import com.telnelor.utils.ErrorLogger;
import com.telnelor.utils.PTTSoundEffects;
import com.telnelor.utils.SearchManager;
import com.telnelor.utils.StatusManager;
import com.telnelor.utils.ThemeManager;
import java.io.File;

/**
 * Receives service, recorder and hardware-button callbacks, so its handlers may run on threads
 * other than the UI thread.
 */
public class MainActivity extends AppCompatActivity implements PTTService.PTTServiceListener, AudioRecorder.RecordingListener, HardwareButtonReceiver.HardwareButtonListener {
    
    private TextView buttonPTT;
    private View layoutRecordingStatus;
    private BottomNavigationView bottomNavigation;
    private MaterialButton buttonSettings;
    private ImageButton buttonMute;
    private LinearLayout layoutStatusIndicator;
    private View statusColorIndicator;
    private TextView textStatusMessage;
    
    // PTT control state
    
    private boolean isPTTControlsExpanded = true;
    
    // Recipient selection
    private String currentRecipientType = null;
    /**
     * Type null and id -1 stand for no recipient chosen. The name is shown until one is picked.
     */
    private int currentRecipientId = -1;
    private String currentRecipientName = "Select a contact or group";
    
    // Recording state tracking
    private boolean isRecording = false;
    /**
     * This stays 0 until the first recording starts.
     */
    private long recordingStartTime = 0;
    
    // Ephemeral mode for next message
    private boolean isWhisperModeForNextMessage = false;
    
    
    // PTT Sound Effects
    private PTTSoundEffects pttSoundEffects;
    
    // Search Manager
    private SearchManager searchManager;
    
    // Status Manager
    private StatusManager statusManager;
    
    // Crash Logger
    private CrashLogger crashLogger;
    
    private void setupTopNavigationButtons() {
        try {
            Log.d("MainActivity", "Setting up top navigation buttons");
            
            // Check if buttons exist
            MaterialButton buttonSearch = findViewById(R.id.buttonSearch);
            // Any of these can be null if the layout lacks the id. Each one is checked before use
            // below.
            buttonSettings = findViewById(R.id.buttonSettings);
            buttonMute = findViewById(R.id.buttonMute);
            MaterialButton buttonLogout = findViewById(R.id.buttonLogout);
            layoutStatusIndicator = findViewById(R.id.layoutStatusIndicator);
            statusColorIndicator = findViewById(R.id.statusColorIndicator);
            textStatusMessage = findViewById(R.id.textStatusMessage);
            
            Log.d("MainActivity", "Buttons found - Search: " + (buttonSearch != null) + 
                      ", Settings: " + (buttonSettings != null) + 
                      ", Mute: " + (buttonMute != null) +
                      ", Logout: " + (buttonLogout != null));
            
            Log.d("MainActivity", "Status elements found - Layout: " + (layoutStatusIndicator != null) + 
                      ", Color: " + (statusColorIndicator != null) + 
                      ", Text: " + (textStatusMessage != null));
            
            // Set up status indicator click listener
            if (layoutStatusIndicator != null) {
                layoutStatusIndicator.setOnClickListener(v -> showStatusPicker());
                // statusManager must already be set when this method runs. If it throws here, the
                // outer catch skips every button set up below.
                statusManager.updateStatusIndicator(statusColorIndicator, textStatusMessage);
            }
            
            if (buttonSearch != null) {
                // bringToFront moves the view to the end of its parent's child list so it draws
                // last. If the buttons share the toolbar as parent, this also changes the order
                // the toolbar loop checks them in.
                buttonSearch.bringToFront();
                buttonSearch.setClickable(true);
                buttonSearch.setFocusable(true);
                buttonSearch.setEnabled(true);
                // The tint is read once at setup. A theme change only shows after this method runs
                // again.
                buttonSearch.setIconTint(android.content.res.ColorStateList.valueOf(ThemeManager.getTopNavigationIconColor(this)));
                // Ensure it's visible
                buttonSearch.setVisibility(View.VISIBLE);
                // Add debug touch listener to see if touches are being intercepted
                buttonSearch.setOnTouchListener((v, event) -> {
                    Log.d("MainActivity", "=== SEARCH BUTTON TOUCH === Action: " + event.getAction() + 
                          " Thread: " + Thread.currentThread().getName() +
                          " Time: " + System.currentTimeMillis());
                    // Returning false leaves the event to the button's normal handling, so the
                    // click listener still fires.
                    return false; // Let the click event process normally
                });
                buttonSearch.setOnClickListener(v -> {
                    try {
                        Log.d("MainActivity", "=== SEARCH BUTTON CLICKED === Thread: " + Thread.currentThread().getName());
                        Log.d("MainActivity", "Search button enabled: " + v.isEnabled() + ", clickable: " + v.isClickable());
                        Log.d("MainActivity", "Search button visibility: " + v.getVisibility());
                        if (searchManager != null) {
                            SearchManager.SearchContext context = getCurrentSearchContext();
                            Log.d("MainActivity", "Search button clicked - context: " + context);
                            searchManager.showSearch(context);
                        } else {
                            Log.e("MainActivity", "SearchManager is NULL!");
                        }
                    } catch (Exception e) {
                        Log.e("MainActivity", "Error opening search dialog", e);
                        e.printStackTrace();
                    }
                });
                Log.d("MainActivity", "Search button setup complete - Clickable: " + buttonSearch.isClickable() + ", Enabled: " + buttonSearch.isEnabled() + ", Elevation: " + buttonSearch.getElevation());
            } else {
                Log.e("MainActivity", "Search button is NULL!");
            }
            
            if (buttonSettings != null) {
                buttonSettings.bringToFront();
                buttonSettings.setClickable(true);
                buttonSettings.setFocusable(true);
                buttonSettings.setEnabled(true);
                buttonSettings.setIconTint(android.content.res.ColorStateList.valueOf(ThemeManager.getTopNavigationIconColor(this)));
                // Ensure it's visible
                buttonSettings.setVisibility(View.VISIBLE);
                // Add debug touch listener to see if touches are being intercepted
                buttonSettings.setOnTouchListener((v, event) -> {
                    Log.d("MainActivity", "=== SETTINGS BUTTON TOUCH === Action: " + event.getAction() + 
                          " Thread: " + Thread.currentThread().getName() +
                          " Time: " + System.currentTimeMillis());
                    return false; // Let the click event process normally
                });
                buttonSettings.setOnClickListener(v -> {
                    try {
                        Log.d("MainActivity", "=== SETTINGS BUTTON CLICKED === Thread: " + Thread.currentThread().getName());
                        Log.d("MainActivity", "Settings button enabled: " + v.isEnabled() + ", clickable: " + v.isClickable());
                        Log.d("MainActivity", "Settings button visibility: " + v.getVisibility());
                        Log.d("MainActivity", "isPTTControlsExpanded: " + isPTTControlsExpanded);
                        
                        // If PTT controls are expanded, close the drawer first
                        if (isPTTControlsExpanded) {
                            Log.d("MainActivity", "Closing PTT drawer before opening settings");
                            togglePTTControls();
                        }
                        
                        // Toggle settings: return to contacts if settings are already open
                        Fragment currentFragment = getCurrentFragment();
                        Log.d("MainActivity", "Current fragment: " + (currentFragment != null ? currentFragment.getClass().getSimpleName() : "null"));
                        
                        // A second tap on the settings button while settings is showing goes back
                        // to contacts instead of reloading settings.
                        if (currentFragment instanceof SettingsFragment) {
                            Log.d("MainActivity", "Settings already open, closing and returning to contacts");
                            // Going back goes through the bottom navigation selection rather than
                            // a direct fragment load.
                            bottomNavigation.setSelectedItemId(R.id.nav_contacts);
                        } else {
                            Log.d("MainActivity", "Opening settings fragment");
                            loadFragment(new SettingsFragment());
                        }
                    } catch (Exception e) {
                        Log.e("MainActivity", "Error in settings button click", e);
                        e.printStackTrace();
                    }
                });
                Log.d("MainActivity", "Settings button setup complete - Clickable: " + buttonSettings.isClickable() + ", Enabled: " + buttonSettings.isEnabled() + ", Elevation: " + buttonSettings.getElevation());
            } else {
                Log.e("MainActivity", "Settings button is NULL!");
            }
            
            if (buttonMute != null) {
                // This is an ImageButton, not a MaterialButton
                buttonMute.setImageTintList(android.content.res.ColorStateList.valueOf(0xFFFFFFFF));
                buttonMute.setOnClickListener(v -> {
                    try {
                        Log.d("MainActivity", "Mute button clicked");
                        toggleMute();
                    } catch (Exception e) {
                        Log.e("MainActivity", "Error in mute button click", e);
                    }
                });
                Log.d("MainActivity", "Mute button setup complete");
            }
            
            // Setup logout button
            if (buttonLogout != null) {
                buttonLogout.bringToFront();
                buttonLogout.setClickable(true);
                buttonLogout.setFocusable(true);
                buttonLogout.setEnabled(true);
                // Elevation and translationZ are in pixels. Raising both draws the button above
                // its siblings.
                buttonLogout.setElevation(100f);  // Very high elevation for logout button
                buttonLogout.setTranslationZ(100f);  // High Z position for logout button
                Log.d("MainActivity", "Logout button state - Clickable: " + buttonLogout.isClickable() + 
                          ", Focusable: " + buttonLogout.isFocusable() + 
                          ", Enabled: " + buttonLogout.isEnabled() +
                          ", Visibility: " + buttonLogout.getVisibility());
                buttonLogout.setIconTint(android.content.res.ColorStateList.valueOf(ThemeManager.getTopNavigationIconColor(this)));
                
                // Override touch handling for logout button
                buttonLogout.setOnTouchListener((v, event) -> {
                    if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                        Log.d("MainActivity", "=== LOGOUT BUTTON TAPPED (via touch) ===");
                        showLogoutDialog();
                        return true;
                    }
                    return false;
                });
                
                Log.d("MainActivity", "Logout button setup complete - Touch listener set");
            } else {
                Log.e("MainActivity", "Logout button is NULL!");
            }
            
            // Configure the toolbar container
            View toolbarLayout = findViewById(R.id.toolbarLayout);
            if (toolbarLayout != null) {
                toolbarLayout.setElevation(0f);  // Toolbar elevation not needed
                toolbarLayout.setTranslationZ(0f);  // No Z translation
                
                // Remove any outline provider that might affect touch bounds
                toolbarLayout.setOutlineProvider(null);
                toolbarLayout.setClipToOutline(false);
                
                // Force the toolbar to update
                toolbarLayout.invalidate();
                toolbarLayout.requestLayout();
                
                // Touch interceptor that forwards taps to clickable children
                toolbarLayout.setOnTouchListener((v, event) -> {
                    // Get toolbar's position
                    int[] toolbarLocation = new int[2];
                    v.getLocationOnScreen(toolbarLocation);
                    int toolbarTop = toolbarLocation[1];
                    int toolbarBottom = toolbarTop + v.getHeight();
                    
                    // Check if touch event Y is within toolbar bounds
                    float touchY = event.getRawY();
                    // Both sides are in raw screen pixels, since getRawY and getLocationOnScreen
                    // share that space. For example, a toolbar at screen y 80 with height 56
                    // accepts touches from 80 to 136, ends included.
                    if (touchY < toolbarTop || touchY > toolbarBottom) {
                        // Touch is outside toolbar, return false to let it pass through
                        return false;
                    }
                    
                    // Touch is within toolbar bounds
                    Log.d("MainActivity", "!!! TOOLBAR TOUCH INTERCEPTED !!! Action:" + event.getAction() + " X:" + event.getX() + " Y:" + event.getY());
                    
                    // For UP action, check children and trigger click
                    if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
                        // Check each child to see if touch is on it
                        for (int i = 0; i < ((android.view.ViewGroup)v).getChildCount(); i++) {
                            View child = ((android.view.ViewGroup)v).getChildAt(i);
                            // GONE, INVISIBLE and non-clickable children are skipped and can never
                            // be triggered from here.
                            if (child.getVisibility() == View.VISIBLE && child.isClickable()) {
                                // Get child's absolute position
                                int[] location = new int[2];
                                child.getLocationOnScreen(location);
                                
                                // Check if touch is within child bounds
                                float touchX = event.getRawX();
                                if (touchX >= location[0] && touchX <= location[0] + child.getWidth() &&
                                    touchY >= location[1] && touchY <= location[1] + child.getHeight()) {
                                    
                                    // Touch is on this child, perform its click
                                    String childName;
                                    try {
                                        // A child with no id makes the lookup throw, so its class
                                        // name is used for the log instead.
                                        childName = getResources().getResourceEntryName(child.getId());
                                    } catch (Exception e) {
                                        childName = child.getClass().getSimpleName();
                                    }
                                    Log.d("MainActivity", "Touch on: " + childName + " - CALLING performClick()!");
                                    // performClick runs only the child's OnClickListener, never
                                    // its OnTouchListener.
                                    child.performClick();
                                    return true;
                                }
                            }
                        }
                    }
                    
                    // Consume the event to prevent it from reaching content below
                    return true;
                });
                
                Log.d("MainActivity", "Toolbar brought to front, elevation set to 100dp, touch interceptor installed");
            }
            
            Log.d("MainActivity", "All top navigation buttons setup complete");
            
            // Add layout debugging
            if (toolbarLayout != null) {
                // Posting defers the logging until after the layout pass. Before that, bounds read
                // as zero.
                toolbarLayout.post(() -> {
                    Log.d("MainActivity", "=== TOOLBAR LAYOUT DEBUG ===");
                    Log.d("MainActivity", "Toolbar bounds: left=" + toolbarLayout.getLeft() + 
                          ", top=" + toolbarLayout.getTop() + 
                          ", right=" + toolbarLayout.getRight() + 
                          ", bottom=" + toolbarLayout.getBottom() +
                          ", width=" + toolbarLayout.getWidth() + 
                          ", height=" + toolbarLayout.getHeight());
                    
                    View statusIndicator = findViewById(R.id.layoutStatusIndicator);
                    if (statusIndicator != null) {
                        Log.d("MainActivity", "Status Indicator bounds: left=" + statusIndicator.getLeft() + 
                              ", top=" + statusIndicator.getTop() + 
                              ", right=" + statusIndicator.getRight() + 
                              ", bottom=" + statusIndicator.getBottom() +
                              ", width=" + statusIndicator.getWidth() + 
                              ", height=" + statusIndicator.getHeight());
                    }
                    
                    if (buttonSearch != null) {
                        Log.d("MainActivity", "Search Button bounds: left=" + buttonSearch.getLeft() + 
                              ", top=" + buttonSearch.getTop() + 
                              ", right=" + buttonSearch.getRight() + 
                              ", bottom=" + buttonSearch.getBottom() +
                              ", width=" + buttonSearch.getWidth() + 
                              ", height=" + buttonSearch.getHeight());
                    }
                    
                    if (buttonSettings != null) {
                        Log.d("MainActivity", "Settings Button bounds: left=" + buttonSettings.getLeft() + 
                              ", top=" + buttonSettings.getTop() + 
                              ", right=" + buttonSettings.getRight() + 
                              ", bottom=" + buttonSettings.getBottom() +
                              ", width=" + buttonSettings.getWidth() + 
                              ", height=" + buttonSettings.getHeight());
                    }
                    
                    if (buttonLogout != null) {
                        Log.d("MainActivity", "Logout Button bounds: left=" + buttonLogout.getLeft() + 
                              ", top=" + buttonLogout.getTop() + 
                              ", right=" + buttonLogout.getRight() + 
                              ", bottom=" + buttonLogout.getBottom() +
                              ", width=" + buttonLogout.getWidth() + 
                              ", height=" + buttonLogout.getHeight());
                    }
                    
                    // Also check fragment container bounds
                    View fragmentContainer = findViewById(R.id.fragmentContainer);
                    if (fragmentContainer != null) {
                        Log.d("MainActivity", "Fragment Container bounds: left=" + fragmentContainer.getLeft() + 
                              ", top=" + fragmentContainer.getTop() + 
                              ", right=" + fragmentContainer.getRight() + 
                              ", bottom=" + fragmentContainer.getBottom() +
                              ", width=" + fragmentContainer.getWidth() + 
                              ", height=" + fragmentContainer.getHeight());
                        
                        Log.w("MainActivity", "!!! Fragment container starts at Y=" + fragmentContainer.getTop() + 
                              ", Toolbar ends at Y=" + toolbarLayout.getBottom());
                        // Check for overlap
                        if (fragmentContainer.getTop() < toolbarLayout.getBottom()) {
                            Log.e("MainActivity", "!!! FRAGMENT CONTAINER IS OVERLAPPING TOOLBAR !!!");
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any exception ends setup at the point of failure, leaving the remaining buttons
            // without listeners.
            Log.e("MainActivity", "Error setting up top navigation buttons", e);
        }
    }
    
    private void updateWhisperButtonState() {
        // Ephemeral message mode is stored in preferences
        SharedPreferences prefs = getSharedPreferences("TelneLor", MODE_PRIVATE);
        // The setting defaults to off when the key was never written. isWhisperModeForNextMessage
        // is not consulted here.
        boolean ephemeralMessagesEnabled = prefs.getBoolean("whisper_ephemeral_messages_enabled", false);
        Log.d("MainActivity", "updateWhisperButtonState - ephemeralMessagesEnabled: " + ephemeralMessagesEnabled);
        
        // Update PTT button appearance to show ephemeral mode is enabled
        updatePTTButtonForEphemeralMode(ephemeralMessagesEnabled);
        
        // Update whisper button visibility based on recipient and ephemeral mode
        updateWhisperButtonVisibility();
    }
    
    /**
     * This does nothing while buttonPTT is null. Otherwise crashLogger must already be set.
     */
    private void updatePTTButtonForEphemeralMode(boolean ephemeralEnabled) {
        // Update PTT button appearance to show ephemeral mode status
        if (buttonPTT != null) {
            if (ephemeralEnabled) {
                // Show that this PTT button sends ephemeral messages
                buttonPTT.setBackground(ContextCompat.getDrawable(this, R.drawable.ptt_button_background_with_padlock));
                crashLogger.logInfo("MainActivity", "updatePTTButtonForEphemeralMode", "PTT button updated with padlock for ephemeral mode");
            } else {
                // Normal PTT button appearance
                buttonPTT.setBackground(ContextCompat.getDrawable(this, R.drawable.ptt_button_background));
                crashLogger.logInfo("MainActivity", "updatePTTButtonForEphemeralMode", "PTT button updated with normal background");
            }
        }
    }
    
    /**
     * The flag is cleared before the refresh, so the button shows the stored ephemeral setting,
     * not a one-off mode.
     */
    private void resetWhisperMode() {
        isWhisperModeForNextMessage = false;
        updateWhisperButtonState();
    }
    
    private void updateMuteQueueCounter(int queueSize) {
    }
    
    
    @Override
    public void onRecordingStarted() {
        // Record start time if not already set
        if (!isRecording) {
            isRecording = true;
            recordingStartTime = System.currentTimeMillis();
        }
        
        // Start failsafe timer in case something goes wrong
        startFailsafeTimer();
        
        // Enhanced logging for message lifecycle tracking
        String callId = "call_" + recordingStartTime;
        Log.i("MainActivity", "=== MESSAGE LIFECYCLE === AUDIO_RECORDING_STARTED: " + callId);
        Log.i("MainActivity", "🎤 RECORDING: Audio recording started successfully");
        
        // Save recording state to preferences
        SharedPreferences prefs = getSharedPreferences("TelneLor", android.content.Context.MODE_PRIVATE);
        // This is the same "TelneLor" preferences file that holds the ephemeral setting. It stays
        // true until a finished or error callback clears it.
        prefs.edit().putBoolean("is_recording", true).apply();
        Log.d("MainActivity", "🔴 Recording started - state saved to preferences");
        
        
        // Use ErrorLogger to track PTT lifecycle
        ErrorLogger errorLogger = ErrorLogger.getInstance(this);
        errorLogger.logInfo("PTT_LIFECYCLE: AUDIO_RECORDING_STARTED", 
            "Call ID: " + callId + " | Recipient: " + currentRecipientName);
        
        // Recorder callbacks may arrive off the main thread. View changes must run on the UI
        // thread.
        runOnUiThread(() -> {
            layoutRecordingStatus.setVisibility(View.VISIBLE);
            buttonPTT.setText("RELEASE\nTO\nSEND");  // Change button text
            startRecordingTimer();
        });
    }
    
    @Override
    public void onRecordingFinished(String filePath, int durationMs) {
        // This must be read from recordingStartTime, which the start callback set. If no start
        // callback ran, the id is "call_0".
        String callId = "call_" + recordingStartTime;  // Use same callId from start
        // Clearing the flag lets the next onRecordingStarted take a fresh start time.
        isRecording = false;
        
        // Cancel failsafe timer
        cancelFailsafeTimer();
        
        // Enhanced logging for message lifecycle tracking
        Log.i("MainActivity", "=== MESSAGE LIFECYCLE === AUDIO_RECORDING_COMPLETED: " + callId);
        Log.i("MainActivity", "✅ RECORDED: Audio recording completed successfully, duration: " + durationMs + "ms");
        ErrorLogger.getInstance(this).logError("INFO", "RECORDING_COMPLETED", 
            "Call ID: " + callId + ", File: " + filePath + ", Duration: " + durationMs + "ms");
        
        // Use ErrorLogger to track PTT lifecycle
        ErrorLogger errorLogger = ErrorLogger.getInstance(this);
        errorLogger.logInfo("PTT_LIFECYCLE: AUDIO_RECORDING_COMPLETED", 
            "Call ID: " + callId + " | Duration: " + durationMs + "ms | File: " + filePath);
        
        // Validate recording file and duration before sending
        File recordingFile = new File(filePath);
        boolean fileExists = recordingFile.exists();
        // A missing file counts as size 0.
        long fileSize = fileExists ? recordingFile.length() : 0;
        // Both limits are strict. A 100-byte file is rejected and a 101-byte file passes.
        boolean validFileSize = fileSize > 100; // More than 100 bytes
        // A 500 ms recording is rejected and a 501 ms recording passes.
        boolean validDuration = durationMs > 500; // More than 0.5 seconds
        
        ErrorLogger.getInstance(this).logError("INFO", "AUDIO_FILE_VALIDATION", 
            "Call ID: " + callId + ", File exists: " + fileExists + 
            ", Size: " + fileSize + " bytes, Duration: " + durationMs + "ms" +
            ", Valid size: " + validFileSize + ", Valid duration: " + validDuration);
        
        // The checks run in order: missing file, then size, then duration. Only the duration
        // failure plays a sound.
        if (!fileExists) {
            ErrorLogger.getInstance(this).logError("ERROR", "AUDIO_FILE_MISSING", 
                "Call ID: " + callId + ", Recording file does not exist: " + filePath);
            Toast.makeText(this, "Recording failed - file not found", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (!validFileSize) {
            ErrorLogger.getInstance(this).logError("ERROR", "AUDIO_FILE_TOO_SMALL", 
                "Call ID: " + callId + ", Recording file too small: " + fileSize + " bytes");
            Toast.makeText(this, "Recording failed - file too small", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (!validDuration) {
            ErrorLogger.getInstance(this).logError("ERROR", "AUDIO_DURATION_TOO_SHORT", 
                "Call ID: " + callId + ", Recording duration too short: " + durationMs + "ms");
            // Play too short sound
            if (pttSoundEffects != null) {
                pttSoundEffects.playTooShort();
            }
            Toast.makeText(this, "Recording too short - please record for at least 0.5 seconds", Toast.LENGTH_SHORT).show();
            return;
        }
        
        ErrorLogger.getInstance(this).logError("INFO", "AUDIO_VALIDATION_PASSED", 
            "Call ID: " + callId + ", Recording is valid and ready to send");
        
        // Clear recording state from preferences
        SharedPreferences prefs = getSharedPreferences("TelneLor", android.content.Context.MODE_PRIVATE);
        prefs.edit().putBoolean("is_recording", false).apply();
        Log.d("MainActivity", "⚪ Recording finished - state cleared from preferences");
        
        
        // runOnUiThread runs at once when already on the UI thread. Otherwise it queues, so the UI
        // reset may land after the send starts.
        runOnUiThread(() -> {
            layoutRecordingStatus.setVisibility(View.GONE);
            buttonPTT.setText("PUSH\nTO\nTALK");  // Reset button text
            stopRecordingTimer();
        });
        
        ErrorLogger.getInstance(this).logError("INFO", "AUDIO_SEND_INITIATED", 
            "Call ID: " + callId + ", Starting upload to server");
        sendAudioMessage(filePath, durationMs);
    }
    
    @Override
    public void onRecordingError(String error) {
        // This id comes from the time of the error, so it does not match the id logged at the
        // start of the recording.
        String callId = "call_" + System.currentTimeMillis();
        isRecording = false;
        
        // Cancel failsafe timer
        cancelFailsafeTimer();
        
        ErrorLogger.getInstance(this).logError("ERROR", "RECORDING_FAILED", 
            "Call ID: " + callId + ", Error: " + error + ", Recipient: " + currentRecipientName + " (" + currentRecipientType + ":" + currentRecipientId + ")");
        
        // Clear recording state from preferences (ensure cleanup on error)
        SharedPreferences prefs = getSharedPreferences("TelneLor", android.content.Context.MODE_PRIVATE);
        // The flag is cleared on every error path, whatever state the recording reached.
        prefs.edit().putBoolean("is_recording", false).apply();
        
        runOnUiThread(() -> {
            layoutRecordingStatus.setVisibility(View.GONE);
            buttonPTT.setText("PUSH\nTO\nTALK");
            stopRecordingTimer();
            Toast.makeText(this, "Recording failed: " + error, Toast.LENGTH_SHORT).show();
        });
    }
    
    @Override
    public void onMaxDurationReached() {
        runOnUiThread(() -> {
        });
    }
    
}
