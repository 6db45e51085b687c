package com.telnelor.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.telnelor.services.HardwareButtonReceiver;
import com.telnelor.services.PTTService;
import com.telnelor.utils.AudioRecorder;
import com.telnelor.utils.CrashLogger;
import com.telnelor.utils.DebugLogger;
import com.telnelor.utils.ErrorLogger;
import com.telnelor.utils.PTTSoundEffects;
import com.telnelor.utils.WhisperManager;
import java.util.HashMap;
import java.util.Map;

/**
 * Main screen that handles PTT service events, recorder callbacks and hardware button presses.
 * isRecording is set true only in startRecordingInternal and cleared only by resetPTTButtonState
 * or cancelRecording.
 */
public class MainActivity extends AppCompatActivity implements 
    PTTService.PTTServiceListener, AudioRecorder.RecordingListener, HardwareButtonReceiver.HardwareButtonListener {

    private AudioRecorder audioRecorder;

    // UI Components for recording status
    private View layoutRecordingStatus;

    private TextView buttonPTT;
    private TextView textCurrentSelection;
    
    // Recipient tracking for PTT sending
    private String currentRecipientType = null; // "user" or "group"
    /**
     * -1 means no recipient. updatePTTButtonState needs both a type and an id other than -1 before
     * it enables the button.
     */
    private int currentRecipientId = -1;
    private String currentRecipientName = "Select a contact or group";

    private SharedPreferences prefs;
    // Recording state management
    private boolean isRecording = false;
    private long recordingStartTime = 0L;
    private boolean isAudioPlaybackActive = false;

    private PTTSoundEffects pttSoundEffects;
    private CrashLogger crashLogger;

    // Failsafe that force-stops a stuck PTT session
    private Runnable failsafeRunnable;
    /**
     * Bound to the main looper, so the failsafe runs on the UI thread whichever thread scheduled
     * it.
     */
    private Handler failsafeHandler = new Handler(Looper.getMainLooper());

    /**
     * Same flow as startRecording, but it passes true to shouldWhisperMessage and checks
     * canStartRecording before handing over. startRecordingInternal checks it again.
     */
    private void startWhisperRecording() {
        // Built from epoch milliseconds, so two presses in the same millisecond share one call ID.
        String callId = "call_" + System.currentTimeMillis();
        
        try {
            WhisperManager whisperManager = WhisperManager.getInstance(this);
            boolean whisperMode = whisperManager.shouldWhisperMessage(true);
            
            ErrorLogger.getInstance(this).logError("INFO", "WHISPER_CALL_INITIATED", 
                "Call ID: " + callId + ", Recipient: " + currentRecipientName + " (" + currentRecipientType + ":" + currentRecipientId + ")" +
                ", Whisper Mode: " + whisperMode);
            
            if (!canStartRecording()) {
                ErrorLogger.getInstance(this).logError("ERROR", "WHISPER_CALL_BLOCKED", 
                    "Call ID: " + callId + ", Reason: Cannot start whisper recording" +
                    ", Can record: " + canStartRecording() +
                    ", Recipient selected: " + (currentRecipientType != null) +
                    ", Already recording: " + isRecording);
                return;
            }
            
            startRecordingInternal(callId, whisperMode);
        } catch (Exception e) {
            ErrorLogger.getInstance(this).logError("ERROR", "WHISPER_RECORDING_START_ERROR", 
                "Call ID: " + callId + ", Error: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * No sound plays here. The only sound is the arming sequence inside startRecordingInternal.
     */
    private void startRecording() {
        String callId = "call_" + System.currentTimeMillis();
        
        // DEBUG: Track sound source
        Log.d("MainActivity", "[SOUND DEBUG] startRecording() called - no sound should play here");
        
        try {
            WhisperManager whisperManager = WhisperManager.getInstance(this);
            boolean whisperMode = whisperManager.shouldWhisperMessage(false);
            
            startRecordingInternal(callId, whisperMode);
        } catch (Exception e) {
            ErrorLogger.getInstance(this).logError("ERROR", "RECORDING_START_ERROR", 
                "Call ID: " + callId + ", Error: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Only "auto_last_call" and "specify_contact" change behaviour, and only while the screen is
     * locked. A null mode, "normal", an unknown mode or an unlocked screen all record straight
     * away to the current recipient. Any exception also falls back to recording.
     */
    private void handleHardwarePTTMode(String mode, boolean isScreenLocked) {
        try {
            Log.d("MainActivity", "handleHardwarePTTMode - mode: " + mode + ", screenOff: " + isScreenLocked);
            
            if (mode == null || "normal".equals(mode)) {
                // Normal PTT behavior - start recording immediately
                startRecording();
                return;
            }
            
            if ("auto_last_call".equals(mode) && isScreenLocked) {
                // Get action configuration for each notification type
                SharedPreferences prefs = getSharedPreferences("TelneLor", MODE_PRIVATE);
                boolean contactActionEnabled = prefs.getBoolean("contact_action_enabled", false);
                boolean groupActionEnabled = prefs.getBoolean("group_action_enabled", false);
                String contactMode = prefs.getString("contact_mode", "Default Contact");
                String groupMode = prefs.getString("group_mode", "Default Group");
                
                Log.d("MainActivity", "Hardware PTT settings - Contact Action: " + contactActionEnabled + " (" + contactMode + "), Group Action: " + groupActionEnabled + " (" + groupMode + ")");
                
                // Get the last received message info
                int lastSenderId = prefs.getInt("last_received_sender_id", -1);
                String lastSenderName = prefs.getString("last_received_sender_name", "Unknown");
                String lastSenderType = prefs.getString("last_received_sender_type", "user");
                
                boolean actionHandled = false;
                
                // -1 is the stored default, meaning no message has been received yet. That case
                // skips to the manual-selection wake-up below.
                if (lastSenderId != -1) {
                    Log.d("MainActivity", "Auto Last Call: Found last sender - " + lastSenderName + " (ID: " + lastSenderId + ", Type: " + lastSenderType + ")");
                    
                    // A "user" or "group" sender is answered at once, whatever the contact and
                    // group action flags say.
                    if ("user".equals(lastSenderType)) {
                        // Last message was from a user - call them back
                        Log.d("MainActivity", "Auto calling back user: " + lastSenderName + " (ID: " + lastSenderId + ")");
                        selectUserAsRecipient(lastSenderId, lastSenderName);
                        startRecording();
                        actionHandled = true;
                    } else if ("group".equals(lastSenderType)) {
                        // Last message was from a group - reply to the group
                        Log.d("MainActivity", "Auto calling back group: " + lastSenderName + " (ID: " + lastSenderId + ")");
                        selectGroupAsRecipient(lastSenderId, lastSenderName);
                        startRecording();
                        actionHandled = true;
                    }
                    
                    // If neither worked, fall back to configuration-based behavior
                    if (!actionHandled) {
                        // Handle based on action configuration and contact mode
                        if ("user".equals(lastSenderType) && contactActionEnabled) {
                            if ("Auto Last Call".equals(contactMode)) {
                                // Legacy behavior: call back last contact
                                Log.d("MainActivity", "Legacy Auto Last Call: Calling back " + lastSenderName + " (ID: " + lastSenderId + ")");
                                selectUserAsRecipient(lastSenderId, lastSenderName);
                                startRecording();
                                actionHandled = true;
                            } else {
                                // Default Contact mode: show contact selection
                                Log.d("MainActivity", "Default Contact mode: Would use contact marked as default");
                                wakeUpAndShowContactSelection();
                                actionHandled = true;
                            }
                        } else if ("group".equals(lastSenderType) && groupActionEnabled) {
                            if ("Auto Last Group".equals(groupMode)) {
                                // Legacy behavior: reply to last group
                                Log.d("MainActivity", "Auto Last Group: Replying to " + lastSenderName + " (ID: " + lastSenderId + ")");
                                selectGroupAsRecipient(lastSenderId, lastSenderName);
                                startRecording();
                                actionHandled = true;
                            } else {
                                // Default Group mode: show contact selection
                                Log.d("MainActivity", "Default Group mode: Would use group marked as default");
                                wakeUpAndShowContactSelection();
                                actionHandled = true;
                            }
                        }
                    }
                }
                
                // Reached when no sender is stored or no branch above handled it. The user then
                // picks a recipient by hand.
                if (!actionHandled) {
                    // No last sender found or no applicable actions configured, wake up and show contact selection
                    Log.w("MainActivity", "Hardware PTT: No applicable action configured or no last sender, waking up for manual selection");
                    wakeUpAndShowContactSelection();
                }
            } else if ("specify_contact".equals(mode) && isScreenLocked) {
                // Specify contact - wake up and show contact selection
                Log.d("MainActivity", "Specify contact mode: Waking up and showing contact selection");
                wakeUpAndShowContactSelection();
            } else {
                // Fallback to normal behavior
                startRecording();
            }
            
        } catch (Exception e) {
            Log.e("MainActivity", "Error in handleHardwarePTTMode", e);
            // Fallback
            startRecording();
        }
    }
    
    private void wakeUpAndShowContactSelection() {
        try {
            // Wake up the screen
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager != null) {
                // ACQUIRE_CAUSES_WAKEUP lets this turn the screen on from the locked state.
                // ON_AFTER_RELEASE keeps it lit briefly after the lock is released.
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | 
                    PowerManager.ACQUIRE_CAUSES_WAKEUP | 
                    PowerManager.ON_AFTER_RELEASE, 
                    "TelneLor:ContactSelection"
                );
                // The 10 s timeout is only an upper bound. The handler below releases the lock
                // after 2 s.
                wakeLock.acquire(10000L); // 10 seconds
                
                // Release after showing UI
                new Handler().postDelayed(() -> {
                    // Guards against the timeout having already freed the lock, because releasing
                    // a wake lock that is no longer held throws.
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }, 2000L);
            }
            
            // Show contact selection
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top instead of
            // stacking a second instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                          Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                          Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("show_contacts", true);
            startActivity(intent);
        } catch (Exception e) {
            Log.e("MainActivity", "Error waking up for contact selection", e);
        }
    }
    
    /**
     * Recipient fields change on the calling thread and the label on the main thread. Unlike the
     * group variant, nothing is persisted.
     */
    private void selectUserAsRecipient(int userId, String userName) {
        try {
            currentRecipientType = "user";
            currentRecipientId = userId;
            currentRecipientName = userName;
            
            // Update UI
            runOnUiThread(() -> {
                if (textCurrentSelection != null) {
                    textCurrentSelection.setText(userName);
                    textCurrentSelection.setVisibility(View.VISIBLE);
                }
            });
            
            Log.d("MainActivity", "Set recipient: " + userName + " (ID: " + userId + ")");
        } catch (Exception e) {
            Log.e("MainActivity", "Error selecting user as recipient", e);
        }
    }
    
    private void selectGroupAsRecipient(int groupId, String groupName) {
        try {
            currentRecipientType = "group";
            currentRecipientId = groupId;
            currentRecipientName = groupName;
            
            // Store current group ID for PTT screen
            SharedPreferences prefs = getSharedPreferences("TelneLor", MODE_PRIVATE);
            // apply() writes to disk asynchronously. Later reads of the same preferences see the
            // new value immediately.
            prefs.edit().putInt("current_group_id", groupId).apply();
            
            // Store group features for hardware PTT
            storeGroupFeaturesForHardwarePTT(groupId);
            
            // Update UI
            runOnUiThread(() -> {
                if (textCurrentSelection != null) {
                    textCurrentSelection.setText(groupName);
                    textCurrentSelection.setVisibility(View.VISIBLE);
                }
            });
            
            Log.d("MainActivity", "Set group recipient: " + groupName + " (ID: " + groupId + ")");
        } catch (Exception e) {
            Log.e("MainActivity", "Error selecting group as recipient", e);
        }
    }
    
    private void startRecordingInternal(String callId, boolean whisperMode) {
        try {
            boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();
            long startTime = System.currentTimeMillis();
            Log.d("MainActivity", "=== START RECORDING === On main thread: " + isMainThread + ", Time: " + startTime);
            
            ErrorLogger.getInstance(this).logError("INFO", "CALL_INITIATED", 
                "Call ID: " + callId + ", Recipient: " + currentRecipientName + " (" + currentRecipientType + ":" + currentRecipientId + ")" +
                ", Whisper Mode: " + whisperMode);
            
            if (!canStartRecording()) {
                ErrorLogger.getInstance(this).logError("ERROR", "CALL_BLOCKED", 
                    "Call ID: " + callId + ", Reason: Cannot start recording" +
                    ", Can record: " + canStartRecording() +
                    ", Recipient selected: " + (currentRecipientType != null) +
                    ", Already recording: " + isRecording);
                return;
            }
            
            isRecording = true;
            // The only place the start time is set.
            recordingStartTime = System.currentTimeMillis();
            
            // Check permissions before any recording operations
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) 
                != PackageManager.PERMISSION_GRANTED) {
                ErrorLogger.getInstance(this).logError("ERROR", "MICROPHONE_PERMISSION_NEEDED", "Call ID: " + callId + ", Requesting microphone permission");
                requestPermissionsWhenNeeded();
                Toast.makeText(this, "Please grant microphone permission to use PTT", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // Log recording setup validation
            boolean hasPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            ErrorLogger.getInstance(this).logError("INFO", "CALL_SETUP_VALIDATED", 
                "Call ID: " + callId + ", Permission: " + hasPermission + ", Can record: " + canStartRecording() +
                ", Recipient: " + currentRecipientName + " (" + currentRecipientType + ":" + currentRecipientId + ")");
            
            // The recorder is created lazily if earlier setup left it null. A second failure
            // aborts this call.
            if (audioRecorder == null) {
                ErrorLogger.getInstance(this).logError("INFO", "AUDIO_RECORDER_INIT_ATTEMPT", 
                    "Call ID: " + callId + ", AudioRecorder is null, attempting to initialize");
                setupAudioRecorder(); // Try to initialize it now
                if (audioRecorder == null) {
                    ErrorLogger.getInstance(this).logError("FATAL", "AUDIO_RECORDER_INIT_FAILED", 
                        "Call ID: " + callId + ", AudioRecorder initialization failed after setup attempt");
                    return;
                } else {
                    ErrorLogger.getInstance(this).logError("INFO", "AUDIO_RECORDER_INITIALIZED", 
                        "Call ID: " + callId + ", AudioRecorder created successfully");
                }
            }
            
            ErrorLogger.getInstance(this).logError("INFO", "RECORDING_START_ATTEMPT", 
                "Call ID: " + callId + ", Starting MediaRecorder" + (whisperMode ? " [WHISPER MODE]" : ""));
            
            // Set whisper mode before starting recording
            audioRecorder.setWhisperMode(whisperMode);
            
            // Play arming sound then start recording
            if (pttSoundEffects != null) {
                Log.d("MainActivity", "[SOUND DEBUG] About to play arming sequence - this should be the ONLY sound");
                // With sound effects present, recording starts only from the arming callback, so
                // the arming sequence plays first. Without them, recording starts at once.
                pttSoundEffects.playArmingSequence(() -> {
                    Log.d("MainActivity", "[SOUND DEBUG] Arming sequence complete, starting actual recording now");
                    audioRecorder.startRecording();
                });
            } else {
                Log.d("MainActivity", "[SOUND DEBUG] No PTT sound effects available, starting recording directly");
                audioRecorder.startRecording();
            }
            
            ErrorLogger.getInstance(this).logError("INFO", "RECORDING_STARTED", 
                "Call ID: " + callId + ", Recording began successfully, Recipient: " + currentRecipientName + " (" + currentRecipientType + ")");
        } catch (Exception e) {
            ErrorLogger.getInstance(this).logError("FATAL", "RECORDING_START_EXCEPTION", 
                "Call ID: " + callId + ", Exception: " + e.getMessage() + ", Stack: " + Log.getStackTraceString(e));
        }
    }
    
    private void stopRecording() {
        boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();
        long startTime = System.currentTimeMillis();
        Log.d("MainActivity", "=== STOP RECORDING === On main thread: " + isMainThread + ", Time: " + startTime);
        Log.d("MainActivity", "stopRecording() called - isRecording: " + isRecording);
        // The recorder is stopped only when a session is active. The button reset and failsafe
        // cancel below always run, so the UI recovers from any state.
        if (isRecording) {
            long t1 = System.currentTimeMillis();
            audioRecorder.stopRecording();
            long t2 = System.currentTimeMillis();
            Log.d("MainActivity", "audioRecorder.stopRecording() took: " + (t2 - t1) + "ms");
        }
        
        // Ensure the button state is reset even if not recording
        long t3 = System.currentTimeMillis();
        // This also cancels the failsafe synchronously before posting UI work. The cancel that
        // follows then finds nothing pending.
        resetPTTButtonState();
        long t4 = System.currentTimeMillis();
        Log.d("MainActivity", "resetPTTButtonState() took: " + (t4 - t3) + "ms");
        
        // Cancel failsafe timer
        cancelFailsafeTimer();
        
        Log.d("MainActivity", "=== STOP RECORDING COMPLETE === Total time: " + (System.currentTimeMillis() - startTime) + "ms");
    }
    
    private void cancelRecording() {
        // Same as stopRecording but with different log message
        Log.d("MainActivity", "Cancelling PTT recording");
        if (isRecording) {
            try {
                audioRecorder.stopRecording();
                // Cleared here only when the stop succeeds. resetPTTButtonState clears it either
                // way.
                isRecording = false;
            } catch (Exception e) {
                Log.e("MainActivity", "Error stopping recording during cancel", e);
            }
        }
        cancelFailsafeTimer();
        resetPTTButtonState();
        
        // Show cancel message
        runOnUiThread(() -> {
            Toast.makeText(this, "PTT call cancelled", Toast.LENGTH_SHORT).show();
        });
    }
    
    /**
     * Cancels the failsafe on the calling thread, then does all view work on the main thread.
     */
    private void resetPTTButtonState() {
        // Cancel any failsafe timer
        cancelFailsafeTimer();
        
        // isRecording must be cleared before updatePTTButtonState. Otherwise that check still sees
        // a recording and leaves the button disabled.
        runOnUiThread(() -> {
            // Reset button appearance
            try {
                buttonPTT.setText("PUSH\nTO\nTALK");
                
                // Hide recording status layout
                if (layoutRecordingStatus != null) {
                    layoutRecordingStatus.setVisibility(View.GONE);
                }
                
                // Stop UI update timer
                stopRecordingTimer();
                
                // Reset recording state to allow new recordings
                isRecording = false;
                
                // Re-enable button based on proper state check
                updatePTTButtonState();
                
                Log.d("MainActivity", "PTT button state reset to normal");
            } catch (Exception e) {
                Log.e("MainActivity", "Error resetting PTT button state", e);
            }
        });
    }
    
    /**
     * Replaces any pending failsafe, so at most one is scheduled at a time. It fires 35 s after
     * the last call here unless cancelled first.
     */
    private void startFailsafeTimer() {
        // Cancel any existing failsafe
        cancelFailsafeTimer();
        
        // Create new failsafe that triggers after 35 seconds
        failsafeRunnable = new Runnable() {
            @Override
            public void run() {
                Log.w("MainActivity", "FAILSAFE TIMEOUT: Force stopping stuck PTT after 35 seconds");
                
                // Force stop recording if still running
                if (isRecording) {
                    // A failing stop is caught so the forced UI reset and timeout toast still
                    // happen.
                    try {
                        audioRecorder.stopRecording();
                    } catch (Exception e) {
                        Log.e("MainActivity", "Error stopping recording in failsafe", e);
                    }
                }
                
                // Force UI reset
                resetPTTButtonState();
                
                // Show error to user
                runOnUiThread(() -> {
                    Toast.makeText(MainActivity.this, "PTT session timed out", Toast.LENGTH_SHORT).show();
                });
                
                ErrorLogger.getInstance(MainActivity.this).logError("WARNING", "PTT_FAILSAFE_ACTIVATED", 
                    "PTT session exceeded maximum duration and was force-stopped");
            }
        };
        
        // Schedule failsafe to run after 35 seconds
        failsafeHandler.postDelayed(failsafeRunnable, 35000L);
        Log.d("MainActivity", "Failsafe timer started - will trigger in 35 seconds");
    }
    
    private void cancelFailsafeTimer() {
        // Nulling the field makes repeated cancels no-ops. That matters because stop, cancel,
        // reset and the failsafe itself all call this.
        if (failsafeRunnable != null) {
            failsafeHandler.removeCallbacks(failsafeRunnable);
            failsafeRunnable = null;
            Log.d("MainActivity", "Failsafe timer cancelled");
        }
    }
    
    /**
     * Update PTT button state with enhanced debug logging
     */
    private void updatePTTButtonState() {
        try {
            // Check all conditions for button enablement
            boolean hasRecipient = currentRecipientType != null && currentRecipientId != -1;
            boolean voiceAllowed = canStartRecording();
            boolean notRecordingOrPlaying = !isAudioPlaybackActive && !isRecording;
            // The button is enabled only when a recipient is set, nothing is playing or recording,
            // and canStartRecording allows it.
            boolean shouldEnable = hasRecipient && notRecordingOrPlaying && voiceAllowed;
            
            // Create debug info map
            Map<String, Object> debugInfo = new HashMap<>();
            debugInfo.put("has_recipient", hasRecipient);
            debugInfo.put("current_recipient_type", currentRecipientType);
            debugInfo.put("current_recipient_id", currentRecipientId);
            debugInfo.put("current_recipient_name", currentRecipientName);
            debugInfo.put("voice_allowed", voiceAllowed);
            debugInfo.put("audio_playback_active", isAudioPlaybackActive);
            debugInfo.put("is_recording", isRecording);
            debugInfo.put("can_record", shouldEnable);
            
            // Log to debug service
            DebugLogger.getInstance(this).logServiceEvent("PTTButton", "STATE_UPDATE", debugInfo);
            
            // Enable/disable button
            buttonPTT.setEnabled(shouldEnable);
            
            // Update button appearance
            if (shouldEnable) {
                buttonPTT.setAlpha(1.0f);
                crashLogger.logInfo("MainActivity", "updatePTTButtonState", "PTT button enabled");
            } else {
                buttonPTT.setAlpha(0.5f);
                String reason = "";
                // Reasons are checked in this order and only the first failing one is logged. With
                // no recipient during playback, the log says "no recipient selected".
                if (!hasRecipient) {
                    reason = "no recipient selected";
                } else if (isAudioPlaybackActive) {
                    reason = "audio playback active";
                } else if (isRecording) {
                    reason = "recording in progress";
                } else if (!voiceAllowed) {
                    reason = "voice disabled for this group";
                }
                crashLogger.logInfo("MainActivity", "updatePTTButtonState", "PTT button disabled - " + reason);
            }
            
            // Show voice disabled message if applicable
            if (hasRecipient && "group".equals(currentRecipientType) && !isVoiceEnabledForGroup(currentRecipientId)) {
                Toast.makeText(this, "Voice messaging is disabled for this group", Toast.LENGTH_SHORT).show();
            }
            
        } catch (Exception e) {
            // If anything above throws, the button keeps whatever enabled state and alpha it
            // already had.
            ErrorLogger.getInstance(this).logError("ERROR", "Failed to update PTT button state", e.getMessage());
        }
    }

}
