package com.telnelor.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.telnelor.R;
import com.telnelor.services.HardwareButtonReceiver;
import com.telnelor.services.PTTService;
import com.telnelor.utils.ApkDownloadInstaller;
import com.telnelor.utils.AudioRecorder;
import com.telnelor.utils.CrashLogger;
import com.telnelor.utils.UpdateChecker;
import com.telnelor.utils.WhisperManager;
import java.io.File;

public class MainActivity extends AppCompatActivity implements 
        PTTService.PTTServiceListener, 
        AudioRecorder.RecordingListener,
        HardwareButtonReceiver.HardwareButtonListener {

    // Header components
    private ImageView iconPTTToggle;
    private TextView textCurrentSelection;
    private View layoutPTTContent;
    
    // Incoming call avatar
    private FrameLayout avatarContainer;
    private ImageView avatarImage;
    
    // Footer components
    private MaterialButton buttonSettings;
    private ImageButton buttonMute;
    
    // State variables
    private SharedPreferences prefs;
    private Animation avatarPulseAnimation;
    
    // PTT Controls collapse state
    private boolean isPTTControlsExpanded = true;
    
    // Incoming call indicator
    private View incomingCallIndicator;
    private Handler incomingCallHandler = new Handler(Looper.getMainLooper());
    private Runnable incomingCallFlashRunnable;
    private boolean isShowingIncomingCall = false;

    // Services and utilities
    private ApkDownloadInstaller apkInstaller;
    private CrashLogger crashLogger;
    private AudioRecorder audioRecorder;
    
    // Current recipient selection
    private String currentRecipientType = null;
    private int currentRecipientId = -1;
    
    // Recording state tracking
    private boolean isRecording = false;
    
    // Icons for security status in toolbar
    private ImageView iconWhisperModeMain;

    /**
     * Get the current recipient for PTT messages
     */
    private String getCurrentRecipient() {
        try {
            if (textCurrentSelection != null) {
                String currentText = textCurrentSelection.getText().toString().trim();
                // Returns null for blank text and for the prompt literal. This literal has to
                // match the prompt text set on the view, or the prompt itself would be treated as
                // a recipient.
                if (!currentText.isEmpty() && !currentText.equals("Select a contact or group")) {
                    return currentText;
                }
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Error getting current recipient", e);
        }
        return null;
    }
    
    /**
     * Send audio message to recipient
     */
    private void sendAudioMessage(File audioFile, String recipient) {
        try {
            Log.d("MainActivity", "Sending audio file: " + audioFile.getPath() + " to recipient: " + recipient);
            
            // PLACEHOLDER: The actual integration with PTT API would happen here
            // For now, we'll show a toast that the functionality is ready to be integrated
            Toast.makeText(this, "Memory slot sending functionality ready - need to integrate with PTT API", Toast.LENGTH_LONG).show();
            
        } catch (Exception e) {
            Log.e("MainActivity", "Error in sendAudioMessage", e);
            // Rethrows after logging, so callers have to handle the failure themselves.
            throw e;
        }
    }
    
    /**
     * Check user admin status
     */
    private void checkAdminStatus() {
        // No-op
    }

    private void togglePTTControls() {
        Log.d("MainActivity", "togglePTTControls called - current state: " + (isPTTControlsExpanded ? "expanded" : "collapsed"));
        
        // The flag flips before visibility is applied, so the stored state and the view stay in
        // step.
        isPTTControlsExpanded = !isPTTControlsExpanded;
        
        Log.d("MainActivity", "togglePTTControls - new state: " + (isPTTControlsExpanded ? "expanded" : "collapsed"));
        Log.d("MainActivity", "togglePTTControls - layoutPTTContent: " + layoutPTTContent);
        
        // Looks the view up again if the field was never bound. If it is still null, only the flag
        // and icons change.
        if (layoutPTTContent == null) {
            layoutPTTContent = findViewById(R.id.layoutPTTContent);
            Log.d("MainActivity", "layoutPTTContent was null, found: " + layoutPTTContent);
        }
        
        if (isPTTControlsExpanded) {
            // Expand PTT controls
            if (layoutPTTContent != null) {
                Log.d("MainActivity", "Setting PTT content VISIBLE");
                layoutPTTContent.setVisibility(View.VISIBLE);
            } else {
                Log.e("MainActivity", "layoutPTTContent is still null!");
            }
        } else {
            // Collapse PTT controls
            if (layoutPTTContent != null) {
                Log.d("MainActivity", "Setting PTT content GONE");
                layoutPTTContent.setVisibility(View.GONE);
            }
        }
        
        // Update toggle icon and settings button state
        updatePTTToggleIcon();
        updateSettingsButtonState();
    }

    
    private void updatePTTToggleIcon() {
        // The same handle-bar image is used in both states, so the icon does not reflect expand or
        // collapse.
        if (iconPTTToggle != null) {
            // Always show handlebar
            iconPTTToggle.setImageResource(R.drawable.ic_handle_bar);
        }
    }



    /**
     * Toggle mute state
     */
    private void toggleMute() {
        try {
            // Mute state lives in prefs under "is_muted" (default false), not in the button. If
            // prefs is not yet set, the exception is caught and only the error toast appears.
            boolean isCurrentlyMuted = prefs.getBoolean("is_muted", false);
            boolean newMuteState = !isCurrentlyMuted;
            
            // Save new state
            prefs.edit().putBoolean("is_muted", newMuteState).apply();
            
            // Update UI
            updateMuteButtonState(newMuteState);
            
            // Get audio manager and control mute
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Muting affects three system streams together, and unmuting restores all three. The
            // stored flag is saved even if no AudioManager is available.
            if (audioManager != null) {
                // Also control system audio streams when muting
                if (newMuteState) {
                    // Muting - mute notification, ring and music streams
                    audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, true);
                    audioManager.setStreamMute(AudioManager.STREAM_RING, true);
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                } else {
                    // Unmuting - restore audio streams
                    audioManager.setStreamMute(AudioManager.STREAM_NOTIFICATION, false);
                    audioManager.setStreamMute(AudioManager.STREAM_RING, false);
                    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                }
            }
            
            String status = newMuteState ? "Audio muted" : "Audio unmuted";
            Toast.makeText(this, status, Toast.LENGTH_SHORT).show();
            
            Log.d("MainActivity", "Mute toggled: " + newMuteState);
            
        } catch (Exception e) {
            Log.e("MainActivity", "Error toggling mute", e);
            Toast.makeText(this, "Error toggling mute", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Update mute button visual state
     */
    private void updateMuteButtonState(boolean isMuted) {
        if (buttonMute != null) {
            if (isMuted) {
                // Muted state - danger color
                buttonMute.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_volume_off));
                buttonMute.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.danger)));
            } else {
                // Unmuted state - white color
                buttonMute.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_volume_on));
                // 0xFFFFFFFF is opaque white in ARGB.
                buttonMute.setImageTintList(ColorStateList.valueOf(0xFFFFFFFF)); // White
            }
        }
    }
    
    /**
     * Update settings button state (always enabled)
     */
    private void updateSettingsButtonState() {
        if (buttonSettings != null) {
            // The settings button is enabled and fully opaque whatever the PTT panel state.
            buttonSettings.setEnabled(true);
            buttonSettings.setAlpha(1.0f);
        }
    }

    private void updateSecurityStatusIcons() {
        // The local prefs shadows the field and reads the "TelneLor" file by name.
        SharedPreferences prefs = getSharedPreferences("TelneLor", MODE_PRIVATE);
        
        // Update Whisper Mode icon visibility in toolbar
        updateWhisperModeIcon();
        
        // Log all active security features for debugging
        StringBuilder activeFeatures = new StringBuilder("Active security features: ");
        if (prefs.getBoolean("security_e2e_enabled", false)) activeFeatures.append("RSA+AES ");
        // RSA defaults to true and the others to false, so with nothing stored the log lists only
        // RSA.
        if (prefs.getBoolean("security_rsa_enabled", true)) activeFeatures.append("RSA ");
        if (prefs.getBoolean("security_obfuscation_enabled", false)) activeFeatures.append("Obfuscation ");
        if (prefs.getBoolean("security_metadata_protection_enabled", false)) activeFeatures.append("Metadata ");
        if (prefs.getBoolean("security_anonymous_enabled", false)) activeFeatures.append("Anonymous ");
        Log.d("MainActivity", activeFeatures.toString());
    }
    
    /**
     * Update Whisper Mode icon visibility
     */
    private void updateWhisperModeIcon() {
        if (iconWhisperModeMain != null) {
            WhisperManager whisperManager = WhisperManager.getInstance(this);
            // Whisper state is read before posting, so the icon shows the value at call time.
            // runOnUiThread runs at once when already on the UI thread.
            boolean isWhisperMode = whisperManager.isWhisperModeEnabled();
            
            runOnUiThread(() -> {
                // Show icon only when whisper mode is enabled
                iconWhisperModeMain.setVisibility(isWhisperMode ? View.VISIBLE : View.GONE);
                Log.d("MainActivity", "Whisper mode icon visibility updated: " + (isWhisperMode ? "VISIBLE" : "GONE"));
            });
        }
    }
    
    /**
     * BroadcastReceiver for whisper mode changes
     */
    private BroadcastReceiver whisperModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver checks the action before acting, so other actions delivered to it are
            // ignored.
            if ("com.telnelor.WHISPER_MODE_CHANGED".equals(intent.getAction())) {
                updateWhisperModeIcon();
            }
        }
    };

    /**
     * Start automatic update check
     */
    private void startAutomaticUpdateCheck() {
        UpdateChecker.checkForUpdatesAutomatically(this, new UpdateChecker.UpdateCheckListener() {
            @Override
            public void onUpdateAvailable(String latestVersion, String changelog, String downloadUrl) {
                // Dialogs must be built on the UI thread, so both update callbacks post there. A
                // failure is logged instead of crashing.
                runOnUiThread(() -> {
                    try {
                        crashLogger.logInfo("MainActivity", "AutoUpdate", "Update available: " + latestVersion);
                        showUpdateAvailableDialog(latestVersion, changelog, downloadUrl);
                    } catch (Exception e) {
                        crashLogger.logError("MainActivity", "AutoUpdate", "Failed to show update dialog: " + e.getMessage());
                    }
                });
            }
            
            @Override
            public void onMandatoryUpdateRequired(String latestVersion, String changelog, String downloadUrl) {
                runOnUiThread(() -> {
                    try {
                        crashLogger.logInfo("MainActivity", "AutoUpdate", "MANDATORY update required: " + latestVersion);
                        showMandatoryUpdateDialog(latestVersion, changelog, downloadUrl);
                    } catch (Exception e) {
                        crashLogger.logError("MainActivity", "AutoUpdate", "Failed to show mandatory update dialog: " + e.getMessage());
                    }
                });
            }
            
            @Override
            public void onNoUpdateAvailable(String currentVersion) {
                // The no-update and failure callbacks only log and touch no views, so they are not
                // posted to the UI thread.
                crashLogger.logInfo("MainActivity", "AutoUpdate", "No update available, current version: " + currentVersion);
            }
            
            @Override
            public void onUpdateCheckFailed(String error) {
                crashLogger.logError("MainActivity", "AutoUpdate", "Update check failed: " + error);
            }
        });
    }
    
    /**
     * Show update available dialog (non-blocking)
     */
    private void showUpdateAvailableDialog(String latestVersion, String changelog, String downloadUrl) {
        // Cancelable dialog. "Later" and dismissing both leave the app unchanged; "Later" also
        // writes a log entry.
        new AlertDialog.Builder(this)
                .setTitle("Update Available")
                .setMessage("Version " + latestVersion + " is available!\n\n" + changelog)
                .setPositiveButton("Download & Install", (dialog, which) -> {
                    try {
                        crashLogger.logInfo("MainActivity", "AutoUpdate", "User chose to download update: " + latestVersion);
                        startApkDownloadAndInstall(downloadUrl, latestVersion, false);
                    } catch (Exception e) {
                        crashLogger.logError("MainActivity", "AutoUpdate", "Failed to start download: " + e.getMessage());
                        Toast.makeText(this, "Failed to start download", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Later", (dialog, which) -> {
                    crashLogger.logInfo("MainActivity", "AutoUpdate", "User dismissed update dialog for version: " + latestVersion);
                })
                .setCancelable(true)
                .show();
    }
    
    /**
     * Show mandatory update dialog (blocking, cannot be dismissed)
     */
    private void showMandatoryUpdateDialog(String latestVersion, String changelog, String downloadUrl) {
        // Non-cancelable dialog with only a positive button. Back and outside taps do not close
        // it, so the only way out is the update path.
        new AlertDialog.Builder(this)
                .setTitle("CRITICAL UPDATE REQUIRED")
                .setMessage("Version " + latestVersion + " contains critical audio and notification fixes that are required to continue using the app.\n\n" + changelog + "\n\nPlease update now.")
                .setPositiveButton("Update Now", (dialog, which) -> {
                    try {
                        crashLogger.logInfo("MainActivity", "AutoUpdate", "User chose to download MANDATORY update: " + latestVersion);
                        startApkDownloadAndInstall(downloadUrl, latestVersion, true);
                    } catch (Exception e) {
                        crashLogger.logError("MainActivity", "AutoUpdate", "Failed to start mandatory download: " + e.getMessage());
                        Toast.makeText(this, "Failed to start download", Toast.LENGTH_SHORT).show();
                    }
                })
                .setCancelable(false) // Cannot be dismissed
                .show();
    }
    
    /**
     * Start APK download and installation
     */
    private void startApkDownloadAndInstall(String downloadUrl, String version, boolean isMandatory) {
        if (apkInstaller == null) {
            crashLogger.logError("MainActivity", "Update", "APK installer not initialized");
            Toast.makeText(this, "Update system not available", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Double check that we're actually trying to update to a different version
        String currentVersion = UpdateChecker.getCurrentAppVersion(this);
        // Only an exact string match with the installed version stops here. Any other version
        // string, whatever its ordering, goes on to the download.
        if (version.equals(currentVersion)) {
            crashLogger.logInfo("MainActivity", "Update", "Already have latest version: " + version);
            Toast.makeText(this, "You already have the latest version", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Prevent multiple rapid downloads for the same version
        String lastAttemptedVersion = prefs.getString("last_attempted_update_version", "");
        long lastAttemptTime = prefs.getLong("last_update_attempt_time", 0);
        long currentTime = System.currentTimeMillis();
        
        // Skips a repeat download of the same version inside a five-minute window (300000 ms). For
        // example, an attempt recorded at time T blocks the same version until T + 300000 and
        // allows it from then on; a different version string is never blocked.
        if (version.equals(lastAttemptedVersion) && (currentTime - lastAttemptTime) < 300000) { // 5 minutes
            crashLogger.logInfo("MainActivity", "Update", "Update for version " + version + " recently attempted, skipping");
            Toast.makeText(this, "Update recently attempted, please wait", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Record this attempt
        prefs.edit()
                .putString("last_attempted_update_version", version)
                .putLong("last_update_attempt_time", currentTime)
                .apply();
        
        // Check if we can install APKs
        if (!apkInstaller.canInstallApks()) {
            // Returns without downloading after asking for permission, so the user has to trigger
            // the update again once it is granted.
            apkInstaller.requestInstallPermission();
            return;
        }
        
        crashLogger.logInfo("MainActivity", "Update", "Starting APK download for version: " + version + " (current: " + currentVersion + ")");
        
        // Each callback posts to the UI thread before it shows toasts, opens dialogs or calls
        // finish().
        apkInstaller.downloadAndInstallApk(downloadUrl, new ApkDownloadInstaller.DownloadCompleteListener() {
            @Override
            public void onDownloadComplete(boolean success, String message) {
                runOnUiThread(() -> {
                    if (success) {
                        crashLogger.logInfo("MainActivity", "Update", "APK download completed: " + message);
                        Toast.makeText(MainActivity.this, "Download completed, installing...", Toast.LENGTH_SHORT).show();
                    } else {
                        crashLogger.logError("MainActivity", "Update", "APK download failed: " + message);
                        Toast.makeText(MainActivity.this, "Download failed: " + message, Toast.LENGTH_LONG).show();
                        
                        // For mandatory updates, show retry option
                        if (isMandatory) {
                            // The retry dialog calls startApkDownloadAndInstall again, so the same
                            // guards apply, including the five-minute window for this version.
                            showMandatoryUpdateRetryDialog(version, downloadUrl);
                        }
                    }
                });
            }
            
            @Override
            public void onInstallationStarted() {
                runOnUiThread(() -> {
                    crashLogger.logInfo("MainActivity", "Update", "APK installation started");
                    Toast.makeText(MainActivity.this, "Installation started...", Toast.LENGTH_SHORT).show();
                    
                    // Clear the last attempted version on success
                    prefs.edit()
                            .remove("last_attempted_update_version")
                            .remove("last_update_attempt_time")
                            .apply();
                    
                    // Clear update dialog tracking to allow future updates to be shown
                    UpdateChecker.clearUpdateDialogTracking(MainActivity.this);
                    
                    // For mandatory updates, close the app
                    if (isMandatory) {
                        // After a mandatory update starts installing, this activity closes.
                        // Optional updates leave it open.
                        finish();
                    }
                });
            }
            
            @Override
            public void onInstallationError(String error) {
                runOnUiThread(() -> {
                    crashLogger.logError("MainActivity", "Update", "APK installation failed: " + error);
                    Toast.makeText(MainActivity.this, "Installation failed: " + error, Toast.LENGTH_LONG).show();
                    
                    // For mandatory updates, show retry option
                    if (isMandatory) {
                        showMandatoryUpdateRetryDialog(version, downloadUrl);
                    }
                });
            }
        });
    }
    
    /**
     * Show retry dialog for mandatory updates that failed
     */
    private void showMandatoryUpdateRetryDialog(String version, String downloadUrl) {
        new AlertDialog.Builder(this)
                .setTitle("Update Required")
                .setMessage("The update failed to install. You must update to continue using the app.")
                .setPositiveButton("Try Again", (dialog, which) -> {
                    startApkDownloadAndInstall(downloadUrl, version, true);
                })
                .setNegativeButton("Exit App", (dialog, which) -> {
                    finish();
                })
                .setCancelable(false)
                .show();
    }

    private void registerIncomingMessageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("INCOMING_PTT_MESSAGE");
        filter.addAction("PTT_PLAYBACK_STARTED");
        filter.addAction("PTT_PLAYBACK_FINISHED");
        filter.addAction("PLAY_MESSAGE_GROUP");
        // Three receivers go through LocalBroadcastManager and one goes through the Context with
        // RECEIVER_NOT_EXPORTED. Each must be unregistered with the same mechanism it was
        // registered with.
        LocalBroadcastManager.getInstance(this).registerReceiver(incomingMessageReceiver, filter);
        
        // Register whisper mode receiver
        IntentFilter whisperModeFilter = new IntentFilter("com.telnelor.WHISPER_MODE_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(whisperModeReceiver, whisperModeFilter);

        IntentFilter autoPlayFilter = new IntentFilter("com.telnelor.AUTO_PLAY_MODE_CHANGED");
        // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts sent from within the app.
        registerReceiver(autoPlayModeReceiver, autoPlayFilter, Context.RECEIVER_NOT_EXPORTED);
        
        // Register board settings receiver
        IntentFilter boardSettingsFilter = new IntentFilter("com.telnelor.BOARD_SETTINGS_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(boardSettingsReceiver, boardSettingsFilter);
    }

    
    /**
     * Show incoming call indicator with flashing effect
     */
    private void showIncomingCallIndicator() {
        // The flag guard keeps a second call from starting a second runnable chain, which would
        // flash the indicator at twice the rate.
        if (incomingCallIndicator != null && !isShowingIncomingCall) {
            isShowingIncomingCall = true;
            incomingCallIndicator.setVisibility(View.VISIBLE);
            
            // Create flashing animation
            incomingCallFlashRunnable = new Runnable() {
                boolean visible = true;
                
                @Override
                public void run() {
                    // Each run reschedules itself only while the flag is set. Clearing the flag
                    // ends the chain even if a run is already queued. With 500 ms steps, one
                    // visible-plus-invisible cycle takes one second.
                    if (isShowingIncomingCall && incomingCallIndicator != null) {
                        incomingCallIndicator.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                        visible = !visible;
                        
                        // Schedule next flash
                        incomingCallHandler.postDelayed(this, 500); // 500ms intervals
                    }
                }
            };
            
            // Start flashing
            incomingCallHandler.post(incomingCallFlashRunnable);
            
            Log.d("MainActivity", "Showing incoming call indicator");
        }
    }
    
    /**
     * Hide incoming call indicator
     */
    private void hideIncomingCallIndicator() {
        if (isShowingIncomingCall) {
            // The flag is cleared before the callbacks are removed, so any run that still executes
            // sees false and does not post again.
            isShowingIncomingCall = false;
            
            // Stop flashing
            if (incomingCallFlashRunnable != null) {
                incomingCallHandler.removeCallbacks(incomingCallFlashRunnable);
            }
            
            // Hide indicator
            if (incomingCallIndicator != null) {
                // Flashing toggles INVISIBLE so the layout keeps its space. Hiding uses GONE,
                // which releases it.
                incomingCallIndicator.setVisibility(View.GONE);
            }
            
            Log.d("MainActivity", "Hiding incoming call indicator");
        }
    }
    
    /**
     * Show pulsing avatar during incoming call
     */
    private void showPulsingAvatar(String senderName, String senderId) {
        if (avatarContainer != null && avatarImage != null) {
            // Show the avatar container
            avatarContainer.setVisibility(View.VISIBLE);
            
            // Load sender's avatar if available
            if (senderId != null && !senderId.isEmpty()) {
                // A null or empty id skips the network load and shows the default person image.
                loadUserAvatar(senderId);
            } else {
                avatarImage.setImageResource(R.drawable.ic_person);
            }
            
            // Start pulsing animation
            if (avatarPulseAnimation != null) {
                avatarImage.startAnimation(avatarPulseAnimation);
            }
            
            Log.d("MainActivity", "Showing pulsing avatar for: " + senderName + " (ID: " + senderId + ")");
        }
    }
    
    /**
     * Load user avatar image
     */
    private void loadUserAvatar(String userId) {
        try {
            String avatarUrl = "https://talk.server.example/api/users/avatar/" + userId;
            
            // The placeholder and error image are the same default, so a failed load looks the
            // same as no avatar.
            Glide.with(this)
                    .load(avatarUrl)
                    .placeholder(R.drawable.ic_person)
                    .error(R.drawable.ic_person)
                    .circleCrop()
                    .into(avatarImage);
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to load user avatar: " + e.getMessage());
            avatarImage.setImageResource(R.drawable.ic_person);
        }
    }
    
    /**
     * Hide pulsing avatar after call ends
     */
    private void hidePulsingAvatar() {
        if (avatarContainer != null && avatarImage != null) {
            // Stop pulsing animation
            if (avatarPulseAnimation != null) {
                // The container is hidden whether or not an animation was running.
                avatarImage.clearAnimation();
            }
            
            // Hide the avatar container
            avatarContainer.setVisibility(View.GONE);
            
            Log.d("MainActivity", "Hiding pulsing avatar");
        }
    }
    
    // AudioRecorder wrapper
    private void setupAudioRecorder() {
        try {
            audioRecorder = new AudioRecorder(this);
            audioRecorder.setRecordingListener(this);
        } catch (Exception e) {
            crashLogger.logError("MainActivity", "setupAudioRecorder", "Failed to create AudioRecorder: " + e.getMessage());
            // On failure the recorder stays null, so every later use must check for null.
            audioRecorder = null;
        }
    }
    

    
    private void startPTTService() {
        // Start the PTT service
        Intent serviceIntent = new Intent(this, PTTService.class);
        // With startForegroundService the service has to call startForeground shortly after it
        // starts, or the system stops it.
        startForegroundService(serviceIntent);
        
        // Set as the PTT service listener so we can get recording events
        PTTService.setPTTServiceListener(this);
    }
    
    // Helper methods for PTT recording
    private boolean canStartRecording() {
        // Recording needs both a recipient type and an id (-1 means none) and no recording in
        // progress. Groups are further gated by their stored voice feature.
        if (currentRecipientType != null && currentRecipientId != -1 && !isRecording) {
            // Groups may have voice disabled
            if ("group".equals(currentRecipientType)) {
                return isVoiceEnabledForGroup(currentRecipientId);
            }
            return true;
        }
        return false;
    }
    
    private boolean isVoiceEnabledForGroup(int groupId) {
        try {
            // The "TelneLor" file is read by name here; the prefs field is not used.
            SharedPreferences prefs = getSharedPreferences("TelneLor", MODE_PRIVATE);
            String featuresJson = prefs.getString("group_features_" + groupId, null);
            
            if (featuresJson != null) {
                // This is a plain substring test, not JSON parsing. Only the exact text
                // "voice":false, with no space after the colon, disables voice; "voice": false, a
                // missing key or any other text all count as enabled.
                return !featuresJson.contains("\"voice\":false");
            }
            
            // Default to enabled if no settings found
            return true;
            
        } catch (Exception e) {
            // Any error is treated as voice enabled, the same as having no stored settings.
            Log.e("MainActivity", "Error checking voice feature for group " + groupId, e);
            // Default to enabled on error
            return true;
        }
    }
    
    private void storeGroupFeaturesForHardwarePTT(int groupId) {
        try {
            SharedPreferences prefs = getSharedPreferences("TelneLor", MODE_PRIVATE);
            String existingFeatures = prefs.getString("group_features_" + groupId, null);
            
            // Defaults are written only when nothing is stored for this group, so existing feature
            // settings are never overwritten.
            if (existingFeatures == null) {
                // Create default features - all enabled
                String defaultFeatures = "{\"chat\":true,\"poll\":true,\"voice\":true}";
                
                // Store for hardware PTT access
                prefs.edit().putString("group_features_" + groupId, defaultFeatures).apply();
                Log.d("MainActivity", "Stored default features for group " + groupId + ": " + defaultFeatures);
            }
            
        } catch (Exception e) {
            Log.e("MainActivity", "Error storing group features", e);
        }
    }

}
