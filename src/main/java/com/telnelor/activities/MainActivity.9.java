package com.telnelor.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telnelor.R;
import com.telnelor.models.User;
import com.telnelor.network.ApiClient;
import com.telnelor.services.DataSyncService;
import com.telnelor.services.ForceCloseDetectionService;
import com.telnelor.services.HardwareButtonReceiver;
import com.telnelor.services.HardwarePTTService;
import com.telnelor.services.KeepAliveService;
import com.telnelor.services.LockScreenPTTService;
import com.telnelor.services.NotificationPollingService;
import com.telnelor.services.PTTService;
import com.telnelor.utils.AudioRecorder;
import com.telnelor.utils.AvatarPopupManager;
import com.telnelor.utils.CrashLogger;
import com.telnelor.utils.DebugLogger;
import com.telnelor.utils.DebugManager;
import com.telnelor.utils.DeviceTracker;
import com.telnelor.utils.ErrorLogger;
import com.telnelor.utils.MemoryBankManager;
import com.telnelor.utils.PermissionManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends AppCompatActivity
        implements PTTService.PTTServiceListener, AudioRecorder.RecordingListener, HardwareButtonReceiver.HardwareButtonListener {

    // UI Components
    private TextView textCurrentSelection;
    private TextView buttonPTT;
    private BottomNavigationView bottomNavigation;

    // Utils
    private SharedPreferences prefs;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private ErrorLogger errorLogger;
    private DeviceTracker deviceTracker;
    private CrashLogger crashLogger;
    private AudioRecorder audioRecorder;
    private AvatarPopupManager avatarPopupManager;
    private MemoryBankManager memoryBankManager;

    // State and data
    private String currentRecipientType = null;
    /**
     * -1 marks no recipient, and every PTT path checks it together with a null type.
     */
    private int currentRecipientId = -1;
    private String currentRecipientName = "Select a contact or group";

    // Recording state
    private boolean isRecording = false;
    /**
     * This is a System.currentTimeMillis value, compared with the 35 s stuck-recording limit in
     * onResume and checkAndFixStuckPTT.
     */
    private long recordingStartTime = 0;

    // Whisper mode receiver to update toggle icon
    private BroadcastReceiver whisperModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action updates the icon. Other broadcasts delivered to this receiver are
            // ignored.
            if ("com.telnelor.WHISPER_MODE_CHANGED".equals(intent.getAction())) {
                updateWhisperModeIcon();
            }
        }
    };

    @Override
    public void onPTTPressed() {
        // The UI is touched and recipient state is read only on the main thread, whichever thread
        // delivered the callback.
        runOnUiThread(() -> {
            Log.d("MainActivity", "Hardware PTT pressed - recipientType: " + currentRecipientType + ", recipientId: " + currentRecipientId);

            // Always load the button action fresh from SharedPreferences to ensure it's current
            String buttonAction = prefs.getString("button_action", "Default");
            Log.d("MainActivity", "Button action: " + buttonAction);

            // Only the exact value "Last Received" switches the recipient. "Default" and any other
            // stored value keep the current recipient.
            boolean useLastReceived = "Last Received".equals(buttonAction);

            if (useLastReceived) {
                // Always try to get the most recent message sender when Last Received is enabled
                boolean gotLastReceived = setRecipientToLastReceived();
                if (gotLastReceived) {
                    Log.d("MainActivity", "Set recipient to last received: " + currentRecipientName);
                } else {
                    Log.w("MainActivity", "No recent messages found for Last Received action");
                    // Fall back to last recipient if no recent messages
                    if (currentRecipientType == null || currentRecipientId == -1) {
                        restoreLastRecipient();
                    }
                }
            } else {
                // For other button actions, ensure we have a fresh last recipient
                if (currentRecipientType == null || currentRecipientId == -1) {
                    restoreLastRecipient();
                }
            }

            // Handle the recording workflow directly
            if (canStartRecording()) {
                Log.d("MainActivity", "Starting recording from hardware PTT");
                startRecording();
            } else {
                // When a recipient is set but recording cannot start, feedback is shown only for
                // an active recording. Other refusals are silent.
                if (currentRecipientType != null && currentRecipientId != -1) {
                    // We have a recipient but can't record - user feedback
                    if (isRecording) {
                        Log.w("MainActivity", "Hardware PTT failed - already recording");
                        Toast.makeText(this, "Already recording", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // No recipient available
                    Log.w("MainActivity", "Hardware PTT failed - no recipient selected");
                    Toast.makeText(this, "Please select a contact or group first", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Delegating keeps hardware and service presses on the same recipient and recording rules.
     */
    @Override
    public void onHardwarePTTPressed() {
        // Redirect to onPTTPressed
        onPTTPressed();
    }

    @Override
    public void onPTTReleased() {
        runOnUiThread(() -> {
            // A release with no active recording does nothing, so repeated releases or a release
            // without a press are harmless.
            if (isRecording) {
                stopRecording();
            }
        });
    }

    @Override
    public void onHardwarePTTReleased() {
        // Redirect to onPTTReleased
        onPTTReleased();
    }

    @Override
    public void onFastClick(int clickCount) {
        runOnUiThread(() -> {
            // Counts 1 and 6 or more reach the default branch and are only logged.
            switch (clickCount) {
                case 2:
                    // Double-click: Switch tabs (Contacts ↔ Groups)
                    if (bottomNavigation.getSelectedItemId() == R.id.nav_contacts) {
                        // Double-click toggles between Contacts and Groups. From any other tab it
                        // goes to Contacts.
                        bottomNavigation.setSelectedItemId(R.id.nav_groups);
                    } else {
                        bottomNavigation.setSelectedItemId(R.id.nav_contacts);
                    }
                    break;

                case 3:
                    // Triple-click: Navigate to Profile
                    bottomNavigation.setSelectedItemId(R.id.nav_profile);
                    break;

                case 4:
                    // Quadruple-click: no action
                    break;

                case 5:
                    // Quintuple-click: reads the app version
                    try {
                        String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    } catch (Exception e) {
                    }
                    break;

                default:
                    Log.d("MainActivity", "Fast click count: " + clickCount);
                    break;
            }
        });
    }

    private void updateOnlineStatus(boolean isOnline) {
        Map<String, Boolean> statusRequest = new HashMap<>();
        statusRequest.put("is_online", isOnline);

        // Added to compositeDisposable so the request is dropped by clear() in onDestroy if still
        // pending.
        compositeDisposable.add(
                ApiClient.getInstance(this)
                        .getApiService()
                        .updateStatus(statusRequest)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                response -> {
                                },
                                throwable -> {
                                    // 0 is logged as the status code because this path reads no
                                    // HTTP response.
                                    ErrorLogger.getInstance(this).logNetworkError(
                                            "/users/status",
                                            throwable.getMessage(),
                                            0
                                    );
                                    if (crashLogger != null) {
                                        crashLogger.logError("MainActivity", "updateOnlineStatus",
                                                "Failed to update online status: " + throwable.getMessage());
                                    }
                                }
                        )
        );
    }

    private void showLogoutDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Logout")
                .setMessage("Are you sure you want to logout?")
                .setPositiveButton("Logout", (dialog, which) -> logout())
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void logout() {
        // Update user status to offline
        updateOnlineStatus(false);

        // Save the current theme before clearing preferences
        String selectedTheme = prefs.getString("selected_theme", null);

        // Clear authentication data but preserve theme and first-run status
        prefs.edit()
                .remove("auth_token")
                .remove("user_id")
                .remove("username")
                .remove("email")
                .remove("is_admin")
                .remove("display_name")
                .remove("profile_picture_url")
                // Keep first_run_completed so user doesn't see welcome screen again
                .putBoolean("first_run_completed", true)
                .apply();

        // Restore the theme if it was saved
        if (selectedTheme != null) {
            // The saved theme is written back after the removals above, so it survives logout.
            prefs.edit().putString("selected_theme", selectedTheme).apply();
        }

        // Stop PTT service
        Intent serviceIntent = new Intent(this, PTTService.class);
        stopService(serviceIntent);

        // Navigate to login
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot return to this activity
        // after logout.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    // Permission and Initialization Methods

    private void checkPermissionsSilently() {
        // This never prompts. Without every permission, functionality stays disabled until
        // requestPermissionsWhenNeeded runs.
        if (PermissionManager.areAllPermissionsGranted(this)) {
            enableAppFunctionality();
        }
    }

    private void requestPermissionsWhenNeeded() {
        if (PermissionManager.areAllPermissionsGranted(this)) {
            enableAppFunctionality();
        } else {
            PermissionManager.requestAllPermissions(this, new PermissionManager.PermissionCallback() {
                @Override
                public void onPermissionsGranted() {
                    enableAppFunctionality();
                }

                @Override
                public void onPermissionsDenied(List<String> deniedPermissions) {
                    // Show specific message about microphone
                    if (deniedPermissions.contains(android.Manifest.permission.RECORD_AUDIO)) {
                        Toast.makeText(MainActivity.this, "Microphone permission required for PTT", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void enableAppFunctionality() {
        // App functionality enabled - now enable PTT button
        if (buttonPTT != null && currentRecipientId != -1) {
            buttonPTT.setEnabled(true);
        }
        updatePTTButtonState();
        updateWhisperButtonState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1001) {
            boolean allGranted = true;
            List<String> deniedPermissions = new ArrayList<>();

            // grantResults is indexed in step with permissions. If the request was interrupted
            // both arrays are empty, the loop never runs and allGranted stays true.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    deniedPermissions.add(permissions[i]);
                }
            }

            if (allGranted) {
                enableAppFunctionality();
            }
        } else if (requestCode == 1005) {
            // Handle audio permission from lock screen PTT enable request
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("MainActivity", "Microphone permission granted for lock screen PTT");
                // Now try to start the lock screen PTT service
                startLockScreenPTTService();
            } else {
                Log.w("MainActivity", "Microphone permission denied for lock screen PTT");
                Toast.makeText(this, "Microphone permission is required for lock screen PTT", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void startNotificationService() {
        try {
            // Start the DataSyncService for background data caching
            Intent dataSyncIntent = new Intent(this, DataSyncService.class);
            startService(dataSyncIntent);
            Log.d("MainActivity", "DataSyncService started for background data caching");

            // Start the NotificationPollingService
            Intent serviceIntent = new Intent(this, NotificationPollingService.class);

            // For Android 14+ (API 34), check if app is in foreground to avoid crashes
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 14+ has stricter rules for foreground services
                if (isActivityVisible()) {
                    try {
                        // Any exception from the foreground start falls through to a plain
                        // startService, so the service is still started once.
                        startForegroundService(serviceIntent);
                        crashLogger.logInfo("MainActivity", "startNotificationService",
                                "Foreground service started on Android 14+");
                    } catch (Exception e) {
                        crashLogger.logError("MainActivity", "startNotificationService",
                                "Failed to start foreground service on Android 14+, falling back to regular service: "
                                        + e.getMessage());
                        // Fallback to regular service
                        startService(serviceIntent);
                    }
                } else {
                    // App not in foreground, use regular service
                    crashLogger.logInfo("MainActivity", "startNotificationService",
                            "Starting as regular service (app not in foreground)");
                    startService(serviceIntent);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 to 33 the notification service always uses a foreground start.
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            crashLogger.logInfo("MainActivity", "startNotificationService", "Custom notification service started");
        } catch (Exception e) {
            crashLogger.logError("MainActivity", "startNotificationService",
                    "Failed to start notification service: " + e.getMessage());
        }
    }

    /**
     * This is true while the activity is merely stopped, as long as it is not finishing or
     * destroyed.
     */
    private boolean isActivityVisible() {
        return !isFinishing() && !isDestroyed();
    }

    private void startForceCloseDetectionService() {
        try {
            // Only start if DebugManager has debug mode enabled
            DebugManager debugManager = DebugManager.getInstance(this);
            // With debug mode off, no force close detection service is started at all.
            if (!debugManager.isDebugModeEnabled()) {
                return;
            }

            Intent serviceIntent = new Intent(this, ForceCloseDetectionService.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            crashLogger.logInfo("MainActivity", "startForceCloseDetectionService", "Force close detection service started");
        } catch (Exception e) {
            crashLogger.logError("MainActivity", "startForceCloseDetectionService",
                    "Failed to start force close detection service: " + e.getMessage());
        }
    }

    private void startLockScreenPTTService() {
        try {

            // Check if lock screen PTT is enabled
            boolean lockScreenPTTEnabled = prefs.getBoolean("lock_screen_ptt_enabled", false);
            boolean hardwareButtonEnabled = prefs.getBoolean("hardware_button_enabled", false);

            // The hardware button service depends only on its own preference and starts even when
            // lock screen PTT is off or lacks permissions.
            if (hardwareButtonEnabled) {
                Log.d("MainActivity", "*** STARTING HARDWARE PTT SERVICE ***");
                // Add debug logging
                Log.d("MainActivity", "hardware_button_enabled: " + hardwareButtonEnabled);
                Log.d("MainActivity", "lock_screen_ptt_enabled: " + lockScreenPTTEnabled);

                Intent hardwareIntent = new Intent(this, HardwarePTTService.class);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(hardwareIntent);
                    Log.d("MainActivity", "Hardware PTT service started as FOREGROUND service");
                } else {
                    startService(hardwareIntent);
                    Log.d("MainActivity", "Hardware PTT service started as regular service");
                }

                crashLogger.logInfo("MainActivity", "startLockScreenPTTService", "Hardware PTT service started");
            } else {
                Log.d("MainActivity", "*** NOT STARTING HARDWARE PTT SERVICE ***");
                Log.d("MainActivity", "hardware_button_enabled: " + hardwareButtonEnabled);
            }

            if (lockScreenPTTEnabled) {
                // Check required permissions for lock screen PTT
                if (!checkLockScreenPTTPermissions()) {
                    crashLogger.logError("MainActivity", "startLockScreenPTTService", "Required permissions not granted for lock screen PTT overlay", null);
                    // Returning here skips only the lock screen service. The hardware service
                    // above may already be running.
                    return;
                }

                // Create and start the LockScreenPTTService
                Intent lockScreenIntent = new Intent(this, LockScreenPTTService.class);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(lockScreenIntent);
                } else {
                    startService(lockScreenIntent);
                }

                crashLogger.logInfo("MainActivity", "startLockScreenPTTService", "Lock screen overlay service started");
            }
        } catch (Exception e) {
            crashLogger.logError("MainActivity", "startLockScreenPTTService", "Failed to start PTT services: " + e.getMessage());
        }
    }

    private boolean checkLockScreenPTTPermissions() {
        // Check overlay permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Log.w("MainActivity", "Overlay permission not granted for lock screen PTT");
                return false;
            }
        }

        // Check microphone permission
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Log.w("MainActivity", "Microphone permission not granted for lock screen PTT");
            return false;
        }

        return true;
    }

    public void requestLockScreenPTTPermissions() {
        // Request overlay permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            try {
                startActivity(intent);
                Toast.makeText(this, "Please enable overlay permission for lock screen PTT to work", Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Log.e("MainActivity", "Failed to open overlay permission settings", e);
            }
            return;
        }

        // Request microphone permission if overlay permission is granted
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // The request code 1005 must match the branch in onRequestPermissionsResult, which
            // then retries startLockScreenPTTService.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO}, 1005);
            return;
        }

        // All permissions granted, start the service
        startLockScreenPTTService();
    }

    // Logging methods for debugging
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key event logging
        DebugLogger.getInstance(this).logKeyEvent(event, "MainActivity");
        // Always call super to ensure proper handling
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        Log.d("MainActivity", "MainActivity onDestroy called");

        // Clean shutdown logging
        try {
            // This local prefs uses the "TelneLor" file opened with mode 0, which is MODE_PRIVATE.
            // It hides the field of the same name.
            SharedPreferences prefs = getSharedPreferences("TelneLor", 0);
            // app_running is set false before super.onDestroy so a normal close is recorded even
            // if later cleanup throws.
            prefs.edit().putBoolean("app_running", false).apply();

            if (crashLogger != null) {
                crashLogger.logInfo("MainActivity", "onDestroy", "App closed normally");
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to mark app as properly closed", e);
        }

        super.onDestroy();
        compositeDisposable.clear();
        if (audioRecorder != null) {
            audioRecorder.release();
        }

        // Release screen-off wake lock
        releaseScreenOffWakeLock();

        // Unregister incoming call receiver
        try {
            // Both unregister calls share one try. If the first receiver was never registered and
            // the call throws, the whisper receiver stays registered and hideIncomingCallIndicator
            // is skipped.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(incomingMessageReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(whisperModeReceiver);
            // Hide incoming call overlay if active
            hideIncomingCallIndicator();
        } catch (Exception e) {
            // Receiver was not registered
        }

        // Unregister auto play mode receiver
        try {
            // This receiver is unregistered on the activity context, not LocalBroadcastManager. It
            // must be unregistered through the same registry it was registered with.
            unregisterReceiver(autoPlayModeReceiver);
        } catch (Exception e) {
            // Receiver was not registered
        }

        // Unregister lock screen PTT receiver
        try {
            unregisterReceiver(lockScreenPTTReceiver);
        } catch (Exception e) {
            // Receiver was not registered
        }

        // Unregister board settings receiver
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(boardSettingsReceiver);
        } catch (Exception e) {
            // Receiver was not registered
        }

        // Clean up avatar popup manager
        if (avatarPopupManager != null) {
            avatarPopupManager.cleanup();
        }

        // Clean up memory bank manager
        if (memoryBankManager != null) {
            memoryBankManager.cleanup();
        }

        // Update user status to offline
        updateOnlineStatus(false);

        // Stop PTT service
        Intent serviceIntent = new Intent(this, PTTService.class);
        stopService(serviceIntent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("MainActivity", "MainActivity onStop called - app moved to background");

        // Log app state changes without user visibility
        try {
            if (crashLogger != null) {
                crashLogger.logInfo("MainActivity", "onStop", "App moved to background");
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Failed to log app background event", e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only update offline status if keep-alive is disabled
        if (prefs != null) {
            boolean keepAliveEnabled = KeepAliveService.isKeepAliveEnabled(prefs);
            if (!keepAliveEnabled) {
                // Delay offline status by 2 minutes when keep-alive is disabled
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    updateOnlineStatus(false);
                }, 120000); // 2 minutes delay
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Update user status to online
        updateOnlineStatus(true);

        // Check for stuck PTT button state and recording state
        checkAndFixStuckPTT();

        // Additional safety: check and stop any stuck recordings
        if (isRecording && audioRecorder != null) {
            long currentTime = System.currentTimeMillis();
            long recordingDuration = currentTime - recordingStartTime;

            // If recording has been active for more than 35 seconds, force stop it
            if (recordingDuration > 35000) {
                Log.w("MainActivity", "Detected stuck recording on resume - force stopping");
                ErrorLogger.getInstance(this).logError("WARNING", "STUCK_RECORDING_ON_RESUME",
                    "Recording was stuck for " + (recordingDuration / 1000) + " seconds - force stopped");

                try {
                    audioRecorder.stopRecording();
                } catch (Exception e) {
                    Log.e("MainActivity", "Error force stopping stuck recording", e);
                }

                // State is reset even if stopRecording threw, so the UI and failsafe timer never
                // stay in recording mode after a forced stop.
                isRecording = false;
                resetPTTButtonState();
                cancelFailsafeTimer();
                releaseScreenOffWakeLock();
            }
        }

        // Update security status icons
        updateSecurityStatusIcons();

        // Start tracking when app becomes visible
        if (deviceTracker != null && !deviceTracker.isTracking()) {
            deviceTracker.startTracking();
            errorLogger.logInfo("Device tracking started from onResume");
        } else if (deviceTracker != null) {
            // If tracking is already active, send immediate ping when app becomes visible
            deviceTracker.sendImmediatePing();
            errorLogger.logInfo("Sent immediate ping from onResume (tracking already active)");
        }

        // Retry any pending lifecycle logs when app becomes active
        if (crashLogger != null) {
            crashLogger.retryPendingLogs();
        }

        // Update whisper button and whisper mode icon
        updateWhisperButtonState();
        updateWhisperModeIcon();
    }

    /**
     * Check for and fix common stuck PTT states
     */
    private void checkAndFixStuckPTT() {
        try {
            if (buttonPTT != null) {
                // The button label is read as a recording indicator, so this check depends on the
                // label containing RELEASE while recording.
                String buttonText = buttonPTT.getText().toString();

                // Check if button is stuck in RELEASE state but not recording
                if (buttonText.contains("RELEASE") && !isRecording) {
                    Log.w("MainActivity", "Detected stuck PTT button - forcing reset");
                    resetPTTButtonState();
                    ErrorLogger.getInstance(this).logError("WARNING", "STUCK_PTT_DETECTED",
                        "PTT button was stuck showing RELEASE but not recording - auto-fixed");
                }

                // Check if recording has been active too long (35+ seconds)
                else if (buttonText.contains("RELEASE") && isRecording) {
                    long currentTime = System.currentTimeMillis();
                    long recordingDuration = currentTime - recordingStartTime;

                    // If recording has been active for more than 35 seconds, something is wrong
                    if (recordingDuration > 35000) {
                        Log.w("MainActivity", "Detected stuck recording - forcing stop");
                        cancelRecording();
                        ErrorLogger.getInstance(this).logError("WARNING", "STUCK_RECORDING_DETECTED",
                            "Recording was stuck for " + (recordingDuration / 1000) + " seconds - force stopped");
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Error checking stuck PTT state", e);
        }
    }

    /**
     * Select a contact as the PTT recipient and switch to the Contacts tab
     */
    public void openContactChat(User contact) {
        // Set up simple recording for this contact
        currentRecipientType = "user";
        // The recipient type "user" and this id together make the PTT target. The id replaces the
        // -1 no-recipient value.
        currentRecipientId = contact.getId();
        // Use display name if available, otherwise fall back to username
        String displayName = contact.getDisplayName() != null && !contact.getDisplayName().isEmpty()
            ? contact.getDisplayName()
            : contact.getUsername();
        currentRecipientName = displayName;
        textCurrentSelection.setText(displayName);

        // Update PTT button state (including whisper button)
        updatePTTButtonState();
        updateWhisperButtonState();

        // Selection is logged through logError at INFO level.
        ErrorLogger.getInstance(this).logError("INFO", "Contact selected for PTT",
            "Contact: " + currentRecipientName + ", ID: " + currentRecipientId);

        // Switch to contacts tab for user feedback
        if (bottomNavigation.getSelectedItemId() != R.id.nav_contacts) {
            bottomNavigation.setSelectedItemId(R.id.nav_contacts);
        }
    }
}
